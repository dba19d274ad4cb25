/* Stand-in for Google Play Billing's PurchasesUpdatedListener (not the vendor's code). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** The list is null when the result is not OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
