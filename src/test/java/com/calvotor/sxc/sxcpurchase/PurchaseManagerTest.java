/*
 * Exercises PurchaseManager against the in-memory BillingStore: each test fills the store's
 * catalogue and owned purchases and gets the manager from an SxcActivity setup. It then calls the
 * manager's request methods and reads the status getters, where 0 means still running and 1 means
 * done. Some results reach the manager only through the main looper, so steps idle the looper
 * before checking a status. The store is static, so it is reset before each test.
 */
package com.calvotor.sxc.sxcpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.calvotor.sxc.sxccommon.SxcActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private static final String INAPP = BillingClient.ProductType.INAPP;
    private static final String SUBS = BillingClient.ProductType.SUBS;
    private ActivityController<SxcActivity> controller;
    private PurchaseManager purchases;

    @Before
    public void start() {
        // BillingStore keeps its catalogue, purchases and approval flag in static fields, so it is
        // emptied before the activity is set up.
        BillingStore.reset();
        controller = Robolectric.buildActivity(SxcActivity.class).setup();
        purchases = PurchaseManager.getInstance();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as a posted purchase-flow result; buy's
        // status reads 0 until then.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a purchase to the store: order id (or null), token, product, state, acknowledged. */
    private static String own(String type, String orderId, String token, String productId, int state, boolean acknowledged)
            throws Exception {
        // The returned JSON is exactly what getReceipt later gives back, and the signature is
        // derived from the token.
        String json = new JSONObject().put("orderId", orderId).put("purchaseToken", token).put("productId", productId)
                .put("purchaseState", state).put("acknowledged", acknowledged)
                .put("obfuscatedAccountId", "account-1").put("obfuscatedProfileId", "profile-1").toString();
        BillingStore.addPurchase(type, new Purchase(json, "signature-" + token));
        return json;
    }

    private static List<String> storeTokens(String type) {
        List<String> tokens = new ArrayList<>();
        // Reads the store itself, in insertion order, to see what a consume or replacement did
        // there.
        for (Purchase purchase : BillingStore.purchases(type)) {
            tokens.add(purchase.getPurchaseToken());
        }
        return tokens;
    }

    private void initialize() {
        purchases.initialize();
        idle();
        assertEquals(1, purchases.getInitializeStatus());
    }

    private void loadProducts() {
        // Prices are in micros: 1990000 is 1.99 USD and 900000000 is 900 JPY.
        BillingStore.addProduct(new ProductDetails("gem", INAPP, "Gem", "A gem", "$1.99", 1990000, "USD"));
        BillingStore.addProduct(new ProductDetails("basic", SUBS, "Basic", "Basic plan", "¥500", 500000000, "JPY"));
        BillingStore.addProduct(new ProductDetails("premium", SUBS, "Premium", "Premium plan", "¥900", 900000000, "JPY"));
        BillingStore.addProduct(new ProductDetails("lite", SUBS, "Lite", "Lite plan", "¥300", 300000000, "JPY"));
        purchases.addRequestInAppProductInfo("gem");
        // All three plans share the first number, and the second ranks them lite 0, basic 1,
        // premium 2, which the replacement test relies on.
        purchases.addRequestSubsProductInfo("basic", 1, 1);
        purchases.addRequestSubsProductInfo("premium", 1, 2);
        purchases.addRequestSubsProductInfo("lite", 1, 0);
        purchases.requestInAppProductInfo();
        idle();
        assertEquals(1, purchases.getRequestProductInfoStatus());
        // Starting the subscription request puts the status back to 0 until the looper has run.
        purchases.requestSubsProductInfo();
        assertEquals(0, purchases.getRequestProductInfoStatus());
        idle();
        assertEquals(1, purchases.getRequestProductInfoStatus());
    }

    @Test
    public void initializeListsTheOwnedPurchases() throws Exception {
        String receipt = own(INAPP, "GPA.1", "token-1", "gem", Purchase.PurchaseState.PURCHASED, false);
        // Of the four purchases only two are listed: token-1 and token-2 are purchased and
        // unacknowledged, token-3 is pending, and token-4 is an acknowledged subscription.
        own(INAPP, null, "token-2", "gem", Purchase.PurchaseState.PURCHASED, false);
        own(INAPP, "GPA.3", "token-3", "gem", Purchase.PurchaseState.PENDING, false);
        own(SUBS, "GPA.4", "token-4", "basic", Purchase.PurchaseState.PURCHASED, true);
        assertEquals(0, purchases.getInitializeStatus());
        initialize();

        assertEquals(2, purchases.getTransactionNum());
        assertEquals("GPA.1", purchases.getTransactionId(0));
        // token-2 has no order id, so its token serves as its transaction id and it reads as a
        // promotion code; index 2 is past the count and gives null.
        assertEquals("token-2", purchases.getTransactionId(1));
        assertNull(purchases.getTransactionId(2));
        assertEquals(receipt, purchases.getReceipt("GPA.1"));
        assertEquals("signature-token-1", purchases.getSignature("GPA.1"));
        assertEquals("gem", purchases.getProductId("GPA.1"));
        assertEquals("account-1", purchases.getObfuscatedAccountId("GPA.1"));
        assertEquals("profile-1", purchases.getObfuscatedProfileId("GPA.1"));
        assertFalse(purchases.isPromotionCode("GPA.1"));
        assertTrue(purchases.isPromotionCode("token-2"));
        // The pending token-3 is not listed but still makes this true.
        assertTrue(purchases.hasPendingPurchase());
    }

    @Test
    public void productInfoGivesTheStoresDetailsUntilCleared() {
        loadProducts();

        assertEquals("Gem", purchases.getTitle("gem"));
        assertEquals("A gem", purchases.getContent("gem"));
        assertEquals("$1.99", purchases.getPrice("gem"));
        assertEquals(1.99, purchases.getPriceAmount("gem"), 1e-9);
        assertEquals("USD", purchases.getPriceCurrencyCode("gem"));
        assertEquals(INAPP, purchases.getProductType("gem"));
        assertEquals("Premium", purchases.getTitle("premium"));
        assertEquals("¥900", purchases.getPrice("premium"));
        assertEquals(900.0, purchases.getPriceAmount("premium"), 1e-9);
        assertEquals("JPY", purchases.getPriceCurrencyCode("premium"));
        assertEquals(SUBS, purchases.getProductType("premium"));

        purchases.clearRequestProductInfo();
        // Once cleared, a product gives a null title and a price amount of 0.0.
        assertNull(purchases.getTitle("gem"));
        assertEquals(0.0, purchases.getPriceAmount("premium"), 0);
    }

    @Test
    public void buyIsCanceledUnlessTheStoreApprovesAndFailsWithoutDetails() {
        loadProducts();
        purchases.buy("gem", "account-1", "profile-1");
        // The flow has only started: the unapproved flow's USER_CANCELED arrives on idle, giving
        // status 2 and no transaction.
        assertEquals(0, purchases.getPurchaseStatus());
        idle();
        assertEquals(2, purchases.getPurchaseStatus());
        assertEquals(0, purchases.getTransactionNum());

        BillingStore.approveNextFlow();
        purchases.buy("gem", "account-1", "profile-1");
        idle();
        assertEquals(1, purchases.getPurchaseStatus());
        // The approved purchase comes back as transaction 0 under a store-generated order id, with
        // the account id that was passed to buy.
        String transactionId = purchases.getTransactionId(0);
        assertEquals("gem", purchases.getProductId(transactionId));
        assertEquals("account-1", purchases.getObfuscatedAccountId(transactionId));

        // With no loaded details the buy fails at once with 3, before any looper work.
        purchases.buy("unknown", null, null);
        assertEquals(3, purchases.getPurchaseStatus());
    }

    @Test
    public void aSubscriptionReplacesTheOwnedOneOfItsGroupByPriority() throws Exception {
        // basic is acknowledged and so is not a transaction, yet the manager still names its token
        // as the one to replace.
        own(SUBS, "GPA.1", "basic-token", "basic", Purchase.PurchaseState.PURCHASED, true);
        loadProducts();
        initialize();

        BillingStore.approveNextFlow();
        purchases.buy("lite", null, null);
        idle();
        assertEquals(1, purchases.getPurchaseStatus());
        // lite ranks below basic, so basic-token stays: the store removes an old token only for an
        // immediate replacement.
        assertTrue("a lower priority is deferred", storeTokens(SUBS).contains("basic-token"));

        BillingStore.approveNextFlow();
        purchases.buy("premium", null, null);
        idle();
        assertEquals(1, purchases.getPurchaseStatus());
        // premium ranks above basic and removes basic-token at once, leaving the lite and premium
        // tokens.
        assertFalse("a higher priority replaces at once", storeTokens(SUBS).contains("basic-token"));
        assertEquals(2, storeTokens(SUBS).size());
    }

    @Test
    public void consumeFinishesInAppPurchasesInTheStoreAndSubscriptionsLocally() throws Exception {
        own(INAPP, "GPA.1", "token-1", "gem", Purchase.PurchaseState.PURCHASED, false);
        own(SUBS, "GPA.2", "token-2", "basic", Purchase.PurchaseState.PURCHASED, false);
        loadProducts();
        initialize();
        assertEquals(2, purchases.getTransactionNum());

        // The in-app purchase is consumed in the store; status 1 comes only after idle.
        purchases.consumePurchase("GPA.1");
        idle();
        assertEquals(1, purchases.getConsumeStatus());
        assertTrue(storeTokens(INAPP).isEmpty());
        // A subscription finishes with no store call: status 1 at once, the list empties, and the
        // store still owns token-2.
        purchases.consumePurchase("GPA.2");
        assertEquals(1, purchases.getConsumeStatus());
        assertEquals(0, purchases.getTransactionNum());
        assertEquals("[token-2]", storeTokens(SUBS).toString());

        purchases.consumePurchase("GPA.9");
        assertEquals(2, purchases.getConsumeStatus());
    }

    @Test
    public void aBillingErrorIsKeptUntilCleared() throws Exception {
        own(INAPP, "GPA.1", "token-1", "gem", Purchase.PurchaseState.PURCHASED, false);
        initialize();
        // Emptying the store leaves the manager holding GPA.1 while the store no longer owns it,
        // so the consume gets ITEM_NOT_OWNED, 8.
        BillingStore.reset();

        purchases.consumePurchase("GPA.1");
        idle();
        assertEquals(2, purchases.getConsumeStatus());
        assertEquals(8, purchases.getErrorCode());
        assertTrue(purchases.isError());
        // The failed consume leaves the transaction listed.
        assertEquals(1, purchases.getTransactionNum());
        purchases.clearError();
        assertFalse(purchases.isError());
    }

    @Test
    public void theLifecycleRefreshesOnlyAfterInitializeAndDestroyDisconnects() throws Exception {
        own(INAPP, "GPA.1", "token-1", "gem", Purchase.PurchaseState.PURCHASED, false);
        // Before initialize, a resume queries nothing, so GPA.1 is not listed.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(0, purchases.getTransactionNum());

        initialize();
        own(INAPP, "GPA.2", "token-2", "gem", Purchase.PurchaseState.PURCHASED, false);
        // After initialize, each resume queries again and picks up GPA.2, which was added in
        // between.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(2, purchases.getTransactionNum());

        controller.pause().stop().destroy();
        // Destroy keeps the instance, and a fresh initialize lists all three purchases.
        assertEquals(purchases, PurchaseManager.getInstance());
        own(INAPP, "GPA.3", "token-3", "gem", Purchase.PurchaseState.PURCHASED, false);
        initialize();
        assertEquals(3, purchases.getTransactionNum());
    }
}
