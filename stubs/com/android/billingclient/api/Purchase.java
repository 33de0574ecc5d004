// Stand-in for the store's client library: one purchase, as it stood when the store answered.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final int purchaseState;
    private final String purchaseToken;
    private final String productId;
    private final boolean acknowledged;

    Purchase(JSONObject json) {
        originalJson = json.toString();
        purchaseState = json.optInt("purchaseState");
        purchaseToken = json.optString("purchaseToken");
        productId = json.optString("productId");
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /** Purchased for state 0 in the JSON, else pending. */
    public int getPurchaseState() {
        // The library instead reads only JSON state 4 as pending and anything else as purchased.
        return purchaseState == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
