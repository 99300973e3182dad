// Stand-in for Play Billing (a billing service, not rebuilt here): an in-memory store that
// answers unpaid. It holds no products and no purchases, and a purchase flow ends USER_CANCELED.
// Only a test's own calls fill the catalogue, add owned or pending purchases, or approve the next
// flow.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    /** Purchases by token, each with its product type. */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static final Map<String, String> purchaseTypes = new LinkedHashMap<>();
    private static boolean approveNextFlow;
    private static int orderCount;

    private BillingStore() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        purchases.clear();
        purchaseTypes.clear();
        approveNextFlow = false;
    }

    public static synchronized void addProduct(ProductDetails details) {
        catalogue.put(details.getProductId(), details);
    }

    public static synchronized void addPurchase(String productType, Purchase purchase) {
        purchases.put(purchase.getPurchaseToken(), purchase);
        purchaseTypes.put(purchase.getPurchaseToken(), productType);
    }

    /** The next purchase flow ends paid; later ones are canceled again. */
    public static synchronized void approveNextFlow() {
        approveNextFlow = true;
    }

    public static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, Purchase> entry : purchases.entrySet()) {
            if (purchaseTypes.get(entry.getKey()).equals(productType)) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    static synchronized ProductDetails product(String productId) {
        return catalogue.get(productId);
    }

    /** Null when the flow was not approved; otherwise the new purchase, now owned. */
    static synchronized Purchase completeFlow(ProductDetails details, String accountId, String profileId) {
        if (!approveNextFlow) {
            return null;
        }
        approveNextFlow = false;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orderCount))
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("productId", details.getProductId())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId);
            Purchase purchase = new Purchase(json.toString(), "");
            addPurchase(details.getProductType(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void remove(String purchaseToken) {
        purchases.remove(purchaseToken);
        purchaseTypes.remove(purchaseToken);
    }

    /** Removes an owned in-app purchase; false when the store does not own it. */
    static synchronized boolean consume(String purchaseToken) {
        Purchase purchase = purchases.get(purchaseToken);
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !BillingClient.ProductType.INAPP.equals(purchaseTypes.get(purchaseToken))) {
            return false;
        }
        remove(purchaseToken);
        return true;
    }
}
