// Stand-in for Play Billing Library 3.x Purchase (not served here): a paid, unacknowledged product with a token.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private static int count;
    private final String sku;
    private final String token;

    /** Used by the stand-in's paid flow and by tests. */
    public Purchase(String sku) {
        this.sku = sku;
        token = "token-" + sku + "-" + (++count);
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return token;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false;
    }
}
