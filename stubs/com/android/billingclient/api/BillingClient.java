// Stand-in for the store's client library, not the real billing service: a plain store for running and testing the
// app here. Its caller fills the catalogue; the user owns nothing until a test's own call completes a buy flow.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    /** The store's products by id, each one JSON object as in stubs/catalogue.json. */
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** The user's purchases, oldest first. */
    private static final List<Map<String, Object>> owned = new ArrayList<>();
    private static final Set<BillingClient> connected = Collections.synchronizedSet(new HashSet<>());
    private static BillingClient flowClient;
    private static JSONObject openFlow;
    private static int nextCode;
    private static int detailsAnswered;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** The response codes that the app names. */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /**
     * The context is ignored in this stub. The library's client uses it to bind to the store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;

        /** Allows pending purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        /**
         * Builds even without a listener here; the library's build throws when none is set.
         */
        public BillingClient build() {
            return new BillingClient(purchasesUpdatedListener);
        }
    }

    /** Replaces the catalogue with these products. */
    public static synchronized void setCatalogue(JSONArray products) {
        catalogue.clear();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            catalogue.put(product.optString("productId"), product);
        }
    }

    /** The next call to the store answers this code. */
    public static synchronized void answerNextWith(int code) {
        nextCode = code;
    }

    /** Forgets purchases, connections, the open flow and a code set to answer. */
    public static synchronized void reset() {
        owned.clear();
        connected.clear();
        flowClient = null;
        openFlow = null;
        nextCode = 0;
        detailsAnswered = 0;
    }

    /** What the open buy flow is for, or null when none is open. */
    public static JSONObject openFlow() {
        return openFlow;
    }

    /** How many clients are connected now. */
    public static int connections() {
        return connected.size();
    }

    /** How many details queries have been answered since the last reset. */
    public static int detailsAnswered() {
        return detailsAnswered;
    }

    /** The user buys what the open flow offers: the purchase, not yet acknowledged, is owned from now on. */
    public static void completePurchase() {
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("orderId", UUID.randomUUID().toString());
        purchase.put("productId", openFlow.optString("productId"));
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        purchase.put("acknowledged", false);
        owned.add(purchase);
        closeFlow(0, Collections.singletonList(new Purchase(new JSONObject(purchase))));
    }

    /** The user cancels the open flow. */
    public static void cancelPurchase() {
        closeFlow(1, null);
    }

    private static void closeFlow(int code, List<Purchase> purchases) {
        PurchasesUpdatedListener listener = flowClient.purchasesUpdatedListener;
        flowClient = null;
        openFlow = null;
        post(() -> listener.onPurchasesUpdated(result(code), purchases));
    }

    public void startConnection(BillingClientStateListener listener) {
        int code = takeCode();
        post(() -> {
            if (code == 0) connected.add(this);
            listener.onBillingSetupFinished(result(code));
        });
    }

    public void endConnection() {
        connected.remove(this);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        int code = code();
        List<Purchase> purchases = new ArrayList<>();
        for (Map<String, Object> purchase : owned) {
            if (code == 0 && find((String) purchase.get("productId"), params.productType) != null) {
                purchases.add(new Purchase(new JSONObject(purchase)));
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(code), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        int code = code();
        List<SkuDetails> details = new ArrayList<>();
        for (String id : params.skus) {
            JSONObject product = find(id, params.type);
            if (code == 0 && product != null) details.add(new SkuDetails(product));
        }
        post(() -> {
            listener.onSkuDetailsResponse(result(code), details);
            detailsAnswered++;
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        int code = code();
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.products) {
            JSONObject product = find(asked.id, asked.type);
            if (code == 0 && product != null) details.add(new ProductDetails(product));
        }
        post(() -> {
            listener.onProductDetailsResponse(result(code), details);
            detailsAnswered++;
        });
    }

    /** Opens a buy flow, which stays open until a test completes or cancels it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = code();
        if (code == 0) {
            Map<String, Object> flow = new HashMap<>();
            if (params.skuDetails != null) {
                flow.put("productId", params.skuDetails.getSku());
            } else {
                BillingFlowParams.ProductDetailsParams product = params.productDetailsParamsList.get(0);
                flow.put("productId", product.productDetails.getProductId());
                flow.put("offerToken", product.offerToken);
            }
            BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
            if (update != null) {
                flow.put("oldPurchaseToken", update.oldPurchaseToken);
                flow.put("prorationMode", update.prorationMode);
                flow.put("replacementMode", update.replacementMode);
            }
            flow.values().removeIf(value -> value == null);
            flowClient = this;
            openFlow = new JSONObject(flow);
        }
        return result(code);
    }

    /** Acknowledges an owned purchase; a token that the user doesn't own answers 8. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = code();
        Map<String, Object> purchase = null;
        for (Map<String, Object> p : owned) {
            if (p.get("purchaseToken").equals(params.purchaseToken)) purchase = p;
        }
        if (code == 0 && purchase == null) code = 8;
        if (code == 0) purchase.put("acknowledged", true);
        final int answer = code;
        post(() -> listener.onAcknowledgePurchaseResponse(result(answer)));
    }

    private static synchronized JSONObject find(String id, String type) {
        JSONObject product = catalogue.get(id);
        return product != null && product.optString("type").equals(type) ? product : null;
    }

    /** A client that isn't connected answers -1. */
    private int code() {
        return connected.contains(this) ? takeCode() : -1;
    }

    private static synchronized int takeCode() {
        int code = nextCode;
        nextCode = 0;
        return code;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == 0 ? "OK" : "response code " + code);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
