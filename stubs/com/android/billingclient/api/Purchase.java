/*
 * Stand-in for Google Play Billing's Purchase (not the vendor's code). Only the billing stand-in's
 * test hook creates one (see BillingClient).
 */
package com.android.billingclient.api;

public class Purchase {
    private final String purchaseToken;
    private final int purchaseState;

    Purchase(String purchaseToken, int purchaseState) {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** One of {@link PurchaseState}. */
    public int getPurchaseState() {
        return purchaseState;
    }

    /** A purchase is handed out before the app acknowledges it. */
    public boolean isAcknowledged() {
        return false;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
