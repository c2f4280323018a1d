// Stand-in for Google Mobile Ads SDK OnInitializationCompleteListener (not served here): init callback.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
