// Stand-in for Play Billing Library 3.x PurchasesUpdatedListener (not served here): purchase flow result.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
