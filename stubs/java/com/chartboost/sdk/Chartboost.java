// Stand-in for the Chartboost SDK Chartboost class (not served here): consent is accepted and ignored.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;

public class Chartboost {
    public static void addDataUseConsent(Context context, GDPR consent) {
    }

    public static void addDataUseConsent(Context context, CCPA consent) {
    }
}
