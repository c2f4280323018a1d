/*
 * Shows the game's main menu and also supplies the shared setup for CategoryMenu, which extends it
 * and checks instanceof at each step where the two differ. onCreate picks and styles the layout
 * and wires the header icons to their dialogs. On the main menu it also handles the starting
 * extras, first-launch consent and ad setup, a one-time review prompt and the restoring of
 * unconsumed coin purchases. onStart binds the music and rewarded-ads services and onStop unbinds
 * them, and the connection callbacks link the services to the open jukebox and to the ad button.
 * The coin total is a static field mirrored to the "coins" preference by addCoins, which also
 * widens or resets the coin box width through widenCoinLayout and the "coin_width" preference.
 */
package com.elrilio.games.puzzle;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs both as the main menu and as the base of CategoryMenu. The jukebox, options, info, purchase
 * and random handlers each return at once while their is...Showing flag is set, and their dismiss
 * listeners clear that flag again.
 */
public class MainMenu extends AppCompatActivity {

    static final int NEW = 0;
    static final int STORED = 1;
    static final int CLOUD_FREE = 2;
    static final int CLOUD_PRICED = 3;
    static final int STORED_IN_PROGRESS = 4;
    static final int RANDOM = 5;
    static final int IN_PROGRESS = 100;
    /**
     * Purchase SKUs matched both in the startup restore and in handlePurchase; each maps to the
     * coin count in its name, so a 50coins purchase adds 50.
     */
    static final String PRODUCT_ID_10 = "10coins";
    static final String PRODUCT_ID_50 = "50coins";
    static final String PRODUCT_ID_100 = "100coins";
    static final String PRODUCT_ID_500 = "500coins";
    static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Category number for the user's own photos: uploadPhoto sends it as the "category" extra, and
     * onCreate gives a CategoryMenu the your_gallery layout when it receives this value, while any
     * other number gets the category layout.
     */
    static final int USER = 200;
    static final int APK = 0;
    static final int CATEGORY_1 = 1;
    static final int CATEGORY_2 = 2;
    static final int CATEGORY_3 = 3;
    static final int CATEGORY_4 = 4;
    static final int CATEGORY_5 = 5;
    static final int CATEGORY_6 = 6;
    static final int CATEGORY_7 = 7;
    static final int CATEGORY_8 = 8;
    /**
     * Odd codes are the SIMPLE form and the next even code is the ROTATION form of the same
     * number, so code 5 pairs with 6.
     */
    static final int SIMPLE_24 = 1;
    static final int ROTATION_24 = 2;
    static final int SIMPLE_54 = 3;
    static final int ROTATION_54 = 4;
    static final int SIMPLE_96 = 5;
    static final int ROTATION_96 = 6;
    static final int SIMPLE_150 = 7;
    static final int ROTATION_150 = 8;
    static final int SIMPLE_216 = 9;
    static final int ROTATION_216 = 10;
    static final int SIMPLE_294 = 11;
    static final int ROTATION_294 = 12;
    static final int SIMPLE_384 = 13;
    static final int ROTATION_384 = 14;
    static final int SIMPLE_486 = 15;
    static final int ROTATION_486 = 16;
    static final int SIMPLE_600 = 17;
    static final int ROTATION_600 = 18;
    static final int CATEGORY_1_SIZE = 109;
    static final int CATEGORY_2_SIZE = 124;
    static final int CATEGORY_3_SIZE = 159;
    static final int CATEGORY_4_SIZE = 90;
    static final int CATEGORY_5_SIZE = 186;
    static final int CATEGORY_6_SIZE = 74;
    static final int CATEGORY_7_SIZE = 109;
    static final int CATEGORY_8_SIZE = 89;
    static final int ADS_HOUR_INTERVAL = 6;

    static final boolean HORIZONTAL = false;
    static final boolean VERTICAL = true;

    JukeBox jukeBox;
    /**
     * Null until the music service binding connects, and null again after onStop; the jukebox
     * click handler does nothing while it is null.
     */
    MusicService musicService;
    /**
     * Set when the rewarded-ads binding connects and cleared in onStop; the ad dialog's dismiss
     * listener checks it for null before touching it.
     */
    RewardedAdsService rewardedAdsService;
    ServiceConnection musicConnection, rewardedAdsConnection;

    SharedPreferences sharedPreferences;
    /**
     * Static, so the count is shared by this menu and its subclasses; onCreate reloads it from the
     * "coins" preference, and addCoins keeps the field and that preference in step.
     */
    static int coins;
    /**
     * Holds the service's ad array after onStop, but only when its last ad had loaded; onDestroy
     * drops it.
     */
    RewardedAd[] rewardedAds;
    /**
     * Starts true; onCreate clears it when the "sound" preference is false, and nothing in this
     * class sets it back.
     */
    static boolean soundEnabled = true;
    /**
     * Read from "version_1", default true; it stays true until a launcher start shows the consent
     * dialog and consent is given, which writes false.
     */
    boolean newApp;
    /**
     * isAdShowing differs from the others: it does not block the ad click, but it stops the ad
     * button's press highlight and guards the ad dismiss listener.
     */
    boolean isJukeBoxShowing, isOptionShowing, isInfoShowing, isPurchaseShowing, isAdShowing, isRandomShowing;

    View.OnClickListener jukeboxListener;
    View.OnClickListener optionsListener;
    View.OnClickListener infoListener;
    View.OnClickListener coinsListener;
    View.OnClickListener adListener;
    /**
     * Dims a header icon to half opacity while pressed and restores it on release; returning false
     * leaves the event to the view, so the click listener still fires.
     */
    View.OnTouchListener iconListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();

            if(action==MotionEvent.ACTION_DOWN) {
                view.setAlpha(.5f);
            }
            else if(action==MotionEvent.ACTION_UP) {
                view.setAlpha(1f);
            }
            return false;
        }
    };

    ImageView adButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate because setTheme only affects views inflated afterwards;
        // category menus keep the theme they were started with.
        final boolean isCategoryMenu = this instanceof CategoryMenu;

        if (!isCategoryMenu) {
            setTheme(com.elrilio.games.puzzle.R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        if (isCategoryMenu) {
            Bundle extras=getIntent().getExtras();

            // A CategoryMenu started with "back" set does no setup: it starts a fresh MainMenu
            // with no transition animation and finishes, and the return skips every step that
            // needs a layout.
            if (extras!=null && extras.getBoolean("back", false)) {
                startActivity(new Intent(this, MainMenu.class));
                overridePendingTransition(0, 0);
                finish();

                return;
            }
        }
        // Both window calls come before setContentView, since Android rejects window features
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // All state read below, including coins, music, sound, background and coin_width, lives in
        // this one private preferences file.
        sharedPreferences = getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);

        try {
            if (this instanceof CategoryMenu) {
                CategoryMenu categoryMenu = (CategoryMenu) this;
                Bundle extras=getIntent().getExtras();

                // The "category" extra selects the layout: USER (200) opens the gallery layout,
                // and every other value opens the shared category layout.
                categoryMenu.categoryNumber=extras.getInt("category");
                if(categoryMenu.categoryNumber==USER) {
                    setContentView(R.layout.your_gallery);
                }
                else {
                    setContentView(R.layout.category);
                }
            }
            else {
                setContentView(R.layout.main);
            }
        }
        catch (OutOfMemoryError error) {
            // Running out of memory while inflating ends the process outright; the return keeps
            // onCreate from touching views that may not exist.
            System.exit(0);

            return;
        }

        // Must follow setContentView, because it looks up the background and text views by id.
        loadBackgroundStyles();

        ActionBar supportActionBar=getSupportActionBar();
        if(supportActionBar!=null) {
            supportActionBar.hide();
        }

        final ImageView noteIcon=findViewById(R.id.jukebox);

        // The note icon starts as no_note when music is off; the "music" and "sound" preferences
        // both default to true.
        if(!sharedPreferences.getBoolean("music", true)) {
            noteIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_note));
        }
        if(!sharedPreferences.getBoolean("sound", true)) {
            soundEnabled=false;
        }

        noteIcon.setOnClickListener(jukeboxListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The jukebox works the music service, so it opens once the service is connected.
                if(isJukeBoxShowing || musicService==null) {
                    return;
                }
                isJukeBoxShowing=true;
                jukeBox=new JukeBox(MainMenu.this);

                // The dialog and the service point at each other. If the service reconnects while
                // the jukebox shows, onStart's connection callback redoes this link and calls
                // setCurrentTrack again.
                jukeBox.show();
                jukeBox.music=musicService;
                musicService.jukeBox=jukeBox;

                jukeBox.setCurrentTrack();

                jukeBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Returns early if the flag is already clear. Afterwards the icon is read
                        // again from the "music" preference, so it follows whatever the preference
                        // now holds.
                        if(!isJukeBoxShowing) {
                            return;
                        }
                        if(musicService!=null) {
                            musicService.jukeBox=null;
                        }
                        isJukeBoxShowing=false;

                        noteIcon.setImageDrawable(getResources().getDrawable(sharedPreferences.getBoolean("music", true)?R.drawable.note:R.drawable.no_note));
                    }
                });
            }
        });

        noteIcon.setOnTouchListener(iconListener);

        final ImageView optionsIcon=findViewById(R.id.options);

        optionsIcon.setOnClickListener(optionsListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isOptionShowing) {
                    return;
                }
                isOptionShowing=true;

                final Options options=new Options(MainMenu.this);
                // Unlike the jukebox, the options dialog opens even before the music service
                // connects, in which case music is null.
                options.music=musicService;

                options.show();
                options.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(!isOptionShowing) {
                            return;
                        }
                        // Clearing activity drops the dialog's reference to this menu once the
                        // dialog closes.
                        options.activity=null;
                        isOptionShowing=false;

                        noteIcon.setImageDrawable(getResources().getDrawable(sharedPreferences.getBoolean("music", true)?R.drawable.note:R.drawable.no_note));
                    }
                });
            }
        });

        optionsIcon.setOnTouchListener(iconListener);

        final ImageView infoIcon=findViewById(R.id.info);

        infoIcon.setOnClickListener(infoListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isInfoShowing) {
                    return;
                }
                isInfoShowing=true;
                Info info=new Info(MainMenu.this);

                info.show();
                info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        isInfoShowing=false;
                    }
                });
            }
        });

        infoIcon.setOnTouchListener(iconListener);

        // Missing keys give 0 coins and count as a new install.
        coins=sharedPreferences.getInt("coins", 0);
        newApp=sharedPreferences.getBoolean("version_1",true);

        final TextView coinsText=findViewById(R.id.coins);

        coinsText.setText(coins+" ");

        // A value of -1 means no widened width is stored; a stored width is applied directly, so
        // the count fits without being measured again.
        int coinWidth=sharedPreferences.getInt("coin_width", -1);
        if(coinWidth!=-1) {
            final RelativeLayout layout=findViewById(R.id.coins_layout);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)layout.getLayoutParams();

            params.width=coinWidth;
            layout.setLayoutParams(params);
        }
        final ImageView coinIcon=findViewById(R.id.coin);
        coinIcon.setOnClickListener(coinsListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isPurchaseShowing) {
                    return;
                }
                isPurchaseShowing=true;

                final PurchaseWindow purchase=new PurchaseWindow(MainMenu.this);

                purchase.show();
                purchase.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(!isPurchaseShowing) {
                            return;
                        }
                        // The dialog's billing connection is closed and released here, so it lasts
                        // only while the purchase window is open.
                        purchase.billingClient.endConnection();
                        purchase.billingClient=null;
                        purchase.activity=null;
                        isPurchaseShowing=false;
                    }
                });
            }
        });
        coinIcon.setOnTouchListener(iconListener);

        adButton=findViewById(R.id.ad);
        adButton.setOnClickListener(adListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isAdShowing is set once the window shows; the touch listener and the dismiss
                // guard read it.
                final AdsWindow ads=new AdsWindow(MainMenu.this);

                ads.show();

                isAdShowing=true;

                ads.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(!isAdShowing) {
                            return;
                        }
                        // Dismissal cuts the links between the closed window and this menu: the
                        // service's currentWindow, the close and countdown fields, and the four
                        // video click listeners.
                        ads.activity=null;

                        if(rewardedAdsService!=null) {
                            rewardedAdsService.currentWindow=null;
                        }
                        isAdShowing=false;
                        ads.closeListener=null;
                        ads.countdown=null;
                        ads.video1.setOnClickListener(null);
                        ads.video2.setOnClickListener(null);
                        ads.video3.setOnClickListener(null);
                        ads.video4.setOnClickListener(null);
                    }
                });
            }
        });
        // Swaps in the dark reward drawable while pressed and the normal one on release, except
        // while the ad window is open; returning false lets the click through.
        adButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(isAdShowing) {
                    return false;
                }
                int action=motionEvent.getAction();

                if(action==MotionEvent.ACTION_DOWN) {
                    adButton.setImageDrawable(getResources().getDrawable(R.drawable.reward_dark));
                }
                else if(action==MotionEvent.ACTION_UP) {
                    adButton.setImageDrawable(getResources().getDrawable(R.drawable.reward));
                }

                return false;
            }
        });

        if(!isCategoryMenu) {
            // The main menu shows its back icon dimmed.
            findViewById(R.id.back).setAlpha(.5f);

            Intent intent=getIntent();
            Bundle extras=intent.getExtras();

            // A start with "random_failed" set credits 2 coins.
            if(extras!=null && extras.getBoolean("random_failed", false)) {
                addCoins(2);
            }
            // addCoins sets "adjust_coin_width" when a loss of exactly two coins takes the count
            // below a power of ten. Here the width is measured again from the layout's default
            // size, since coin_width was reset to -1, and then the flag is cleared.
            if(sharedPreferences.getBoolean("adjust_coin_width", false)) {
                SharedPreferences.Editor editor=sharedPreferences.edit();

                final RelativeLayout layout=findViewById(R.id.coins_layout);
                widenCoinLayout(coinsText, layout, (LinearLayout.LayoutParams)layout.getLayoutParams(), editor);

                editor.putBoolean("adjust_coin_width", false);
                editor.apply();
            }
            // The review flow is requested on the first return with "back" set. "reviewed" is
            // written right away, whether or not the flow succeeds, so this block never runs
            // again.
            if(extras != null && extras.getBoolean("back", false) && !sharedPreferences.getBoolean("reviewed", false)) {
                final ReviewManager manager=ReviewManagerFactory.create(this);

                Task<ReviewInfo> request=manager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        if(task.isSuccessful()) {
                            ReviewInfo reviewInfo=task.getResult();
                            manager.launchReviewFlow(MainMenu.this, reviewInfo);
                        }
                    }
                });

                SharedPreferences.Editor editor=sharedPreferences.edit();

                editor.putBoolean("reviewed",true);
                editor.apply();
            }
            // Only a start carrying the launcher category resets "counter" and sets up consent and
            // ads.
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                final SharedPreferences.Editor editor=sharedPreferences.edit();

                editor.putInt("counter", 0);

                // On a new install the coins are reset to 0 and the consent dialog is shown.
                // Declining finishes the activity, while accepting writes "version_1" false, so
                // the dialog is not shown again.
                if(newApp) {
                    final ConsentDialog consent=new ConsentDialog(this);

                    consent.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if(!consent.isConsentGiven) {
                                finish();
                            }
                            else {
                                editor.putBoolean("version_1",false);
                                editor.apply();
                            }
                        }
                    });
                    // The dialog cannot be cancelled by tapping outside it, so a stray tap does
                    // not dismiss it.
                    consent.setCanceledOnTouchOutside(false);
                    consent.show();

                    coins=0;
                    editor.putInt("coins", 0);
                    coinsText.setText("0 ");
                }

                // This apply commits "counter" and the coin reset; the dismiss listener reuses the
                // same editor later for "version_1".
                editor.apply();

                List<String> deviceList  = Arrays.asList("855E1FC086426409DEF8D82A6F37097F", "454F05411ED2B3048D136E0596F40998");
                // Ad requests are capped at the T content rating, and the listed devices receive
                // test ads.
                RequestConfiguration configuration=new RequestConfiguration.Builder()
                        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T)
                        .setTestDeviceIds(deviceList)
                        .build();

                MobileAds.setRequestConfiguration(configuration);

                JSONObject consent=new JSONObject();

                try {
                    // put replaces an existing key, so the object ends with "gdpr" as "1" and
                    // "gdpr_consent_available" as the string "false".
                    consent.put("gdpr_consent_available", true);
                    consent.put("gdpr", "1");
                    consent.put("gdpr_consent_available", "false");
                }
                catch (JSONException e) {

                }

                // The same consent settings go to InMobi and Chartboost both before and after
                // MobileAds.initialize, whose completion callback does nothing.
                InMobiConsent.updateGDPRConsent(consent);
                Chartboost.addDataUseConsent(getApplicationContext(), new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
                Chartboost.addDataUseConsent(getApplicationContext(), new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));

                MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });

                InMobiConsent.updateGDPRConsent(consent);
                Chartboost.addDataUseConsent(getApplicationContext(), new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
                Chartboost.addDataUseConsent(getApplicationContext(), new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE));
            }

            // This client is used only by the restore below; its purchase-update listener does
            // nothing.
            final BillingClient billingClient=BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                        }
                    })
                    .build();

            // Restores coins of purchases that were paid but never consumed
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // queryPurchases answers synchronously; a null list ends the connection
                        // with nothing restored.
                        Purchase.PurchasesResult result=billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        List<Purchase> list=result.getPurchasesList();

                        if(list==null) {
                            billingClient.endConnection();
                        }
                        else {
                            // Acknowledged entries and entries not yet PURCHASED are removed,
                            // which leaves the purchases that were paid but never handled.
                            Iterator<Purchase> iterator=list.iterator();
                            while(iterator.hasNext()) {
                                Purchase next=iterator.next();
                                if(next.isAcknowledged() || next.getPurchaseState()!=Purchase.PurchaseState.PURCHASED) {
                                    iterator.remove();
                                }
                            }
                            if(!list.isEmpty()) {
                                // Coins are added before the consume result arrives, whereas
                                // handlePurchase waits for an OK. An unknown SKU adds nothing but
                                // is still consumed. For example, one 10coins and one 50coins
                                // purchase add 60 coins and show one dialog.
                                for (Purchase purchase : list) {
                                    switch (purchase.getSku()) {
                                    case PRODUCT_ID_10:
                                        addCoins(10);
                                        break;
                                    case PRODUCT_ID_50:
                                        addCoins(50);
                                        break;
                                    case PRODUCT_ID_100:
                                        addCoins(100);
                                        break;
                                    case PRODUCT_ID_500:
                                        addCoins(500);
                                        break;
                                    }
                                    billingClient.consumeAsync(
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build(),
                                            new ConsumeResponseListener() {
                                                @Override
                                                public void onConsumeResponse(BillingResult billingResult, String s) {

                                                }
                                            });
                                }
                                // One restored notice per startup, however many purchases were
                                // restored.
                                new AlertDialog(MainMenu.this, getString(R.string.restored)).show();
                            }
                        }
                        billingClient.endConnection();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });

            // Only the main menu gives these two tiles the press dimming.
            findViewById(R.id.puzzle_in_progress).setOnTouchListener(iconListener);
            findViewById(R.id.photos).setOnTouchListener(iconListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding here and unbinding in onStop ties both services to the started period of the
        // menu; each start makes a fresh connection object.
        musicConnection=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MusicService.MusicBinder binder=(MusicService.MusicBinder)iBinder;
                musicService=binder.getService();

                // If the jukebox is still open across a rebind, it is linked to the new service
                // and its track display is refreshed.
                if(jukeBox!=null && jukeBox.isShowing()) {
                    jukeBox.music=musicService;
                    musicService.jukeBox=jukeBox;
                    jukeBox.setCurrentTrack();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        Intent intentMusic=new Intent(this, MusicService.class);

        bindService(intentMusic, musicConnection, Context.BIND_AUTO_CREATE);

        rewardedAdsConnection=new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // A null binder or service leaves the ad button as it was.
                if(iBinder==null) {
                    return;
                }
                RewardedAdsService.RewardedAdsBinder binder=(RewardedAdsService.RewardedAdsBinder)iBinder;

                rewardedAdsService=binder.getService();
                if(rewardedAdsService==null) {
                    return;
                }
                // Gives the service a reference to the current menu.
                rewardedAdsService.currentMenu=MainMenu.this;

                long elapsedTime=sharedPreferences.getLong("elapsed_time", 0);
                // The default 0 and any value other than -1, -2 or -3 select ad 0. The button
                // shows only when elapsed_time is 0 or negative and the selected ad has loaded.
                // For example, -2 selects rewardedAds[2], which is shown if loaded and otherwise
                // reloaded when errorCode is not -1.
                int index=0;

                // Negative stored values select which rewarded ad is next
                if(elapsedTime==-1) {
                    index=1;
                }
                else if(elapsedTime==-2) {
                    index=2;
                }
                else if(elapsedTime==-3) {
                    index=3;
                }
                if(rewardedAdsService.rewardedAds==null) {
                    return;
                }
                if(rewardedAdsService.rewardedAds[index].isLoaded()) {
                    if(elapsedTime<=0) {
                        adButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(rewardedAdsService.errorCode!=-1) {
                        rewardedAdsService.loadAds(index,true);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        Intent intentAds=new Intent(this, RewardedAdsService.class);

        bindService(intentAds, rewardedAdsConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding comes first; then the links between service and jukebox are cleared in both
        // directions, so neither holds the other after the menu stops.
        unbindService(musicConnection);
        if(musicService!=null) {
            musicService.jukeBox=null;
        }
        musicService=null;
        musicConnection=null;

        if(jukeBox!=null) {
            jukeBox.music=null;
        }
        if(rewardedAdsService!=null) {
            if(rewardedAdsService.rewardedAds!=null) {
                // The array is kept on this activity only when its last ad has loaded.
                if(rewardedAdsService.rewardedAds[rewardedAdsService.rewardedAds.length-1].isLoaded()) {
                    rewardedAds=rewardedAdsService.rewardedAds;
                }
            }
            // The service drops its window reference, and this menu drops the service before
            // unbinding.
            rewardedAdsService.currentWindow=null;
            rewardedAdsService=null;
        }
        // Dropped also when not connected yet, as onStart binds anew.
        unbindService(rewardedAdsConnection);
        rewardedAdsConnection=null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops references after destruction, listeners included, so nothing here keeps views or
        // dialogs alive.
        jukeBox=null;
        adButton=null;
        sharedPreferences=null;
        rewardedAds=null;
        jukeboxListener=null;
        optionsListener=null;
        infoListener=null;
        coinsListener=null;
        adListener=null;
        iconListener=null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the app as not paused each time a menu comes to the front; it opens the same
        // "elrilio.games.puzzle" file as sharedPreferences.
        SharedPreferences.Editor editor=getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE).edit();

        editor.putBoolean("paused", false);
        editor.apply();
    }

    public void uploadPhoto(View view) {
        // Same hand-off as openCategoryMenu, but to UserPicturesMenu with category USER.
        Intent intent=new Intent(this, UserPicturesMenu.class);

        intent.putExtra("category", USER);
        // The loading layout is given the same header state: dimmed back icon, music icon, coin
        // width, background, coin count and ad button visibility. Then the next menu starts
        // without animation and this activity finishes, leaving no back-stack entry.
        setContentView(R.layout.loading_menu);
        findViewById(R.id.back).setAlpha(.5f);
        if(!sharedPreferences.getBoolean("music", true)) {
            ((ImageView)findViewById(R.id.jukebox)).setImageDrawable(getResources().getDrawable(R.drawable.no_note));
        }
        int coinWidth=sharedPreferences.getInt("coin_width", -1);
        if(coinWidth!=-1) {
            final RelativeLayout layout=findViewById(R.id.coins_layout);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)layout.getLayoutParams();

            params.width=coinWidth;
            layout.setLayoutParams(params);
        }
        Resources resources=getResources();
        int background=sharedPreferences.getInt("background", 1);

        switch(background) {
            case 1:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background1));
                break;
            case 2:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background2));
                break;
            case 3:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background3));
                break;
            case 4:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background4));
                break;
            case 5:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background5));
                break;
        }
        ((TextView)findViewById(R.id.coins)).setText(coins+" ");
        // adButton still holds the view from the layout that existed before setContentView, so its
        // visibility is copied onto the new ad view.
        findViewById(R.id.ad).setVisibility(adButton.getVisibility());

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void openCategoryMenu(View view) {
        // The tapped tile's tag holds its category number, so a tag of "3" opens category 3; a tag
        // that is not a number throws NumberFormatException.
        int category=Integer.parseInt(view.getTag().toString());
        Intent intent=new Intent(this, CategoryMenu.class);

        intent.putExtra("category", category);
        setContentView(R.layout.loading_menu);
        findViewById(R.id.back).setAlpha(.5f);
        if(!sharedPreferences.getBoolean("music", true)) {
            ((ImageView)findViewById(R.id.jukebox)).setImageDrawable(getResources().getDrawable(R.drawable.no_note));
        }
        int coinWidth=sharedPreferences.getInt("coin_width", -1);
        if(coinWidth!=-1) {
            final RelativeLayout layout=findViewById(R.id.coins_layout);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)layout.getLayoutParams();

            params.width=coinWidth;
            layout.setLayoutParams(params);
        }
        Resources resources=getResources();
        int background=sharedPreferences.getInt("background", 1);

        switch(background) {
            case 1:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background1));
                break;
            case 2:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background2));
                break;
            case 3:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background3));
                break;
            case 4:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background4));
                break;
            case 5:
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background5));
                break;
        }
        ((TextView)findViewById(R.id.coins)).setText(coins+" ");
        findViewById(R.id.ad).setVisibility(adButton.getVisibility());

        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void randomPuzzle(View view) {
        if(isRandomShowing) {
            return;
        }
        // The flag blocks a second dialog; dismissal clears it and drops the dialog's activity and
        // close-listener references.
        isRandomShowing=true;
        final RandomPuzzle random=new RandomPuzzle(this);
        random.show();
        random.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                random.activity=null;
                random.closeListener=null;
                isRandomShowing=false;
            }
        });
    }

    void loadBackgroundStyles() {
        Resources resources=getResources();
        Typeface type=null;
        int styleSize=0;
        int titleSize=0;
        int titleId;
        int styleId;
        // background runs from 1 to 5, default 1, and each value pairs a drawable, a font and two
        // text sizes. Any other value leaves the background unchanged, the typeface null and both
        // sizes 0.
        int background=sharedPreferences.getInt("background", 1);

        switch(background) {
            case 1:
                titleId=R.dimen.font_big_1;
                styleId=R.dimen.font_1;
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background1));
                type= ResourcesCompat.getFont(this, R.font.mandalika);
                // getDimension returns pixels, which is why the sizes are applied with
                // COMPLEX_UNIT_PX; the int cast drops any fraction.
                styleSize=(int)resources.getDimension(styleId);
                titleSize=(int)resources.getDimension(titleId);
                break;
            case 2:
                titleId=R.dimen.font_big_2;
                styleId=R.dimen.font_2;
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background2));
                type= ResourcesCompat.getFont(this, R.font.toon_town);
                styleSize=(int)resources.getDimension(styleId);
                titleSize=(int)resources.getDimension(titleId);
                break;
            case 3:
                titleId=R.dimen.font_big_3;
                styleId=R.dimen.font_3;
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background3));
                type= ResourcesCompat.getFont(this, R.font.eurofighter);
                styleSize=(int)resources.getDimension(styleId);
                titleSize=(int)resources.getDimension(titleId);
                break;
            case 4:
                titleId=R.dimen.font_big_4;
                styleId=R.dimen.font_4;
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background4));
                type= ResourcesCompat.getFont(this, R.font.edosz);
                styleSize=(int)resources.getDimension(styleId);
                titleSize=(int)resources.getDimension(titleId);
                break;
            case 5:
                titleId=R.dimen.font_big_5;
                styleId=R.dimen.font_5;
                findViewById(R.id.background).setBackground(resources.getDrawable(R.drawable.background5));
                type= ResourcesCompat.getFont(this, R.font.due);
                styleSize=(int)resources.getDimension(styleId);
                titleSize=(int)resources.getDimension(titleId);
                break;
        }
        final TextView categoryInProgress=findViewById(R.id.in_progress);
        final TextView categoryPhotos=findViewById(R.id.your_photos);
        final TextView category1=findViewById(R.id.category_1);
        final TextView category2=findViewById(R.id.category_2);
        final TextView category3=findViewById(R.id.category_3);
        final TextView category4=findViewById(R.id.category_4);
        final TextView category5=findViewById(R.id.category_5);
        final TextView category6=findViewById(R.id.category_6);
        final TextView category7=findViewById(R.id.category_7);
        final TextView category8=findViewById(R.id.category_8);
        final TextView categoryRandom=findViewById(R.id.random_puzzle);
        boolean isCategoryMenu=this instanceof CategoryMenu;

        // The main menu styles its eleven tiles; category menus style only the title, plus the
        // import text in UserPicturesMenu.
        if(!isCategoryMenu) {
            categoryInProgress.setTypeface(type);
            categoryPhotos.setTypeface(type);
            category1.setTypeface(type);
            category2.setTypeface(type);
            category3.setTypeface(type);
            category4.setTypeface(type);
            category5.setTypeface(type);
            category6.setTypeface(type);
            category7.setTypeface(type);
            category8.setTypeface(type);
            categoryRandom.setTypeface(type);
        }
        else {
            final TextView title=findViewById(R.id.title);

            title.setTypeface(type);

            if(this instanceof UserPicturesMenu) {
                final TextView importPhoto= findViewById(R.id.import_photo);

                importPhoto.setTypeface(type);
            }
        }
        // Tile sizes apply only when a size was loaded; the title uses the big dimension and the
        // import text the normal one.
        if(!isCategoryMenu && styleSize!=0) {
            categoryInProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            categoryPhotos.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category1.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category2.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category3.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category4.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category5.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category6.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category7.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            category8.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            categoryRandom.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
        }
        else {
            final TextView title=findViewById(R.id.title);

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            if(this instanceof UserPicturesMenu) {
                final TextView importPhoto= findViewById(R.id.import_photo);

                importPhoto.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleSize);
            }
        }
    }

    /**
     * Only PURCHASED purchases are consumed, so pending ones add nothing yet. Here coins are
     * credited only after the consume call reports OK, so a purchase is credited only once it has
     * been consumed.
     */
    void handlePurchase(final BillingClient billingClient, final Purchase purchase) {
        if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
            billingClient.consumeAsync(
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(),
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                                switch (purchase.getSku()) {
                                    case PRODUCT_ID_10:
                                        addCoins(10);
                                        break;
                                    case PRODUCT_ID_50:
                                        addCoins(50);
                                        break;
                                    case PRODUCT_ID_100:
                                        addCoins(100);
                                        break;
                                    case PRODUCT_ID_500:
                                        addCoins(500);
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    void addCoins(int count) {
        // count is negative for spending; the new total goes to the text and then to the "coins"
        // preference.
        coins+=count;

        final TextView coinsText=findViewById(R.id.coins);

        coinsText.setText(MainMenu.coins+" ");

        final SharedPreferences.Editor editor=sharedPreferences.edit();

        editor.putInt("coins", MainMenu.coins);
        editor.apply();

        // For a loss, the test uses the count before the change, old = coins - count. It matches
        // when old is a power of ten and a widened width is stored, when count is below -1 and old
        // - 1 is a power of ten, or when count is -3 and old - 2 is a power of ten. So 100 minus 1
        // gives 99 and matches if widened, and 11 minus 2 gives 9 and always matches.
        if(count>0) {
            // A gain is measured in a posted runnable, so the line count is read after the new
            // text has been laid out.
            coinsText.post(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout layout=findViewById(R.id.coins_layout);
                    widenCoinLayout(coinsText, layout, (LinearLayout.LayoutParams)layout.getLayoutParams(), editor);
                }
            });
        }
        else {
            // The coin count lost a digit, so the widened layout is reset
            if(sharedPreferences.getInt("coin_width", -1)!=-1 && Math.log10(MainMenu.coins-count)%1==0 || count<-1 && Math.log10(MainMenu.coins-count-1)%1==0 || count==-3 && Math.log10(MainMenu.coins-count-2)%1==0) {
                // A loss of exactly 2 only marks the width for re-measurement; the next main-menu
                // onCreate sees "adjust_coin_width" and widens again from the default width.
                if(count==-2) {
                    editor.putInt("coin_width", -1);
                    editor.putBoolean("adjust_coin_width",true);
                    editor.apply();

                    return;
                }
                // Other matching losses reset the layout to coin_layout_width and clear the stored
                // width, then widen again a frame later, so the width is rebuilt from the base for
                // the shorter count.
                coinsText.post(new Runnable() {
                    @Override
                    public void run() {
                        final RelativeLayout layout=findViewById(R.id.coins_layout);
                        final LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)layout.getLayoutParams();

                        params.width=(int)getResources().getDimension(R.dimen.coin_layout_width);
                        layout.setLayoutParams(params);
                        editor.putInt("coin_width", -1);
                        editor.apply();

                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                widenCoinLayout(coinsText, layout, params, editor);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Widens the coin box by 10 px at a time while the count wraps onto more than one line, for up
     * to five steps (50 px). Each step is posted, so the new width is laid out before the line
     * count is checked again, and each width is saved as "coin_width". For example, starting from
     * 100 px, a count that fits at 120 px takes two steps and stores 120.
     */
    void widenCoinLayout(final TextView coinsText, final RelativeLayout layout, final LinearLayout.LayoutParams params, final SharedPreferences.Editor editor) {
        // If the text already fits on one line, nothing changes and no width is stored.
        if(coinsText.getLineCount()>1) {
            params.width+=10;
            layout.setLayoutParams(params);
            editor.putInt("coin_width",params.width);
            editor.apply();

            layout.post(new Runnable() {
                @Override
                public void run() {
                    if(coinsText.getLineCount()>1) {
                        params.width+=10;
                        layout.setLayoutParams(params);
                        editor.putInt("coin_width",params.width);
                        editor.apply();

                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                if(coinsText.getLineCount()>1) {
                                    params.width+=10;
                                    layout.setLayoutParams(params);
                                    editor.putInt("coin_width",params.width);
                                    editor.apply();

                                    layout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(coinsText.getLineCount()>1) {
                                                params.width+=10;
                                                layout.setLayoutParams(params);
                                                editor.putInt("coin_width",params.width);
                                                editor.apply();

                                                layout.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (coinsText.getLineCount() > 1) {
                                                            // The fifth step is the last; the text may still
                                                            // wrap after it.
                                                            params.width += 10;
                                                            layout.setLayoutParams(params);
                                                            editor.putInt("coin_width",params.width);
                                                            editor.apply();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
