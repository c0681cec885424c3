// Stand-in for IabHelper of the app store's in-app billing helper (Google Play In-app Billing sample
// util). There is no app store here: the store offers no product and every purchase ends unpaid
// with "billing unavailable"; nothing is ever bought or granted.
package com.obtalin.billingUtil;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface QueryProductsListener {
        void onProductsQueried(IabResult result, List<RechargeProduct> products);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, RechargeProduct product);
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
    }

    public void queryProducts(QueryProductsListener listener) {
        listener.onProductsQueried(unavailable(), new ArrayList<RechargeProduct>());
    }

    public void launchPurchaseFlow(Activity activity, RechargeProduct product, PurchaseFinishedListener listener) {
        listener.onPurchaseFinished(unavailable(), product);
    }
}
