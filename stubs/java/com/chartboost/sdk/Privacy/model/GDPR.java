// Stand-in for the Chartboost SDK GDPR consent (not served here): holds nothing.
package com.chartboost.sdk.Privacy.model;

public class GDPR {
    public enum GDPR_CONSENT { NON_BEHAVIORAL }

    public GDPR(GDPR_CONSENT consent) {
    }
}
