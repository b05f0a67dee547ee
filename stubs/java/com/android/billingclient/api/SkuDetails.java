package com.android.billingclient.api;

/** Stand-in for the billing library's product details (see BillingClient). */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String description;

    /**
     * Takes each field directly, where the billing library parses them from product JSON.
     */
    public SkuDetails(String sku, String price, long priceAmountMicros, String description) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getDescription() {
        return description;
    }
}
