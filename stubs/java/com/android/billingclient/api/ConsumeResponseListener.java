// Stand-in for Play Billing Library 3.x ConsumeResponseListener (not served here): consume result.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
