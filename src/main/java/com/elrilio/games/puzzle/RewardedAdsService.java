/*
 * Keeps four rewarded ads loaded and runs the cooldown between reward rounds for the menu screens
 * that bind to it. On creation it reads the stored cooldown end from shared preferences, restarts
 * the countdown if it has not run out, and picks which ad slot to load first. Bound clients reach
 * the instance through the binder and set currentMenu and currentWindow, which the load callbacks
 * and the timer then update. The ad button appears once the requested ad loads while no countdown
 * runs, and when the countdown ends the stored time is cleared and the reward window is reset.
 */
package com.elrilio.games.puzzle;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Locale;

public class RewardedAdsService extends Service {

    /**
     * Four ads, loaded in order starting from the index passed to loadAds.
     */
    RewardedAd[] rewardedAds;
    boolean isCountingDown;
    CountDownTimer countDown;
    /**
     * Last remaining time reported by the timer; getFormattedTime reads it.
     */
    private long millisUntilFinished;
    MainMenu currentMenu;
    AdsWindow currentWindow;
    private final IBinder rewardedAdsBinder = new RewardedAdsBinder();
    /**
     * -1 after a successful load of the requested ad, otherwise the code of that ad's last load
     * failure.
     */
    int errorCode = -1;

    /**
     * Local binder: clients in the same process call getService to use this instance directly.
     */
    class RewardedAdsBinder extends Binder {
        RewardedAdsService getService() {
            return RewardedAdsService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rewardedAds = new RewardedAd[4];
        rewardedAds[0] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        rewardedAds[1] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        rewardedAds[2] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        rewardedAds[3] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");

        SharedPreferences prefs = getSharedPreferences("elrilio.games.puzzle", MODE_PRIVATE);
        // Zero means no cooldown; -1, -2 and -3 are read below only to choose the starting ad
        // slot.
        long elapsedTime = prefs.getLong("elapsed_time", 0L);
        if (elapsedTime > 0) {
            long currentTime = System.currentTimeMillis();
            // Rewards become available again six hours after the stored time
            if (currentTime < elapsedTime + 21600000L)
                startCountdown(elapsedTime + 21600000L - System.currentTimeMillis());
            else {
                // The cooldown is over, so the stored time is cleared.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("elapsed_time", 0L);
                editor.apply();
            }
        }

        // Stored values -1, -2 and -3 start loading at slots 1, 2 and 3; any other value starts at
        // slot 0.
        loadAds(elapsedTime != -1 ? (
                elapsedTime == -2 ? 2 :
                        (elapsedTime == -3 ? 3 : 0)) :
                1, false);
    }

    /**
     * Starts a timer ticking each second for time milliseconds; isCountingDown keeps the ad button
     * hidden while it runs.
     */
    public void startCountdown(long time) {
        isCountingDown = true;
        countDown = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                RewardedAdsService.this.millisUntilFinished = millisUntilFinished;
                // This also needs currentMenu to be set, since the text comes from its resources.
                if (currentWindow != null)
                    currentWindow.countdown.setText(currentMenu.getString(R.string.next_rewards, getFormattedTime()));
            }
            @Override
            public void onFinish() {
                isCountingDown = false;
                SharedPreferences prefs = getSharedPreferences("elrilio.games.puzzle", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("elapsed_time", 0L);
                editor.apply();
                // The button is shown only if the first ad is ready, since the reset window below
                // makes video 1 the clickable one.
                if (currentMenu != null && rewardedAds[0].isLoaded())
                    currentMenu.adButton.setVisibility(View.VISIBLE);
                // Resets the window: only video 1 is opaque and clickable, the other videos are
                // dimmed and all collected marks are hidden.
                if (currentWindow != null) {
                    currentWindow.countdown.setText("");
                    currentWindow.video1.setAlpha(1f);
                    currentWindow.findViewById(R.id.reward_collected_1).setAlpha(0f);
                    currentWindow.video1.setOnClickListener(currentWindow);
                    currentWindow.video2.setAlpha(.5f);
                    currentWindow.findViewById(R.id.reward_collected_2).setAlpha(0f);
                    currentWindow.video3.setAlpha(.5f);
                    currentWindow.findViewById(R.id.reward_collected_3).setAlpha(0f);
                    currentWindow.video4.setAlpha(.5f);
                    currentWindow.findViewById(R.id.reward_collected_4).setAlpha(0f);
                }
            }
        }.start();
    }

    /**
     * Whole minutes are rounded up: 7,260,000 ms is 121 minutes, giving hours 2 and minute 2, so
     * "2h 02'"; 3,599,000 ms gives 59 minutes, minute becomes 60 and carries over into "1h 00'".
     */
    String getFormattedTime() {
        int minute = (int)(millisUntilFinished / 1000) / 60;
        int hours = minute / 60;
        minute = minute % 60 + 1;
        if (minute == 60) {
            hours++;
            minute = 0;
        }
        return hours + "h " + String.format(Locale.US, "%02d", minute) + "'";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return rewardedAdsBinder;
    }

    /**
     * Loads the ad at index with a callback that reports to the menu, then loads every later slot
     * with a callback that ignores the result; with all set, the four ads are first replaced by
     * fresh ones.
     */
    void loadAds(int index, boolean all) {
        if (all) {
            rewardedAds[0] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
            rewardedAds[1] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
            rewardedAds[2] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
            rewardedAds[3] = new RewardedAd(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        }

        Bundle extras = new Bundle();
        // The npa extra asks AdMob for non-personalized ads; the same extras go into every request
        // below.
        extras.putString("npa", "1");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        rewardedAds[index].loadAd(adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // During a countdown the button stays hidden; onFinish shows it later.
                if (!isCountingDown && currentMenu != null)
                    currentMenu.adButton.setVisibility(View.VISIBLE);
                errorCode = -1;
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                errorCode = loadAdError.getCode();
            }
        });

        RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
            }
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
            }
        };
        // When index is the last slot there is nothing after it to load.
        if (index != rewardedAds.length - 1)
            for (int i = index + 1; i < rewardedAds.length; i++)
                rewardedAds[i].loadAd(new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build(), callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching preferences or views after the
        // service is gone.
        if (countDown != null)
            countDown.cancel();
        // Drops the references so the service holds no destroyed menu or window.
        currentMenu = null;
        currentWindow = null;
    }
}
