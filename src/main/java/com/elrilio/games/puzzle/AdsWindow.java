/*
 * Shows a dialog of four rewarded-video buttons that must be watched in order, each paying coins
 * into the MainMenu activity. onCreate styles the dialog from the stored background choice and
 * rebuilds progress from the elapsed_time preference. onClick picks a RewardedAd for the tapped
 * slot and shows it with a callback that saves the new progress and unlocks the next button. Coins
 * are paid through giftCoin only after an ad closes with a reward, and only once its fade
 * animation has ended. The dialog shares the activity's preferences, music service and
 * rewarded-ads service, and registers itself with that service.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Handles clicks on the video buttons itself; the close button uses the separate closeListener
 * field.
 */
public class AdsWindow extends AppCompatDialog implements View.OnClickListener {

    /**
     * Text of the time left until the next round of rewards; set in onCreate and overwritten once
     * the fourth reward is earned.
     */
    TextView countdown;

    /**
     * Buttons for slots 1 to 4. A button has this dialog as its click listener only while its slot
     * is the next one to watch; collected slots are hidden with alpha 0 and locked ones are dimmed
     * to 0.5 with no listener, so taps on them do nothing.
     */
    Button video1;
    Button video2;
    Button video3;
    Button video4;

    MainMenu activity;

    /**
     * The cast throws ClassCastException for any context that is not a MainMenu, so the dialog
     * must be created from that activity.
     */
    AdsWindow(@NonNull Context context) {
        super(context);
        this.activity = (MainMenu) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ads);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // giftCoin detaches this listener while coins animate and then restores it, which is why
        // it is kept in a field.
        findViewById(R.id.close).setOnClickListener(closeListener);

        Resources resources = activity.getResources();
        RelativeLayout layout = findViewById(R.id.layout);

        video1 = findViewById(R.id.video_1);
        video2 = findViewById(R.id.video_2);
        video3 = findViewById(R.id.video_3);
        video4 = findViewById(R.id.video_4);

        Drawable button_background = null;

        // Values 1 to 5 pick matching dialog and button drawables. Any other value leaves the
        // layout's own background and sets every button's background to null.
        int background_option = activity.sharedPreferences.getInt("background", 1);
        switch (background_option) {
            case 1:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
                button_background = resources.getDrawable(R.drawable.button_background_1);
                break;
            case 2:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
                button_background = resources.getDrawable(R.drawable.button_background_2);
                break;
            case 3:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
                button_background = resources.getDrawable(R.drawable.button_background_3);
                break;
            case 4:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
                button_background = resources.getDrawable(R.drawable.button_background_4);
                break;
            case 5:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
                button_background = resources.getDrawable(R.drawable.button_background_5);
                break;
        }
        video1.setBackground(button_background);
        video2.setBackground(button_background);
        video3.setBackground(button_background);
        video4.setBackground(button_background);

        // Stored progress: 0 means no video watched, -1 to -3 mean that many watched, and a
        // positive value is the time in milliseconds when the fourth was watched, meaning the
        // round is complete.
        long elapsed_time = activity.sharedPreferences.getLong("elapsed_time", 0);

        if (elapsed_time > 0) {
            video1.setAlpha(0f);
            findViewById(R.id.reward_collected_1).setAlpha(1f);
            video2.setAlpha(0f);
            findViewById(R.id.reward_collected_2).setAlpha(1f);
            video3.setAlpha(0f);
            findViewById(R.id.reward_collected_3).setAlpha(1f);
            video4.setAlpha(0f);
            findViewById(R.id.reward_collected_4).setAlpha(1f);
        } else if (elapsed_time == 0) {
            // Only the first button becomes clickable; the other three stay dimmed.
            video1.setOnClickListener(this);
            video2.setAlpha(0.5f);
            video3.setAlpha(0.5f);
            video4.setAlpha(0.5f);
        } else if (elapsed_time == -1) {
            video1.setAlpha(0f);
            findViewById(R.id.reward_collected_1).setAlpha(1f);
            video2.setOnClickListener(this);
            video3.setAlpha(0.5f);
            video4.setAlpha(0.5f);
        } else if (elapsed_time == -2) {
            video1.setAlpha(0f);
            findViewById(R.id.reward_collected_1).setAlpha(1f);
            video2.setAlpha(0f);
            findViewById(R.id.reward_collected_2).setAlpha(1f);
            video3.setOnClickListener(this);
            video4.setAlpha(0.5f);
        } else if (elapsed_time == -3) {
            video1.setAlpha(0f);
            findViewById(R.id.reward_collected_1).setAlpha(1f);
            video2.setAlpha(0f);
            findViewById(R.id.reward_collected_2).setAlpha(1f);
            video3.setAlpha(0f);
            findViewById(R.id.reward_collected_3).setAlpha(1f);
            video4.setOnClickListener(this);
        }

        countdown = findViewById(R.id.countdown);
        // Shows the service's formatted remaining time only while it is counting down; otherwise
        // the layout's text stays.
        if (activity.rewardedAdsService.isCountingDown) {
            countdown.setText(activity.getString(R.string.next_rewards, activity.rewardedAdsService.getFormattedTime()));
        }

        // Gives the rewarded-ads service a reference to this open dialog.
        activity.rewardedAdsService.currentWindow = this;
    }

    @Override
    public void onClick(final View view) {
        // The view tag, set in the layout, must parse to 1 to 4; it is used both as the array
        // index tag - 1 and to choose the payout.
        final int tag = Integer.parseInt((String) view.getTag());

        RewardedAd[] rewardedAds = activity.rewardedAdsService.rewardedAds;
        RewardedAd ad = rewardedAds[tag - 1];
        // If the service's ad for this slot is not loaded and the activity has its own array, the
        // activity's ad for the same slot is shown instead.
        if (!ad.isLoaded() && activity.rewardedAds != null) {
            ad = activity.rewardedAds[tag - 1];
        }

        RewardedAdCallback adCallback = new RewardedAdCallback() {

            // Set by onUserEarnedReward and read in onRewardedAdClosed, so coins are paid only for
            // an ad that granted its reward.
            boolean rewarded;

            @Override
            public void onRewardedAdOpened() {
                // Music is paused while the ad plays and restarted when it closes, whether or not
                // a reward was earned.
                activity.musicService.pause();
            }

            @Override
            public void onRewardedAdClosed() {
                activity.musicService.restart();

                if (rewarded) {
                    // Slot 4 pays 2 coins and the others pay 1, so a full round of four videos
                    // gives 1 + 1 + 1 + 2 = 5 coins.
                    if (tag != 4) {
                        giftCoin(1);
                    } else {
                        giftCoin(2);
                    }
                } else {
                    // Closed without a reward: the slot gets a fresh RewardedAd, which is loaded
                    // at once so the next tap on this slot has an ad to show.
                    activity.rewardedAdsService.rewardedAds[tag - 1] = new RewardedAd(activity.getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
                    Bundle extras = new Bundle();
                    // The npa extra is passed to the AdMob adapter through the network extras
                    // bundle with the value "1".
                    extras.putString("npa", "1");
                    AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                    activity.rewardedAdsService.rewardedAds[tag - 1].loadAd(adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onRewardedAdLoaded() {}

                        @Override
                        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                            // Takes the activity from the dialog's context again if the field was
                            // cleared, before recording the error.
                            if (activity == null && getContext() instanceof MainMenu) {
                                activity = (MainMenu) getContext();
                            }
                            if (activity != null && activity.rewardedAdsService != null) {
                                // Saves the load failure code; onRewardedAdFailedToShow reads it
                                // to choose which message to show.
                                activity.rewardedAdsService.errorCode = loadAdError.getCode();
                            }
                        }
                    });
                }
            }

            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                rewarded = true;
                SharedPreferences.Editor editor = activity.sharedPreferences.edit();

                // Each case hides the tapped button, shows its collected mark, saves the next
                // progress value and, for slots 1 to 3, enables the following button at full
                // opacity.
                switch (tag) {
                    case 1:
                        video1.setOnClickListener(null);
                        video1.setAlpha(0f);
                        findViewById(R.id.reward_collected_1).setAlpha(1f);

                        editor.putLong("elapsed_time", -1);

                        video2.setOnClickListener(AdsWindow.this);
                        video2.setAlpha(1f);

                        break;
                    case 2:
                        video2.setOnClickListener(null);
                        video2.setAlpha(0f);
                        findViewById(R.id.reward_collected_2).setAlpha(1f);

                        editor.putLong("elapsed_time", -2);

                        video3.setOnClickListener(AdsWindow.this);
                        video3.setAlpha(1f);

                        break;
                    case 3:
                        video3.setOnClickListener(null);
                        video3.setAlpha(0f);
                        findViewById(R.id.reward_collected_3).setAlpha(1f);

                        editor.putLong("elapsed_time", -3);

                        video4.setOnClickListener(AdsWindow.this);
                        video4.setAlpha(1f);

                        break;
                    case 4:
                        video4.setOnClickListener(null);
                        video4.setAlpha(0f);
                        findViewById(R.id.reward_collected_4).setAlpha(1f);

                        // A positive timestamp makes onCreate show all four slots as collected the
                        // next time the dialog opens.
                        editor.putLong("elapsed_time", System.currentTimeMillis());

                        // Hides the menu's button for opening the ads, since no rewards remain in
                        // this round.
                        activity.adButton.setVisibility(View.GONE);

                        // 6 hours until the next rewards
                        activity.rewardedAdsService.startCountdown(21600000L);
                        // The text is built from MainMenu.ADS_HOUR_INTERVAL and "h 00'" rather
                        // than from the service's formatted time, so it shows the full interval at
                        // once.
                        countdown.setText(activity.getString(R.string.next_rewards_0, MainMenu.ADS_HOUR_INTERVAL, "h 00'"));

                        // All four slots get new, unloaded ads for the next round; nothing here
                        // starts loading them.
                        activity.rewardedAdsService.rewardedAds[0] = new RewardedAd(activity.getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
                        activity.rewardedAdsService.rewardedAds[1] = new RewardedAd(activity.getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
                        activity.rewardedAdsService.rewardedAds[2] = new RewardedAd(activity.getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
                        activity.rewardedAdsService.rewardedAds[3] = new RewardedAd(activity.getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
                        break;
                }

                // Every case puts exactly one elapsed_time value; apply saves it in the
                // background.
                editor.apply();
            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
                if (adError.getCode() == 2) {    // Ad not ready
                    // A stored load error code of 0 shows the connection message; any other code
                    // shows the not-ready message.
                    if (activity.rewardedAdsService.errorCode == 0) {
                        new AlertDialog(activity, activity.getString(R.string.ad_error_connection)).show();
                    } else {
                        new AlertDialog(activity, activity.getString(R.string.ad_error_not_ready)).show();
                    }
                } else {
                    // Any other failure shows its numeric code inside the message.
                    new AlertDialog(activity, activity.getString(R.string.ad_error_code, adError.getCode())).show();
                }
            }
        };

        // Everything above happens through the callback once the SDK reports ad events.
        ad.show(activity, adCallback);
    }

    /**
     * Shows a "+ coin" label with a coin icon centred on the dialog, fades it out and credits the
     * coins when the fade ends.
     */
    private void giftCoin(final int coin) {
        // Turning off outside-touch cancelling and the close button keeps the dialog open until
        // onTransitionEnd has added the coins.
        setCanceledOnTouchOutside(false);
        findViewById(R.id.close).setOnClickListener(null);

        final RelativeLayout layout = findViewById(R.id.layout);
        final TextView coins = new TextView(getContext());

        int background_option = activity.sharedPreferences.getInt("background", 1);
        // Gray text on background 1, white on every other background.
        coins.setTextColor(background_option == 1 ? Color.GRAY : Color.WHITE);
        coins.setText("+ " + coin);
        coins.setTextSize(70);
        coins.setTypeface(null, Typeface.BOLD);
        coins.setShadowLayer(10, 10, 10, Color.BLACK);
        Drawable coin_drawable = activity.getResources().getDrawable(R.drawable.coin_simple);
        // setCompoundDrawables draws the icon at its set bounds, so it needs a 200 by 200 pixel
        // size first.
        coin_drawable.setBounds(0, 0, 200, 200);
        coins.setCompoundDrawablePadding(20);
        coins.setCompoundDrawables(null, null, coin_drawable , null);
        coins.setMaxWidth(800);
        coins.setMaxHeight(500);
        layout.addView(coins);
        // After addView into the RelativeLayout, the label's params are
        // RelativeLayout.LayoutParams, so the cast holds.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coins.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        coins.setLayoutParams(params);

        // Runs after the label has been attached; the centring params are set again before the
        // fade starts.
        coins.post(new Runnable() {
            @Override
            public void run() {
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                coins.setLayoutParams(params);

                Transition transition = new Fade();
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {

                        // Takes the activity from the dialog's context again if the field was
                        // cleared before the animation ended.
                        if (activity == null && AdsWindow.this.getContext() instanceof MainMenu) {
                            AdsWindow.this.activity = (MainMenu) AdsWindow.this.getContext();
                        }

                        if (activity != null) {
                            activity.addCoins(coin);
                        }

                        // Restores closing the dialog only after the coins have been added.
                        setCanceledOnTouchOutside(true);
                        findViewById(R.id.close).setOnClickListener(closeListener);
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
                // The fade waits 500 ms and lasts 2000 ms, so coins are credited about 2.5 seconds
                // after the ad closes.
                transition.setStartDelay(500);
                transition.setDuration(2000);
                // beginDelayedTransition records the current layout, so the removeView just after
                // it plays as a fade-out instead of an instant removal.
                TransitionManager.beginDelayedTransition(layout, transition);
                layout.removeView(coins);
            }
        });
    }

    /**
     * Kept as a field so giftCoin can detach it and later attach the same listener again.
     */
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };
}
