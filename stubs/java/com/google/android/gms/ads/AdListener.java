// Stand-in for Google Mobile Ads SDK AdListener (not served here): banner load callback.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
