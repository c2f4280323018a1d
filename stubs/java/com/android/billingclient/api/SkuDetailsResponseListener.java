// Stand-in for Play Billing Library 3.x SkuDetailsResponseListener (not served here): price query result.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
