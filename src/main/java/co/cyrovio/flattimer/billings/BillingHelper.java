/*
 * Sells a single in-app product, the SKU "donation_flattimer", through the Play Billing client.
 * connect() builds the client and opens the connection; once setup reports OK it queries the
 * product's details, keeps the matching SkuDetails and sets ready. launchBillingFlow() opens the
 * purchase screen only while ready is set. Purchase results come back through
 * purchasesUpdatedListener into onPurchasesUpdated, which hands each purchase to handlePurchase
 * and reports completed or already-owned purchases to the BillingListener, so setListener must be
 * called before a purchase can finish. The Context must be an Activity, because it is cast to one
 * when the flow is launched.
 */
package co.cyrovio.flattimer.billings;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import co.cyrovio.flattimer.prefs.Logger;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    /**
     * Created in startConnection, so it stays null until connect() has run; handlePurchase and
     * launchBillingFlow both call it.
     */
    private BillingClient billingClient;
    /**
     * Set true from the SKU details callback after a successful query and false when setup fails;
     * launchBillingFlow checks it.
     */
    boolean ready = false;
    List<String> skuIds;
    /**
     * Details of the donation product found in the query result; handed to the billing flow as the
     * item to buy.
     */
    SkuDetails donationDetails;
    BillingListener listener;

    private PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, list) -> onPurchasesUpdated(billingResult, list);
    ConsumeResponseListener consumeListener =
            new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String str) {
                    result.getResponseCode();
                }
            };

    /**
     * Called when acknowledgePurchase finishes; it logs the callback.
     */
    private AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Logger.log("onAcknowledgePurchaseResponse");
            billingResult.getResponseCode();
        }
    };
    Context context;

    public BillingHelper(Context context) {
        this.context = context;
    }

    /**
     * Runs for each purchase delivered to onPurchasesUpdated. It sends the purchase token to both
     * consumeAsync and acknowledgePurchase, which finish asynchronously through the two listeners
     * above. If the purchase is in the purchased state, it then tells the BillingListener through
     * onPurchaseCompleted.
     */
    private void handlePurchase(Purchase purchase) {
        /* purchase processing logic */
        Logger.log("handlePurchase");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, consumeListener);

        AcknowledgePurchaseParams acknowledgeParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);

        if (purchase.isAcknowledged()) {
            Logger.log("결제됨");
        }

        // State 1 is Purchase.PurchaseState.PURCHASED, so a pending purchase does not reach the
        // listener here.
        if (purchase.getPurchaseState() == 1) {
            Logger.log("PURCHASED");
            listener.onPurchaseCompleted(BillingHelper.this);
            if (purchase.isAcknowledged()) {
                Logger.log("결제됨");
            } else {
                if (purchase.isAcknowledged()) ;
            }
        }
    }

    /**
     * Branches on the billing response code. 0 (OK) with a non-null list handles every purchase in
     * it, and 1 (the user cancelled) does nothing. 7 (item already owned) calls
     * onPurchaseRepeated, and any other code is only logged.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List list) {
        Logger.log("onPurchasesUpdated");
        if (billingResult.getResponseCode() == 0
                && list != null) {
            for (Object purchase :
                    list) {
                handlePurchase((Purchase) purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // 결제 취소
        } else {
            Logger.log("onPurchasesUpdated else");
            //이미 구매한 제품임으로 복원가능하도록 안내화면
            if (billingResult.getResponseCode() == 7) {
                Logger.log("onPurchasesUpdated ITEM_ALREADY_OWNED");
                listener.onPurchaseRepeated(BillingHelper.this);
            }
        }
    }

    /**
     * Builds a new BillingClient on each call, registering the purchase listener and enabling
     * pending purchases, then starts the asynchronous connection. The SKU query runs from the
     * setup callback, so ready stays false until that query answers.
     */
    private void startConnection() {
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == 0) {
                            //StartInAppBillingSetup
                            com.android.billingclient.api.SkuDetailsParams.Builder skuParams = com.android.billingclient.api.SkuDetailsParams.newBuilder();
                            // Rebuilds skuIds so the query asks for the donation SKU even if setup
                            // runs more than once.
                            initSkus();
                            // "inapp" is the one-time product type, the value of
                            // BillingClient.SkuType.INAPP.
                            skuParams.setSkusList(skuIds).setType("inapp");
                            billingClient.querySkuDetailsAsync
                                    (skuParams.build(),
                                            new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                                    String sku, price;
                                                    // Only an OK response with a non-null list updates
                                                    // donationDetails and ready; otherwise ready keeps
                                                    // its earlier value.
                                                    if (billingResult.getResponseCode() == 0) {
                                                        if (list != null) {
                                                            for (Object aList : list) {
                                                                Object skuDetails = aList;
                                                                sku = ((SkuDetails) skuDetails)
                                                                        .getSku();
                                                                price = ((SkuDetails) skuDetails)
                                                                        .getPrice();
                                                                // Keeps the details whose SKU matches the one
                                                                // requested in initSkus.
                                                                if ("donation_flattimer"
                                                                        .equals(sku)) {
                                                                    donationDetails = (SkuDetails) skuDetails;
                                                                }
                                                            }
                                                            ready = true;
                                                        }
                                                    }
                                                }
                                            });
                        } else {
                            // After a failed setup, launchBillingFlow does nothing until a later
                            // connect() succeeds.
                            ready = false;
                            Logger.log("onBillingSetup failed");
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
    }

    public void launchBillingFlow() {
        // Without ready the flow is not started and only a log line is written.
        if (ready) {
            BillingFlowParams flowParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(donationDetails) //가격정보 담아야함
                            .build();
            // This result holds the response code for opening the purchase screen. The purchase
            // itself arrives later in onPurchasesUpdated.
            BillingResult responseCode =
                    billingClient.launchBillingFlow((Activity) context, flowParams);
            Logger.log("doBillingFlow");
            Logger.log(String.valueOf(responseCode.getResponseCode()));
        } else {
            Logger.log("BillingServiceFailed");
        }
    }

    public void connect() {
        startConnection();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public BillingHelper setListener(BillingListener billingListener) {
        this.listener = billingListener;
        return this;
    }

    /**
     * The query list holds the single donation SKU.
     */
    public void initSkus() {
        skuIds = new ArrayList<>();
        skuIds.add("donation_flattimer");
    }
}
