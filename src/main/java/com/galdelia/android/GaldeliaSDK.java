package com.galdelia.android;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class GaldeliaSDK {
    private GaldeliaSDK() {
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
        params.put("price", BigDecimal.valueOf(price).toPlainString());
        putIfNotNull(params, "currency_code", currencyCode);
        params.put("purchase_time", Long.toString(purchaseTime));
        putIfNotNull(params, "original_json", originalJson);
        putIfNotNull(params, "signature", signature);
        return params;
    }

    private static void putIfNotNull(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
