// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingStore.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
