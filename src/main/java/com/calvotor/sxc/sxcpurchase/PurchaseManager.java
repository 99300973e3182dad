/*
 * Wraps the Google Play Billing client behind a polling interface: callers register product ids,
 * start an asynchronous operation (initialize, product info request, buy or consume), then read an
 * integer status that stays at 0 until a billing callback stores the result. Each operation first
 * runs startConnectionIfNeeded, which creates or rebuilds the BillingClient on the Android main
 * thread, and then issues its billing call inside an RxJava Completable chain. Purchase results
 * from queryPurchasesAsync and onPurchasesUpdated are sorted into three maps: purchases awaiting
 * handling keyed by transaction id, pending purchases, and acknowledged subscriptions keyed by
 * product id. Getters such as getReceipt read those maps, and getters such as getPrice read the
 * cached ProductDetails, so product info must be downloaded before buy or the price getters can
 * succeed.
 */
package com.calvotor.sxc.sxcpurchase;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calvotor.sxc.sxccommon.DebugUtil;
import com.calvotor.sxc.sxccommon.InterfaceActivityDelegate;
import com.calvotor.sxc.sxccommon.SxcActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a process-wide singleton: the constructor stores itself in the static instance, and the
 * BillingClient built in startConnectionIfNeeded uses that instance as its purchase listener.
 * Activity lifecycle calls arrive through InterfaceActivityDelegate.
 */
public class PurchaseManager implements PurchasesUpdatedListener, InterfaceActivityDelegate {

    /**
     * Returned to callers as an ordinal by getPurchaseStatus, so the declaration order fixes the
     * integers: None 0, Success 1, Canceled 2, Failed 3. None means the purchase flow has not
     * reported yet.
     */
    public enum PurchaseStatus
    {
        None,
        Success,
        Canceled,
        Failed
    }

    /**
     * Returned as an ordinal by the initialize, download and consume status getters (None 0,
     * Success 1, Failed 2). Reordering these constants changes what callers receive.
     */
    public enum Status
    {
        None,
        Success,
        Failed
    }

    private static final String TAG = "Purchase";
    /**
     * Overwritten by every constructor call, so the most recently created manager receives billing
     * purchase updates.
     */
    static PurchaseManager instance;
    private BillingClient mBillingClient;
    /**
     * In-app product ids in registration order; duplicates are kept and are all sent in the
     * details query.
     */
    private List<String> mProductInAppList = new ArrayList<>();
    /**
     * Ranking data for one subscription product. buy uses it to decide whether a new subscription
     * replaces an owned one from the same group.
     */
    private class SubscriptionInfo
    {
        public int group;
        public int priority;
    }
    /**
     * Besides holding group and priority, its key set is the only record of which product ids are
     * subscriptions: getPrice, getPriceAmount, getPriceCurrencyCode and consumePurchase all branch
     * on containsKey.
     */
    private Map<String, SubscriptionInfo> mProductSubsMap = new LinkedHashMap<>();
    /**
     * Written from the billing callback and read by caller threads, so every access locks on the
     * map itself.
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    private Status mInitializeStatus = Status.None;
    private Status mDownloadStatus = Status.None;
    private PurchaseStatus mPurchaseStatus = PurchaseStatus.None;
    private Status mConsumeStatus = Status.None;
    /**
     * Purchased in-app items and unacknowledged subscriptions keyed by transaction id. Insertion
     * order is what getTransactionId(int) indexes into.
     */
    private Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    private Map<String, Purchase> mPendingPurchases = new LinkedHashMap<>();
    /**
     * Keyed by product id, so each subscription product holds at most one purchase and a later one
     * replaces the earlier.
     */
    private Map<String, Purchase> mPurchasedSubs = new LinkedHashMap<>();
    /**
     * Holds the in-app query result until the subscription query returns, so that both lists can
     * be applied together; guarded by mLockObject.
     */
    private List<Purchase> mInAppPurchasesTemp;
    private Object mLockObject = new Object();
    /**
     * Set by each failing billing callback and reset only by clearError, so it keeps the last
     * failure even after later operations succeed.
     */
    int mLastErrorCode;  // 0: success, others: reason of failure

    /**
     * Registering here means constructing a second manager redirects purchase updates to it.
     */
    public PurchaseManager() { DebugUtil.Log.d("Unity", "===========PurchaseManager()"); instance = this; }
    /**
     * Ends the billing connection but leaves the static instance set, so getInstance still returns
     * the old manager.
     */
    public static void destroyInstance() { if (instance != null) instance.dispose(); }

    private void dispose() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public static PurchaseManager getInstance() { return instance; }

    /**
     * Returns null both for a blank id and for an id whose details have not been downloaded yet,
     * which buy and the price getters treat as "unknown product".
     */
    private ProductDetails getProductDetails(String productId) {
        if (productId == null || productId.isEmpty())
            return null;
        synchronized (mProductDetailsMap) {
            return mProductDetailsMap.get(productId);
        }
    }

    /**
     * Prefers the order id. A purchase without one falls back to its purchase token, and
     * isPromotionCode uses the missing order id to spot such purchases. A purchase with neither
     * value yields null and is skipped by its callers.
     */
    private String getTransactionId(Purchase purchase) {
        String orderId = purchase.getOrderId();
        if (orderId != null && !orderId.isEmpty())
            return orderId;
        String purchaseToken = purchase.getPurchaseToken();
        if (purchaseToken != null && !purchaseToken.isEmpty())
            return purchaseToken;
        return null;
    }

    /**
     * Sorts a queryPurchasesAsync result. Purchased, acknowledged subscriptions go into
     * mPurchasedSubs by product id. Any other purchased item goes into mPurchases by transaction
     * id. Pending items go into mPendingPurchases. Any other state is ignored.
     */
    private void handleQueryPurchases(List<Purchase> purchases, boolean isSubs) {
        for (Purchase purchase : purchases) {
            String transactionId = getTransactionId(purchase);
            if (transactionId == null || transactionId.isEmpty())
                continue;

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Only the first product of a purchase is used; multi-product purchases are keyed
                // by that one id.
                String productId = purchase.getProducts().get(0);
                // An unacknowledged subscription goes to mPurchases so the caller sees it as a new
                // transaction; consumePurchase later moves it into mPurchasedSubs.
                if (isSubs && purchase.isAcknowledged()){
                    synchronized (mPurchasedSubs) {
                        mPurchasedSubs.put(productId, purchase);
                    }
                } else {
                    synchronized (mPurchases) {
                        mPurchases.put(transactionId, purchase);
                    }
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                synchronized (mPendingPurchases) {
                    mPendingPurchases.put(transactionId, purchase);
                }
            }
        }
    }

    /**
     * Applies live updates from the purchase flow. Every purchased item, subscriptions included,
     * lands in mPurchases and leaves the pending map once completed. New pending items are added,
     * and other states are ignored.
     */
    private void handleUpdatePurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            String transactionId = getTransactionId(purchase);
            if (transactionId == null || transactionId.isEmpty())
                continue;

            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                synchronized (mPurchases) {
                    mPurchases.put(transactionId, purchase);
                }
                synchronized (mPendingPurchases) {
                    mPendingPurchases.remove(transactionId);
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                synchronized (mPendingPurchases) {
                    mPendingPurchases.put(transactionId, purchase);
                }
            }
        }
    }

    /**
     * Downloads ProductDetails for every registered id of one product type and reports through
     * mDownloadStatus.
     */
    private void requestProductInfo(String productType) {
        DebugUtil.Log.d(TAG, "requestInAppProductInfo");
        // Reset first so a caller polling getRequestProductInfoStatus sees 0 until the query
        // callback sets Success or Failed.
        mDownloadStatus = Status.None;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // The product list is copied from the registrations at call time; ids added afterwards
        // need another request.
        if (productType.equals(BillingClient.ProductType.INAPP)) {
            for (String productId : mProductInAppList){
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                products.add(product);
            }
        } else {
            for (String productId : mProductSubsMap.keySet()) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                products.add(product);
            }
        }

        startConnectionIfNeeded()
                .andThen(Completable.create(emitter -> {
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();
                    mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
                        int responseCode = billingResult.getResponseCode();
                        // On failure the cached details from earlier requests stay untouched.
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mDownloadStatus = Status.Failed;
                            mLastErrorCode = responseCode;
                            return;
                        }
                        // Results are merged into the cache rather than replacing it, so in-app
                        // and subscription requests can both fill it. Ids that Play does not
                        // return get no entry, and getProductDetails then yields null for them.
                        synchronized (mProductDetailsMap) {
                            for (ProductDetails productDetails : productDetailsList){
                                mProductDetailsMap.put(productDetails.getProductId(), productDetails);
                            }
                        }
                        mDownloadStatus = Status.Success;
                    });
                })
                .subscribeOn(AndroidSchedulers.mainThread()))
                .subscribe(new CompletableObserver() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mDownloadStatus = Status.Failed;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Reloads owned purchases: connect, query in-app purchases into mInAppPurchasesTemp, then
     * query subscriptions and rebuild all three purchase maps from both results. A failure at any
     * step sets mInitializeStatus to Failed through onError.
     */
    private void setupBillingClient() {
        DebugUtil.Log.d("Purchase", "setupBillingClient");
        // Reset so getInitializeStatus reads 0 while the queries run. A non-None value is also
        // what makes onStart and onResume refresh again.
        mInitializeStatus = Status.None;
        startConnectionIfNeeded()
                .andThen(Completable.create(emitter -> {
                    PurchasesResponseListener listener = (billingResult, purchases) -> {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mLastErrorCode = responseCode;
                            emitter.onError(new RuntimeException("query inapp failed. responseCode = ${responseCode}"));
                            return;
                        }
                        synchronized (mLockObject) {
                            // Copied and held back because the maps are rebuilt only after the
                            // subscription query also succeeds.
                            mInAppPurchasesTemp = new ArrayList<>(purchases);
                        }
                        emitter.onComplete();
                    };
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    mBillingClient.queryPurchasesAsync(params, listener);
                })
            .andThen(Completable.create(emitter -> {
                PurchasesResponseListener listener = (billingResult, purchases) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        mLastErrorCode = responseCode;
                        emitter.onError(new RuntimeException("query subs failed. responseCode = ${responseCode}"));
                        return;
                    }
                    // Clearing happens only here, after both queries returned OK, so a failed
                    // refresh leaves the previously known purchases in place.
                    synchronized (mPurchases) {
                        mPurchases.clear();
                    }
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.clear();
                    }
                    synchronized (mPurchasedSubs) {
                        mPurchasedSubs.clear();
                    }
                    synchronized (mLockObject) {
                        if (mInAppPurchasesTemp != null && !mInAppPurchasesTemp.isEmpty()) {
                            handleQueryPurchases(mInAppPurchasesTemp, false);
                        }
                    }
                    if (purchases != null && !purchases.isEmpty()) {
                        handleQueryPurchases(purchases, true);
                    }
                    // Set before the emitter completes; this is the only place initialization
                    // reports success.
                    mInitializeStatus = Status.Success;
                    emitter.onComplete();
                };
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                mBillingClient.queryPurchasesAsync(params, listener);}))
                .subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mInitializeStatus = Status.Failed;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Ensures a connected BillingClient before each operation. The returned Completable completes
     * at once when the client is ready, or after onBillingSetupFinished reports OK for a new
     * client.
     */
    private Completable startConnectionIfNeeded() {
        return Completable.create(emitter -> {
            // A client that exists but is not ready is torn down and rebuilt rather than
            // reconnected.
            if (mBillingClient != null && !mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }

            if (mBillingClient == null) {
                // Built against the current SxcActivity, with purchase updates routed to the
                // static instance, not necessarily this object.
                mBillingClient = BillingClient.newBuilder(SxcActivity.getActivity())
                        .setListener(PurchaseManager.getInstance())
                        .enablePendingPurchases()
                        .build();
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        DebugUtil.Log.d(TAG, "onBillingServiceDisconnected.");
                        emitter.onError(new RuntimeException("billing service disconnected"));
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        DebugUtil.Log.d(TAG, "onBillingSetupFinished.");
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mLastErrorCode = responseCode;
                            emitter.onError(new RuntimeException("billing setup failed. responseCode = ${responseCode}"));
                            return;
                        }
                        emitter.onComplete();
                    }
                });
            } else {
                emitter.onComplete();
            }
        })
        .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only registers the id; requestInAppProductInfo must run before its details are known.
     */
    public void addRequestInAppProductInfo(String productId) {
        mProductInAppList.add(productId);
    }

    /**
     * Registering an id again replaces its group and priority. Products sharing a group are
     * treated as alternatives of one another by buy.
     */
    public void addRequestSubsProductInfo(String productId, int group, int priority) {
        SubscriptionInfo info = new SubscriptionInfo();
        info.group = group;
        info.priority = priority;
        mProductSubsMap.put(productId, info);
    }

    /**
     * Starts the Play purchase flow for a product whose details are cached. The account and
     * profile id arguments are attached only when non-empty. The final result arrives later in
     * onPurchasesUpdated.
     */
    public void buy(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        mPurchaseStatus = PurchaseStatus.None;

        ProductDetails productDetails = getProductDetails(productId);
        // Fails at once without connecting when details were never downloaded or the id is blank.
        if (productDetails == null) {
            mPurchaseStatus = PurchaseStatus.Failed;
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
        paramsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

        startConnectionIfNeeded()
                .andThen(Completable.create(emitter -> {
                    SxcActivity activity = SxcActivity.getActivity();
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList);
                    if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
                        builder.setObfuscatedAccountId(obfuscatedAccountId);
                    }
                    if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
                        builder.setObfuscatedProfileId(obfuscatedProfileId);
                    }
                    // For a subscription, the first owned subscription with a different id in the
                    // same group is replaced. Example: owning priority 1 and buying priority 2 in
                    // group 5 gives IMMEDIATE_WITH_TIME_PRORATION, while buying priority 0 instead
                    // gives DEFERRED.
                    SubscriptionInfo info = mProductSubsMap.get(productId);
                    if (info != null) {
                        for (Map.Entry<String, Purchase> entry : mPurchasedSubs.entrySet()) {
                            String purchasedProductId = entry.getKey();
                            SubscriptionInfo purchasedInfo = mProductSubsMap.get(purchasedProductId);
                            if (!purchasedProductId.equals(productId) && info.group == purchasedInfo.group) {
                                @BillingFlowParams.ProrationMode int replaceMode = (info.priority > purchasedInfo.priority)
                                        ? BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION
                                        : BillingFlowParams.ProrationMode.DEFERRED;
                                builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(entry.getValue().getPurchaseToken())
                                        .setReplaceProrationMode(replaceMode)
                                        .build());
                                // Only one old purchase can be replaced per flow, so the search
                                // stops at the first match in mPurchasedSubs insertion order.
                                break;
                            }
                        }
                    }
                    BillingFlowParams params = builder.build();
                    // OK here only means the flow was launched; Success or Canceled is set by
                    // onPurchasesUpdated.
                    int responseCode = mBillingClient.launchBillingFlow(activity, params).getResponseCode();
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        mPurchaseStatus = PurchaseStatus.Failed;
                        mLastErrorCode = responseCode;
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mPurchaseStatus = PurchaseStatus.Failed;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Resets the code to OK, which is what isError compares against.
     */
    public void clearError() { mLastErrorCode = BillingClient.BillingResponseCode.OK; }

    /**
     * Drops all registrations and cached details; ids must be added and requested again before buy
     * or the price getters work.
     */
    public void clearRequestProductInfo() {
        DebugUtil.Log.d(TAG, "clearRequestProductInfo.");
        mProductInAppList.clear();
        mProductSubsMap.clear();
        synchronized (mProductDetailsMap) {
            mProductDetailsMap.clear();
        }
    }

    /**
     * Marks a transaction from mPurchases as handled and reports the result through
     * mConsumeStatus. The transaction must be in mPurchases, otherwise the status becomes Failed
     * immediately.
     */
    public void consumePurchase(String transactionId) {
        mConsumeStatus = Status.None;
        Purchase purchase;
        String purchaseToken;
        String productId;
        synchronized (mPurchases) {
            purchase = mPurchases.get(transactionId);
            if (purchase == null) {
                mConsumeStatus = Status.Failed;
                return;
            }
            purchaseToken = purchase.getPurchaseToken();
            productId = purchase.getProducts().get(0);
        }
        if (purchaseToken == null) {
            mConsumeStatus = Status.Failed;
            return;
        }

        // Subscriptions are never consumed on Play: the purchase is only moved locally from
        // mPurchases to mPurchasedSubs, and success is reported without any billing call.
        if (mProductSubsMap.containsKey(productId)) {//Subs
            synchronized (mPurchases) {
                mPurchases.remove(transactionId);
            }
            synchronized (mPurchasedSubs) {
                mPurchasedSubs.put(productId, purchase);
            }
            mConsumeStatus = Status.Success;
            return;
        }

        startConnectionIfNeeded()
                .andThen(Completable.create(emitter -> {
                    // The transaction is removed only on OK, so after a failed consume it stays
                    // listed and can be retried.
                    ConsumeResponseListener listener = (billingResult, outToken) -> {
                        Status status;
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            mLastErrorCode = responseCode;
                            status = Status.Failed;
                        } else {
                            synchronized (mPurchases) {
                                mPurchases.remove(transactionId);
                            }
                            status = Status.Success;
                        }
                        mConsumeStatus = status;
                    };
                    ConsumeParams params = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
                    mBillingClient.consumeAsync(params, listener);
                })
                .subscribeOn(AndroidSchedulers.mainThread())).subscribe(new CompletableObserver() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        mConsumeStatus = Status.Failed;
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Ordinal of Status: 0 while running, 1 after success, 2 after failure.
     */
    public int getConsumeStatus() {return mConsumeStatus.ordinal();}

    /**
     * Returns the product description from the cached details, or null when they are missing.
     */
    public String getContent(String productId) {
        if (productId == null || productId.isEmpty())
            return null;
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null)
            return productDetails.getDescription();
        return null;
    }

    public int getErrorCode() { return mLastErrorCode; }

    /**
     * Stays 0 until setupBillingClient reports, and returns to 0 each time the refresh on start or
     * resume begins.
     */
    public int getInitializeStatus() { return mInitializeStatus.ordinal(); }

    /**
     * Reads the account id stored with the purchase; null when the transaction is unknown or the
     * purchase has no identifiers.
     */
    public String getObfuscatedAccountId(String transactionId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null)
                    return accountIdentifiers.getObfuscatedAccountId();
            }
            return null;
        }
    }

    public String getObfuscatedProfileId(String transactionId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null)
                    return accountIdentifiers.getObfuscatedProfileId();
            }
            return null;
        }
    }

    /**
     * A subscription price is taken from its first offer's first pricing phase; other products use
     * the one-time offer. Both lookups rely on details having been downloaded for the id.
     */
    public String getPrice(String productId) {
        if (productId == null || productId.isEmpty())
            return null;
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            if (mProductSubsMap.containsKey(productId)) {
                return productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
                        .getPricingPhaseList().get(0).getFormattedPrice();
            } else {
                return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        return null;
    }

    /**
     * Converts micro-units to a decimal amount; for example 1990000 micros gives 1.99. Blank or
     * unknown ids give 0.
     */
    public double getPriceAmount(String productId) {
        if (productId == null || productId.isEmpty())
            return 0.;
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            long priceAmountMicros = 0;

            if (mProductSubsMap.containsKey(productId)) {
                priceAmountMicros = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
                        .getPricingPhaseList().get(0).getPriceAmountMicros();
            } else {
                priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            }
            return priceAmountMicros / 1000000.0;
        }
        return 0.;
    }

    public String getPriceCurrencyCode(String productId) {
        if (productId == null || productId.isEmpty())
            return null;
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null) {
            if (mProductSubsMap.containsKey(productId)) {
                return productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
                        .getPricingPhaseList().get(0).getPriceCurrencyCode();
            } else {
                return productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
        }
        return null;
    }

    /**
     * Returns the first product id of the purchase, or null when the transaction is unknown.
     */
    public String getProductId(String transactionId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null)
                return purchase.getProducts().get(0);
            return null;
        }
    }

    public String getProductType(String productId) {
        if (productId == null || productId.isEmpty())
            return null;
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null)
            return productDetails.getProductType();
        return null;
    }

    public int getPurchaseStatus() { return mPurchaseStatus.ordinal(); }
    /**
     * Returns the purchase's original JSON, or null when the transaction is unknown.
     */
    public String getReceipt(String transactionId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                return purchase.getOriginalJson();
            }
            return null;
        }
    }
    public int getRequestProductInfoStatus() {return mDownloadStatus.ordinal();}
    /**
     * Unlike the other transaction getters, an unknown transaction returns an empty string rather
     * than null.
     */
    public String getSignature(String transactionId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                return purchase.getSignature();
            }
            return "";
        }
    }

    public String getTitle(String productId) {
        if (productId == null || productId.isEmpty())
            return null;
        ProductDetails productDetails = getProductDetails(productId);
        if (productDetails != null)
            return productDetails.getTitle();
        return null;
    }

    /**
     * Indexes a snapshot of mPurchases in insertion order; callers iterate from 0 to
     * getTransactionNum() minus one, and an index at or past the size returns null.
     */
    public String getTransactionId(int index) {
        synchronized (mPurchases) {
            List<Purchase> purchaseList = new ArrayList<>(mPurchases.values());
            if (index < purchaseList.size()) {
                Purchase purchase = purchaseList.get(index);
                return getTransactionId(purchase);
            }
            return null;
        }
    }

    public int getTransactionNum() {
        synchronized (mPurchases) {
            return mPurchases.size();
        }
    }

    /**
     * True while any purchase is known to be pending; such purchases move to mPurchases once
     * onPurchasesUpdated reports them as purchased.
     */
    public boolean hasPendingPurchase() {
        synchronized (mPendingPurchases) {
            return (mPendingPurchases.size() > 0);
        }
    }

    public void initialize() {
        setupBillingClient();
    }

    public boolean isError() {
        return mLastErrorCode != BillingClient.BillingResponseCode.OK;
    }

    /**
     * True when the purchase has no order id, which is also the case where getTransactionId fell
     * back to the purchase token. An unknown transaction gives false.
     */
    public Boolean isPromotionCode(String transactionId) {
        synchronized (mPurchases) {
            Purchase purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                String orderId = purchase.getOrderId();
                return (orderId == null || orderId.isEmpty());
            }
            return false;
        }
    }

    /**
     * Receives every result of the purchase flow. OK sets Success even when the list is empty,
     * user cancellation sets Canceled without touching the error code, and any other code sets
     * Failed and records it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            mPurchaseStatus = PurchaseStatus.Success;
            if (purchases != null && !purchases.isEmpty()) {
                handleUpdatePurchase(purchases);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            mPurchaseStatus = PurchaseStatus.Canceled;
        } else {
            mPurchaseStatus = PurchaseStatus.Failed;
            mLastErrorCode = responseCode;
        }
    }

    public void requestInAppProductInfo() {
        requestProductInfo(BillingClient.ProductType.INAPP);
    }

    public void requestSubsProductInfo() {
        requestProductInfo(BillingClient.ProductType.SUBS);
    }

    /**
     * After the first initialize call, each start refreshes owned purchases so changes made
     * outside the app are picked up.
     */
    @Override
    public void onStart() {
        if (mInitializeStatus != Status.None) {
            setupBillingClient();
        }
    }

    /**
     * Also refreshes on resume, so a cold start that runs both onStart and onResume issues two
     * refreshes.
     */
    @Override
    public void onResume() {
        if (mInitializeStatus != Status.None) {
            setupBillingClient();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Ends the billing connection; the next operation builds a new client through
     * startConnectionIfNeeded.
     */
    @Override
    public void onDestroy() {
        PurchaseManager.destroyInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Returns false for every request, so no activity result is treated as handled here.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
