// Stand-in for Play Billing Library 3.x BillingClient (not served here): connects, lists prices, answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Test hook: startConnection answers SERVICE_UNAVAILABLE. */
    public static boolean testUnavailable;
    /** Paid but unconsumed purchases, as the store keeps them; tests may clear or add to it. */
    public static final List<Purchase> testOwned = new ArrayList<>();

    private static final Map<String, String> PRICES = new HashMap<>();
    static {
        PRICES.put("10coins", "$0.99");
        PRICES.put("50coins", "$3.99");
        PRICES.put("100coins", "$6.99");
        PRICES.put("500coins", "$29.99");
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, whereas the library's builder uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Unlike the library, which binds to the Play Store service and may later call
     * onBillingServiceDisconnected, this only posts the answer to the main looper and never calls
     * that callback.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = !testUnavailable;
                stateListener.onBillingSetupFinished(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Prices come from the fixed table above, unknown SKUs are dropped, and the answer is always
     * OK.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            if (PRICES.containsKey(sku)) list.add(new SkuDetails(sku, PRICES.get(sku)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
            }
        });
    }

    /** Never pays: every purchase is answered as cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The library would open Google Play's purchase screen over activity; here activity and
        // params are ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(testOwned));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        for (Purchase purchase : testOwned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                testOwned.remove(purchase);
                break;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }
}
