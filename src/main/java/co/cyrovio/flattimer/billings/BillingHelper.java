package co.cyrovio.flattimer.billings;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;

import co.cyrovio.flattimer.prefs.Logger;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    private c_2 billingClient;
    boolean ready = false;
    List<String> skuIds;
    SkuDetails donationDetails;
    BillingListener listener;

    private j purchasesUpdatedListener =
            (billingResult, list) -> onPurchasesUpdated(billingResult, list);
    i consumeListener =
            new i() {
                @Override
                public void a(g result, String str) {
                    result.a();
                }
            };

    private b_2 acknowledgeListener = new b_2() {
        @Override
        public void a(g billingResult) {
            Logger.log("onAcknowledgePurchaseResponse");
            billingResult.a();
        }
    };
    Context context;

    public BillingHelper(Context context) {
        this.context = context;
    }

    private void handlePurchase(Purchase purchase) {
        /* purchase processing logic */
        Logger.log("handlePurchase");
        h consumeParams =
                h.b()
                        .b(purchase.c())
                        .a();
        billingClient.b(consumeParams, consumeListener);

        a_2 acknowledgeParams =
                a_2.b()
                        .b(purchase.c())
                        .a();
        billingClient.a(acknowledgeParams, acknowledgeListener);

        if (purchase.e()) {
            Logger.log("결제됨");
        }

        if (purchase.b() == 1) {
            Logger.log("PURCHASED");
            listener.onPurchaseCompleted(BillingHelper.this);
            if (purchase.e()) {
                Logger.log("결제됨");
            } else {
                if (purchase.e()) ;
            }
        }
    }

    private void onPurchasesUpdated(g billingResult, List list) {
        Logger.log("onPurchasesUpdated");
        if (billingResult.a() == 0
                && list != null) {
            for (Object purchase :
                    list) {
                handlePurchase((Purchase) purchase);
            }
        } else if (billingResult.a() == 1) {
            // 결제 취소
        } else {
            Logger.log("onPurchasesUpdated else");
            //이미 구매한 제품임으로 복원가능하도록 안내화면
            if (billingResult.a() == 7) {
                Logger.log("onPurchasesUpdated ITEM_ALREADY_OWNED");
                listener.onPurchaseRepeated(BillingHelper.this);
            }
        }
    }

    private void startConnection() {
        billingClient = c_2.d(context)
                .c(purchasesUpdatedListener)
                .b()
                .a();

        billingClient.f(
                new e_2() {
                    @Override
                    public void a(g billingResult) {
                        if (billingResult.a() == 0) {
                            //StartInAppBillingSetup
                            com.android.billingclient.api.k.a_2 skuParams = com.android.billingclient.api.k.c();
                            initSkus();
                            skuParams.b(skuIds).c("inapp");
                            billingClient.e
                                    (skuParams.a(),
                                            new l() {
                                                @Override
                                                public void a(g billingResult, List<SkuDetails> list) {
                                                    String sku, price;
                                                    if (billingResult.a() == 0) {
                                                        if (list != null) {
                                                            for (Object aList : list) {
                                                                Object skuDetails = aList;
                                                                sku = ((SkuDetails) skuDetails)
                                                                        .c();
                                                                price = ((SkuDetails) skuDetails)
                                                                        .b();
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
                            ready = false;
                            Logger.log("onBillingSetup failed");
                        }
                    }

                    @Override
                    public void b() {
                    }
                });
    }

    public void launchBillingFlow() {
        if (ready) {
            f_2 flowParams =
                    f_2.e()
                            .b(donationDetails) //가격정보 담아야함
                            .a();
            g responseCode =
                    billingClient.c((Activity) context, flowParams);
            Logger.log("doBillingFlow");
            Logger.log(String.valueOf(responseCode.a()));
        } else {
            Logger.log("BillingServiceFailed");
        }
    }

    public void connect() {
        startConnection();
    }

    public BillingHelper setListener(BillingListener billingListener) {
        this.listener = billingListener;
        return this;
    }

    public void initSkus() {
        skuIds = new ArrayList<>();
        skuIds.add("donation_flattimer");
    }
}
