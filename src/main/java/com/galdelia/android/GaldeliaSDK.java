/*
 * Public static entry points of the SDK: build a string map of subscription purchase parameters,
 * and start a deep-link observer. The first builder passes a Play Billing purchase object to
 * PlayBillingPurchase. The second puts each field into a HashMap under a snake_case key and leaves
 * out null strings. The observer is created, registered and given the context's launch intent, in
 * that order, before it is returned for a later unregister().
 */
package com.galdelia.android;

import android.content.Context;

import com.galdelia.android.deeplink.OpenDeeplinkObserver;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class GaldeliaSDK {
    /**
     * With only a private constructor, no instance can be made, so callers use the static methods.
     */
    private GaldeliaSDK() {
    }

    /**
     * Subscription params of a Play Billing {@code Purchase}, or null for anything that is not a
     * Purchase, or a purchase with no product.
     */
    public static Map<String, String> buildSubscriptionParams(Object purchase,
            double price,
            String currencyCode) {
        // Per the tests, a String, null, or a Purchase whose JSON has no product IDs all come back
        // as null, not as an empty map.
        return PlayBillingPurchase.buildSubscriptionParams(purchase, price, currencyCode);
    }

    /** One entry for each argument that is not null, numbers as plain decimal strings. */
    public static Map<String, String> buildSubscriptionParams(String productId,
            String purchaseToken,
            double price,
            String currencyCode,
            long purchaseTime,
            String originalJson,
            String signature) {
        Map<String, String> params = new HashMap<>();
        putIfNotNull(params, "product_id", productId);
        putIfNotNull(params, "purchase_token", purchaseToken);
        // valueOf goes through Double.toString, so 4.99 stays "4.99". toPlainString drops exponent
        // notation, so 1.0E10 becomes "10000000000". A NaN or infinite price throws
        // NumberFormatException.
        params.put("price", BigDecimal.valueOf(price).toPlainString());
        putIfNotNull(params, "currency_code", currencyCode);
        // Price and purchase_time are primitives, so these two keys are present even when the
        // value is zero.
        params.put("purchase_time", Long.toString(purchaseTime));
        putIfNotNull(params, "original_json", originalJson);
        putIfNotNull(params, "signature", signature);
        return params;
    }

    /**
     * Starts forwarding ACTION_VIEW deep links to the listener, the launch intent of the given
     * context included when it is an Activity. Call unregister() on the result to stop.
     */
    public static OpenDeeplinkObserver startDeeplinkObserver(Context context,
            OpenDeeplinkObserver.Listener listener) {
        OpenDeeplinkObserver observer = new OpenDeeplinkObserver(context, listener);
        observer.register();
        // This runs after register(), so an Activity created before the observer existed still has
        // its ACTION_VIEW link delivered, as the created-activity test expects.
        observer.captureLaunchIntent(context);
        return observer;
    }

    /**
     * Keys with a null value are left out, so the map never holds null values.
     */
    private static void putIfNotNull(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
