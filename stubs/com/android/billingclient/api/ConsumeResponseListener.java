// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingStore.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
