// Stand-in for the InMobi mediation adapter's InMobiConsent (not served here): consent is accepted and ignored.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    public static void updateGDPRConsent(JSONObject consent) {
    }
}
