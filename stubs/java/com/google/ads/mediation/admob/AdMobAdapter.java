// Stand-in for the AdMob mediation adapter class (not served here): only names the network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
