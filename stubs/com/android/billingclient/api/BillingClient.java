/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), which no
 * registry serves here. It is not the vendor's code: a small local client written from the calls in
 * BillingHelper. It connects at once, answers a product query with one SkuDetails for each product
 * asked (there is no store, so no price), and answers UNPAID: launching the purchase flow buys
 * nothing, the PurchasesUpdatedListener hears USER_CANCELED. Consume and acknowledge complete with OK.
 *
 * Test hooks (for tests only; nothing in src/main calls them). Each arms the NEXT launchBillingFlow
 * only, then is used up:
 *   BillingClient.testHookBuyOnNextFlow()   - the flow completes a purchase: the listener hears OK
 *                                             with one new Purchase (fresh token, state PURCHASED).
 *   BillingClient.testHookOwnedOnNextFlow() - the flow answers ITEM_ALREADY_OWNED (no purchase list).
 *   BillingClient.testHookReset()           - disarms both.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;

    private static final int HOOK_NONE = 0, HOOK_BUY = 1, HOOK_OWNED = 2;
    private static int nextFlowHook = HOOK_NONE;

    /** Test hook: the next launchBillingFlow completes a purchase. */
    public static void testHookBuyOnNextFlow() {
        nextFlowHook = HOOK_BUY;
    }

    /** Test hook: the next launchBillingFlow answers ITEM_ALREADY_OWNED. */
    public static void testHookOwnedOnNextFlow() {
        nextFlowHook = HOOK_OWNED;
    }

    /** Test hook: disarms the hooks above. */
    public static void testHookReset() {
        nextFlowHook = HOOK_NONE;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(new BillingResult(OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.getSkuDetails();
        if (skuDetails == null) {
            return new BillingResult(DEVELOPER_ERROR);
        }
        int hook = nextFlowHook;
        nextFlowHook = HOOK_NONE;
        if (hook == HOOK_BUY) {
            Purchase purchase = new Purchase(UUID.randomUUID().toString(),
                    Purchase.PurchaseState.PURCHASED);
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(OK),
                    Collections.singletonList(purchase));
        } else if (hook == HOOK_OWNED) {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(ITEM_ALREADY_OWNED), null);
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null);
        }
        return new BillingResult(OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(new BillingResult(OK), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(OK));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases never occur here; the call is accepted for the real API's sake. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
