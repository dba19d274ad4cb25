/*
 * Stand-in for Google Play Billing's SkuDetails (not the vendor's code). With no store there is no
 * price: getPrice() is empty.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
