// Stand-in for Google Mobile Ads SDK LoadAdError (not served here): the error code of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
