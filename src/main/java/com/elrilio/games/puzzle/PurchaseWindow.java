/*
 * Shows a themed dialog for buying coin packs through Google Play Billing and for opening a
 * rewarded-video window. onCreate styles the views from the saved background choice, keeps the
 * four price buttons disabled, builds the billing client with this dialog as both purchase and
 * connection listener, and starts connecting. When setup succeeds, onBillingSetupFinished queries
 * the four in-app products and fills each button with its localized price, enabling it. A button
 * click re-queries that single product and launches the purchase flow. The result arrives in
 * onPurchasesUpdated, which hands each purchase to the activity, and failures at each step are
 * reported with AlertDialog.
 */
package com.elrilio.games.puzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both billing listeners and the click listener itself, so one instance receives
 * connection results, purchase updates and price-button taps.
 */
public class PurchaseWindow extends AppCompatDialog implements PurchasesUpdatedListener, BillingClientStateListener,
        View.OnClickListener {
    /**
     * Owning menu activity; the constructor casts the context to MainMenu, so any other context
     * fails with ClassCastException. Its sharedPreferences, handlePurchase and ad state are used
     * throughout.
     */
    MainMenu activity;
    BillingClient billingClient;
    Button tenCoinsButton;
    Button fiftyCoinsButton;
    Button oneHundredCoinsButton;
    Button fiftyHundredCoinsButton;
    /**
     * Response code from the most recent onBillingSetupFinished; onClick uses it to pick the error
     * message when the client is not ready.
     */
    private int response;

    PurchaseWindow(Context context) {
        super(context);
        activity = (MainMenu) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Resources resources = activity.getResources();
        ScrollView layout = findViewById(R.id.layout);
        Button ads = findViewById(R.id.ads);
        // Price buttons start disabled and are enabled one by one only when their product details
        // arrive, so a disabled button cannot reach onClick before its price is known.
        tenCoinsButton = findViewById(R.id.ten_coins);
        tenCoinsButton.setEnabled(false);
        fiftyCoinsButton = findViewById(R.id.fifty_coins);
        fiftyCoinsButton.setEnabled(false);
        oneHundredCoinsButton = findViewById(R.id.one_hundred_coins);
        oneHundredCoinsButton.setEnabled(false);
        fiftyHundredCoinsButton = findViewById(R.id.fifty_hundred_coins);
        fiftyHundredCoinsButton.setEnabled(false);
        // Theme index 1 to 5 from preferences, default 1; any other value leaves the layout's own
        // backgrounds. Only theme 1 also switches the four price labels to light gray.
        switch (activity.sharedPreferences.getInt("background", 1)) {
            case 1:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_1));
                ads.setBackground(resources.getDrawable(R.drawable.button_background_1));
                tenCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_1));
                fiftyCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_1));
                oneHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_1));
                fiftyHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_1));
                ((TextView) findViewById(R.id.text_10)).setTextColor(Color.LTGRAY);
                ((TextView) findViewById(R.id.text_50)).setTextColor(Color.LTGRAY);
                ((TextView) findViewById(R.id.text_100)).setTextColor(Color.LTGRAY);
                ((TextView) findViewById(R.id.text_500)).setTextColor(Color.LTGRAY);
                break;
            case 2:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_2));
                ads.setBackground(resources.getDrawable(R.drawable.button_background_2));
                tenCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_2));
                fiftyCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_2));
                oneHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_2));
                fiftyHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_2));
                break;
            case 3:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_3));
                ads.setBackground(resources.getDrawable(R.drawable.button_background_3));
                tenCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_3));
                fiftyCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_3));
                oneHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_3));
                fiftyHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_3));
                break;
            case 4:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_4));
                ads.setBackground(resources.getDrawable(R.drawable.button_background_4));
                tenCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_4));
                fiftyCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_4));
                oneHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_4));
                fiftyHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_4));
                break;
            case 5:
                layout.setBackground(resources.getDrawable(R.drawable.dialog_background_5));
                ads.setBackground(resources.getDrawable(R.drawable.button_background_5));
                tenCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_5));
                fiftyCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_5));
                oneHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_5));
                fiftyHundredCoinsButton.setBackground(resources.getDrawable(R.drawable.button_background_5));
                break;
        }
        // This dialog is the purchases listener, so results of launchBillingFlow return to
        // onPurchasesUpdated; startConnection later calls back onBillingSetupFinished or
        // onBillingServiceDisconnected.
        billingClient = BillingClient.newBuilder(activity).
                setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
        // All four price buttons share onClick, which picks the product from each view's tag.
        findViewById(R.id.ten_coins).setOnClickListener(this);
        findViewById(R.id.fifty_coins).setOnClickListener(this);
        findViewById(R.id.one_hundred_coins).setOnClickListener(this);
        findViewById(R.id.fifty_hundred_coins).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The video icon is a square sized to 70% of the button's minimum height, e.g. a 48px
        // minimum gives (int) 33.6 = 33px; setBounds is needed because setCompoundDrawables draws
        // with the drawable's own bounds rather than its intrinsic size.
        Drawable video = resources.getDrawable(R.drawable.ads_simple);
        double d = ads.getMinimumHeight();
        int size = (int) (d * 0.7);
        video.setBounds(0, 0, size, size);
        ads.setCompoundDrawables(video, null, null, null);
        // getDimension returns pixels, as the padding setters take them.
        ads.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.video_button_padding));
        // Relative padding puts the left dimension at the start edge and the right one at the end
        // edge, so the spacing mirrors in right-to-left layouts.
        ads.setPaddingRelative(
                (int) resources.getDimension(R.dimen.video_button_left), 0,
                (int) resources.getDimension(R.dimen.video_button_right), 0);
        ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AdsWindow adsWindow;
                adsWindow = new AdsWindow(activity);
                adsWindow.show();
                // On dismissal the AdsWindow's references to the activity, close listener and
                // countdown are dropped and its four video click listeners detached. The rewarded
                // ads service's pointer to the window is cleared when the service exists, and the
                // activity is marked as showing no ad.
                adsWindow.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        adsWindow.activity = null;
                        adsWindow.closeListener = null;
                        adsWindow.countdown = null;
                        adsWindow.video1.setOnClickListener(null);
                        adsWindow.video2.setOnClickListener(null);
                        adsWindow.video3.setOnClickListener(null);
                        adsWindow.video4.setOnClickListener(null);
                        if (activity.rewardedAdsService != null) {
                            activity.rewardedAdsService.currentWindow = null;
                        }
                        activity.isAdShowing = false;
                    }
                });
            }
        });
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Stored before any check so a later onClick can report why the client is not ready.
        response = billingResult.getResponseCode();
        // On failure no products are queried: SERVICE_UNAVAILABLE gets the connection message, and
        // any other code is shown by number.
        if (response != BillingClient.BillingResponseCode.OK && activity != null) {
            if (response == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                new AlertDialog(activity, activity.getString(R.string.purchase_error_connection)).show();
            } else {
                new AlertDialog(activity, activity.getString(R.string.purchase_error_code, response)).show();
            }
            return;
        }
        // The same four product ids that onClick maps the button tags to.
        List<String> skuList = new ArrayList<>();
        skuList.add("10coins");
        skuList.add("50coins");
        skuList.add("100coins");
        skuList.add("500coins");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // The callback can arrive after activity was cleared; it is recovered from the
                // dialog's context when that is a MainMenu, otherwise the response is dropped.
                if (activity == null) {
                    if (getContext() instanceof MainMenu) activity = (MainMenu) getContext();
                }
                if (activity == null) return;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    // Each returned product is matched by id; an id outside the four is ignored,
                    // and a button whose product is missing stays disabled.
                    for (SkuDetails sku : skuDetailsList) {
                        if ("10coins".equals(sku.getSku())) {
                            tenCoinsButton.setText(sku.getPrice());
                            tenCoinsButton.setEnabled(true);
                        } else if ("50coins".equals(sku.getSku())) {
                            fiftyCoinsButton.setText(sku.getPrice());
                            fiftyCoinsButton.setEnabled(true);
                        } else if ("100coins".equals(sku.getSku())) {
                            oneHundredCoinsButton.setText(sku.getPrice());
                            oneHundredCoinsButton.setEnabled(true);
                        } else if ("500coins".equals(sku.getSku())) {
                            fiftyHundredCoinsButton.setText(sku.getPrice());
                            fiftyHundredCoinsButton.setEnabled(true);
                            // post runs after the next layout pass, when getLineCount reflects the
                            // price text. If the 500coins price wraps, all four buttons get the
                            // same fixed size of 85 by 30 dp, e.g. at density 2.0 that is 170 by
                            // 60 px. A second post rechecks after that relayout and widens them to
                            // 95 dp (190 px) if the text still wraps.
                            fiftyHundredCoinsButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (fiftyHundredCoinsButton.getLineCount() > 1) {
                                        float density = activity.getResources().getDisplayMetrics().density;
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (85 * density), (int) (30 * density));
                                        tenCoinsButton.setLayoutParams(layoutParams);
                                        fiftyCoinsButton.setLayoutParams(layoutParams);
                                        oneHundredCoinsButton.setLayoutParams(layoutParams);
                                        fiftyHundredCoinsButton.setLayoutParams(layoutParams);
                                        fiftyHundredCoinsButton.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (fiftyHundredCoinsButton.getLineCount() > 1) {
                                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (density * 95), (int) (density * 30));
                                                    tenCoinsButton.setLayoutParams(layoutParams);
                                                    fiftyCoinsButton.setLayoutParams(layoutParams);
                                                    oneHundredCoinsButton.setLayoutParams(layoutParams);
                                                    fiftyHundredCoinsButton.setLayoutParams(layoutParams);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    // After the loop, any button still disabled means its product was absent from
                    // the list, so an error with the result's code is shown.
                    if (!tenCoinsButton.isEnabled() ||
                            !fiftyCoinsButton.isEnabled() || !oneHundredCoinsButton.isEnabled() ||
                            !fiftyHundredCoinsButton.isEnabled()) {
                        new AlertDialog(activity, activity.getString(R.string.purchase_error_code, billingResult.getResponseCode())).show();
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    new AlertDialog(activity, activity.getString(R.string.purchase_error_connection)).show();
                } else {
                    new AlertDialog(activity, activity.getString(R.string.purchase_error_code, billingResult.getResponseCode())).show();
                }
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reconnects at once; a successful reconnect runs onBillingSetupFinished again, which
        // re-queries prices and re-enables the buttons.
        if (billingClient != null) billingClient.startConnection(this);
    }

    @Override
    public void onClick(View v) {
        // When the client is not connected, a tap starts a reconnect and reports the code from the
        // last setup result instead of purchasing; the user must tap again once setup succeeds.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
            if (response == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                new AlertDialog(activity, activity.getString(R.string.purchase_error_connection)).show();
            } else {
                new AlertDialog(activity, activity.getString(R.string.purchase_error_code, response)).show();
            }
            return;
        }
        // Tags "10", "50" and "100" map to their products; any other tag, including "500", selects
        // 500coins.
        String tag = (String) v.getTag();
        String productID;
        if (tag.equals("10")) {
            productID = "10coins";
        } else if (tag.equals("50")) {
            productID = "50coins";
        } else if (tag.equals("100")) {
            productID = "100coins";
        } else {
            productID = "500coins";
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Details are fetched again for this one product because launchBillingFlow takes a
        // SkuDetails object, not just the id.
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        skuDetailsList != null) {
                    SkuDetails skuDetails = null;
                    // If the id appears more than once the last match wins; if it is absent, a
                    // code error is shown and no flow starts.
                    for (SkuDetails sku : skuDetailsList) {
                        if (productID.equals(sku.getSku())) {
                            skuDetails = sku;
                        }
                    }
                    if (skuDetails == null) {
                        new AlertDialog(activity, activity.getString(R.string.purchase_error_code, billingResult.getResponseCode())).show();
                        return;
                    }
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    // The flow's outcome is delivered asynchronously to onPurchasesUpdated rather
                    // than returned here.
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                } else if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    new AlertDialog(activity, activity.getString(R.string.purchase_error_connection)).show();
                } else {
                    new AlertDialog(activity, activity.getString(R.string.purchase_error_code, billingResult.getResponseCode())).show();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each purchase in an OK update goes to the activity together with this client. A user
        // cancel is silent, while any other code, or OK with a null list, reaches the failure
        // message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) activity.handlePurchase(billingClient, purchase);
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            new AlertDialog(activity, activity.getString(R.string.purchase_failed_code, billingResult.getResponseCode())).show();
        }
    }
}
