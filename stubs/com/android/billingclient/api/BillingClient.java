// Stand-in for Play Billing (a billing service, not rebuilt here): see BillingStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A client of the in-memory BillingStore. Calls answer on the calling thread; the result of a
 * purchase flow reaches the PurchasesUpdatedListener later, through the main looper.
 */
public final class BillingClient {
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects and calls back at once on the calling thread; the real client binds to the Play
        // service and reports setup later.
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /** okCode while connected, SERVICE_DISCONNECTED otherwise. */
    private BillingResult result(int okCode) {
        return new BillingResult(ready ? okCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = BillingStore.product(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = ready ? BillingStore.purchases(params.productType) : Collections.emptyList();
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    /**
     * Opens the flow. It ends USER_CANCELED unless a test approved it, and an approved flow buys
     * the product and replaces an old subscription at once when the mode says so.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Ignores the activity and shows no purchase screen, unlike the real client, and buys only
        // the first product in the list.
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        if (BillingStore.product(details.getProductId()) == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        Purchase purchase = BillingStore.completeFlow(details, params.obfuscatedAccountId, params.obfuscatedProfileId);
        BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
        if (purchase != null && update != null
                && update.replaceProrationMode == BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION) {
            BillingStore.remove(update.oldPurchaseToken);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(
                new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED),
                purchase != null ? Collections.singletonList(purchase) : null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            code = BillingStore.consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build never checks for it; the real build throws when pending
         * purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
