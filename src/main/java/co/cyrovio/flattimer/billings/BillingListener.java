/*
 * Callbacks from BillingHelper for a newly completed purchase and for an item that is already
 * owned.
 */
package co.cyrovio.flattimer.billings;

public interface BillingListener {
    public void onPurchaseCompleted(BillingHelper billingHelper);
    public void onPurchaseRepeated(BillingHelper billingHelper);
}
