/*
 * Turns a Play Billing Purchase, received as a plain Object, into subscription parameters built by
 * GaldeliaSDK.
 */
package com.galdelia.android;

import com.android.billingclient.api.Purchase;

import java.util.Map;

final class PlayBillingPurchase {
    private PlayBillingPurchase() {
    }

    static Map<String, String> buildSubscriptionParams(Object purchaseObject,
            double price,
            String currencyCode) {
        // Anything that is not a Purchase, including null, yields null instead of throwing.
        if (!(purchaseObject instanceof Purchase)) {
            return null;
        }

        Purchase purchase = (Purchase) purchaseObject;
        if (purchase.getProducts().isEmpty()) {
            return null;
        }

        // Only the first product ID is passed on, and any further products in the purchase are
        // ignored.
        return GaldeliaSDK.buildSubscriptionParams(purchase.getProducts().get(0),
                purchase.getPurchaseToken(),
                price,
                currencyCode,
                purchase.getPurchaseTime(),
                purchase.getOriginalJson(),
                purchase.getSignature());
    }
}
