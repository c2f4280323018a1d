/*
 * Tests coin buying through PurchaseWindow and the billing client, and coin rewards through
 * AdsWindow, all reached from MainMenu as Host launches it. The billing and ads classes expose
 * static test fields that setUp resets: testUnavailable, testOwned (purchases held unconsumed) and
 * testLoadError. Tests set these before launching. A paid answer is played by calling
 * onPurchasesUpdated directly. Results are read from the coins TextView (the number followed by a
 * space), the "coins" pref, and the "elapsed_time" pref. That pref is negative while videos are
 * being watched, then holds the cooldown start time, then is reset to 0.
 */
package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** Jobs 6 and 7: buying coins with the billing stand-in and rewarded videos with the ads stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoinsTest {

    @Before
    public void setUp() {
        // Static fields outlive a test, so all of them are reset before Host.setUp binds services
        // that read them.
        BillingClient.testUnavailable = false;
        BillingClient.testOwned.clear();
        // -1 is the value the other tests run with; adNotLoadedShowsError sets 3 instead.
        RewardedAd.testLoadError = -1;
        prefs().edit().putBoolean("version_1", false).apply();
        Host.setUp();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("elrilio.games.puzzle", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static String coins(MainMenu menu) {
        return ((TextView) menu.findViewById(R.id.coins)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Taps the coin icon: PurchaseWindow. */
    private static Dialog openPurchase(MainMenu menu) {
        // The coin icon opens PurchaseWindow; idling lets it show and start connecting to the
        // billing client.
        click(menu.findViewById(R.id.coin));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void purchaseWindowShowsPricesAndUnpaidBuyAddsNothing() {
        MainMenu menu = Host.launch();
        Dialog purchase = openPurchase(menu);

        assertTrue(purchase instanceof PurchaseWindow);
        Button ten = purchase.findViewById(R.id.ten_coins);
        Button fiveHundred = purchase.findViewById(R.id.fifty_hundred_coins);
        assertTrue(ten.isEnabled() && fiveHundred.isEnabled());
        // The button labels come from the product prices the billing client returns.
        assertEquals("$0.99", ten.getText().toString());
        assertEquals("$29.99", fiveHundred.getText().toString());

        // Tapping without a paid answer must credit nothing, and PurchaseWindow stays the latest
        // dialog.
        click(ten);

        assertEquals("0 ", coins(menu));
        assertEquals(0, prefs().getInt("coins", 0));
        assertEquals(purchase, ShadowDialog.getLatestDialog());
    }

    /** Paid (the store's answer, played by the test): consumed and credited; 1,000,000 widens coins_layout, and the list shows it too. */
    @Test
    public void paidPurchaseIsConsumedAndCredited() {
        // 999990 + 10 = 1000000, a seven-digit balance that makes coins_layout wider than
        // coin_layout_width.
        prefs().edit().putInt("coins", 999990).apply();
        MainMenu menu = Host.launch();
        PurchaseWindow window = (PurchaseWindow) openPurchase(menu);

        click(window.findViewById(R.id.ten_coins));
        Purchase paid = new Purchase("10coins");
        // The purchase is put among the owned ones before the answer arrives, so consuming it can
        // empty testOwned.
        BillingClient.testOwned.add(paid);
        window.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(paid));
        idle();

        assertEquals("1000000 ", coins(menu));
        assertEquals(1000000, prefs().getInt("coins", 0));
        assertTrue(BillingClient.testOwned.isEmpty());
        int width = menu.findViewById(R.id.coins_layout).getWidth();
        assertTrue(width > menu.getResources().getDimension(R.dimen.coin_layout_width));
        // The widened width is saved as "coin_width", and CategoryMenu opened afterwards shows the
        // same width and balance.
        assertEquals(width, prefs().getInt("coin_width", -1));

        menu.openCategoryMenu(menu.findViewById(R.id.category_1));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        CategoryMenu list = Robolectric.buildActivity(CategoryMenu.class, intent).setup().get();
        idle();
        assertEquals("1000000 ", coins(list));
        assertEquals(width, list.findViewById(R.id.coins_layout).getWidth());
    }

    @Test
    public void unconsumedPurchaseIsRestoredAtStart() {
        // An unconsumed "100coins" purchase present at launch is credited (0 + 100), consumed, and
        // announced with R.string.restored.
        BillingClient.testOwned.add(new Purchase("100coins"));

        MainMenu menu = Host.launch();

        assertEquals("100 ", coins(menu));
        assertEquals(menu.getString(R.string.restored), message(ShadowDialog.getLatestDialog()));
        assertTrue(BillingClient.testOwned.isEmpty());
    }

    @Test
    public void storeUnavailableShowsAlertAndKeepsButtonsOff() {
        BillingClient.testUnavailable = true;
        MainMenu menu = Host.launch();
        menu.findViewById(R.id.coin).performClick();
        // The window is captured before idling, because idling lets the connection error alert
        // become the latest dialog.
        Dialog purchase = ShadowDialog.getLatestDialog();
        idle();

        assertEquals(menu.getString(R.string.purchase_error_connection), message(ShadowDialog.getLatestDialog()));
        assertFalse(purchase.findViewById(R.id.ten_coins).isEnabled());
        assertFalse(purchase.findViewById(R.id.fifty_hundred_coins).isEnabled());
    }

    /** Videos 1-3 give 1 coin, video 4 gives 2, credited when the "+N" fade ends; then the 6-hour cooldown. */
    @Test
    public void rewardedVideosGiveCoinsThenCooldown() {
        MainMenu menu = Host.launch();
        View ad = menu.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        click(ad);
        AdsWindow window = (AdsWindow) ShadowDialog.getLatestDialog();

        int[] videos = {R.id.video_1, R.id.video_2, R.id.video_3, R.id.video_4};
        // Video i leaves elapsed_time at -1 - i for the first three (-1, -2, -3). The balance
        // after each step is 1, 2, 3, then 5, because video 4 gives 2.
        String[] after = {"1 ", "2 ", "3 ", "5 "};
        for (int i = 0; i < 4; i++) {
            click(window.findViewById(videos[i]));
            if (i < 3) assertEquals(-1 - i, prefs().getLong("elapsed_time", 0));
            // Three seconds covers the "+N" fade, and the coin is credited only when the fade
            // ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(after[i], coins(menu));
        }
        // After video 4 the pref holds a positive time, the ad icon hides, and the countdown reads
        // the full 6 hours.
        assertTrue(prefs().getLong("elapsed_time", 0) > 0);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(menu.getString(R.string.next_rewards_0, 6, "h 00'"), window.countdown.getText().toString());
    }

    /** PurchaseWindow's ads button opens AdsWindow; a cooldown ending while it is open resets the videos. */
    @Test
    public void cooldownEndsWithVideosReset() {
        // 21600000 ms is 6 hours. Starting the cooldown 6 hours minus 60000 ms ago leaves one
        // minute, shown as "0h 01'".
        prefs().edit().putLong("elapsed_time", System.currentTimeMillis() - 21600000L + 60000L).apply();
        // Binds new services so that they start from the pref just written.
        Host.setUp();
        MainMenu menu = Host.launch();
        assertEquals(View.GONE, menu.findViewById(R.id.ad).getVisibility());
        click(openPurchase(menu).findViewById(R.id.ads));
        AdsWindow window = (AdsWindow) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.next_rewards, "0h 01'"), window.countdown.getText().toString());

        // 61 seconds passes the end of the cooldown. elapsed_time returns to 0, the videos are
        // shown at full alpha, and the ad icon returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(0, prefs().getLong("elapsed_time", -9));
        assertEquals("", window.countdown.getText().toString());
        assertEquals(1f, window.video1.getAlpha(), 0);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ad).getVisibility());
        click(window.video1);
        assertEquals(-1, prefs().getLong("elapsed_time", 0));
    }

    @Test
    public void adNotLoadedShowsError() {
        // Set before Host.setUp, so the ads service starts with a failing load and the ad icon
        // stays hidden.
        RewardedAd.testLoadError = 3;
        Host.setUp();
        MainMenu menu = Host.launch();
        assertEquals(View.GONE, menu.findViewById(R.id.ad).getVisibility());
        click(openPurchase(menu).findViewById(R.id.ads));

        click(ShadowDialog.getLatestDialog().findViewById(R.id.video_1));

        // The failed video neither counts as watched nor credits a coin.
        assertEquals(menu.getString(R.string.ad_error_not_ready), message(ShadowDialog.getLatestDialog()));
        assertEquals(0, prefs().getLong("elapsed_time", 0));
        assertEquals("0 ", coins(menu));
    }

    @Test
    public void noCoinsDialogOpensAdsWindow() {
        MainMenu menu = Host.launch();
        // With zero coins, Start in the random puzzle dialog opens NoCoinsDialog.
        click(menu.findViewById(R.id.random_puzzle));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.start));
        Dialog noCoins = ShadowDialog.getLatestDialog();
        assertTrue(noCoins instanceof NoCoinsDialog);

        click(noCoins.findViewById(R.id.ads));

        assertTrue(ShadowDialog.getLatestDialog() instanceof AdsWindow);
    }

    /** An ads window closed after the menu has stopped and dropped its ads service, whichever button opened it. */
    @Test
    public void adsWindowClosesAfterMenuStops() {
        // Each round opens AdsWindow a different way: the ad icon, PurchaseWindow's ads button, or
        // NoCoinsDialog's ads button. A new menu is built each round.
        for (int opener = 0; opener < 3; opener++) {
            ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
            idle();
            MainMenu menu = controller.get();
            if (opener == 0) {
                click(menu.findViewById(R.id.ad));
            } else if (opener == 1) {
                click(openPurchase(menu).findViewById(R.id.ads));
            } else {
                click(menu.findViewById(R.id.random_puzzle));
                click(ShadowDialog.getLatestDialog().findViewById(R.id.start));
                click(ShadowDialog.getLatestDialog().findViewById(R.id.ads));
            }
            Dialog window = ShadowDialog.getLatestDialog();
            assertTrue(window instanceof AdsWindow);
            // The menu is paused and stopped before the window is dismissed. isAdShowing must
            // still end false.
            controller.pause().stop();

            window.dismiss();
            idle();

            assertFalse(menu.isAdShowing);
        }
    }
}
