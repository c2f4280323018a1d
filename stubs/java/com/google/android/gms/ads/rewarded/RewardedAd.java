// Stand-in for Google Mobile Ads SDK 19.x RewardedAd (not served here): loads at once, shows and rewards 1.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    /** Test hook: -1 lets loads succeed; any other value makes them fail with that code. */
    public static int testLoadError = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final int error = testLoadError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error == -1) {
                    loaded = true;
                    callback.onRewardedAdLoaded();
                } else {
                    callback.onRewardedAdFailedToLoad(new LoadAdError(error));
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad not loaded fails to show with code 2 (not ready). */
    public void show(Activity activity, final RewardedAdCallback callback) {
        final boolean ready = loaded;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    callback.onRewardedAdFailedToShow(new AdError(2));
                    return;
                }
                callback.onRewardedAdOpened();
                callback.onUserEarnedReward(new RewardItem());
                callback.onRewardedAdClosed();
            }
        });
    }
}
