package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's purchase (see BillingClient). */
public class Purchase {
    private final String sku;
    private final String orderId;

    /**
     * Takes the SKU and order ID directly, where the billing library parses them from purchase
     * JSON.
     */
    public Purchase(String sku, String orderId) {
        this.sku = sku;
        this.orderId = orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase. sku: " + sku + ", orderId: " + orderId;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
