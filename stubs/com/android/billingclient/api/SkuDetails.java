// Stand-in for the store's client library: one product's details on the older API, read off its catalogue entry.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String a() {
        return json.toString();
    }

    public String b() {
        return json.optString("productId");
    }

    public String c() {
        return json.optString("type");
    }
}
