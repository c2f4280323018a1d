// Stand-in for the Chartboost SDK CCPA consent (not served here): holds nothing.
package com.chartboost.sdk.Privacy.model;

public class CCPA {
    public enum CCPA_CONSENT { OPT_OUT_SALE }

    public CCPA(CCPA_CONSENT consent) {
    }
}
