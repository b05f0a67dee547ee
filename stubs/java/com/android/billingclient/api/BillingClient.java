package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's billing library, which no registry here serves; the store itself is not
 * rebuilt. Listeners are called on the main thread after the call has returned. The store holds no
 * purchase and lists no product, and a purchase flow ends unpaid with USER_CANCELED, unless a
 * test's own call says otherwise (addProduct, addPurchase, setNextFlowResponse).
 */
public class BillingClient {

    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int nextFlowResponse = BillingResponse.USER_CANCELED;

    /** For tests: the store lists this product. */
    public static void addProduct(SkuDetails product) {
        products.add(product);
    }

    /** For tests: the store holds this purchase. */
    public static void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests: how the next purchase flow ends; with OK the flow's product is bought. */
    public static void setNextFlowResponse(int responseCode) {
        nextFlowResponse = responseCode;
    }

    /** For tests: the store as it starts, empty. */
    public static void resetStore() {
        products.clear();
        purchases.clear();
        nextFlowResponse = BillingResponse.USER_CANCELED;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<Purchase> history = new ArrayList<>(purchases);
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(BillingResponse.OK, history));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : products) {
            if (params.getSkusList().contains(product.getSku())) found.add(product);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode = nextFlowResponse;
        nextFlowResponse = BillingResponse.USER_CANCELED;
        List<Purchase> bought = new ArrayList<>();
        if (responseCode == BillingResponse.OK) {
            bought.add(new Purchase(params.getSkuDetails().getSku(), "order-" + (purchases.size() + 1)));
            purchases.addAll(bought);
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(responseCode, bought));
        return BillingResponse.OK;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
