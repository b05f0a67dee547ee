package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's purchase history listener (see BillingClient). */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
