/*
 * Caches Play Billing product details and drives purchases requested by the web page.
 * queryProducts sends up to two batched detail queries, one for in-app products and one for
 * subscriptions, through billingManager.runWhenConnected. It stores the merged list only when
 * every query in that round succeeds. getProductDetailsJson serialises that cache for the page.
 * startPurchase checks its arguments against the cache and re-queries the single product;
 * launchPurchase then starts the billing flow and reports the outcome to a named JavaScript
 * callback. Results produced inside billing listeners reach the page through a main-looper
 * handler, while startPurchase's own validation errors are sent directly.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductManager {
    private static final String TAG = "ProductManager";
    private final BillingManager billingManager;
    private final BillingClient billingClient;
    /**
     * Main-looper handler that launchPurchase posts its reports through before they run
     * JavaScript.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until a query round fully succeeds; each successful round replaces it whole, and
     * startPurchase and getProductDetailsJson read it.
     */
    private List<ProductDetails> productDetails;

    public ProductManager(BillingManager billingManager, BillingClient billingClient) {
        this.billingManager = billingManager;
        this.billingClient = billingClient;
    }

    private static void reportDetailsError(Activity context, String callbackId, BillingResult billingResult) {
        CallbackUtils.sendErrorCallback(context, callbackId, "Error get product details: " + billingResult.getDebugMessage());
    }

    private static void reportProductNotFound(Activity context, String callbackId, String productId) {
        CallbackUtils.sendErrorCallback(context, callbackId, "Could not find details for product " + productId);
    }

    private static void reportMissingOffer(Activity context, String callbackId) {
        CallbackUtils.sendErrorCallback(context, callbackId, "Subscription Offer Details is null");
    }

    private static void reportPurchaseError(Activity context, String callback, BillingResult billingResult) {
        CallbackUtils.sendErrorCallback(context, callback, "Error initiating purchase: " + billingResult.getDebugMessage());
    }

    /**
     * The billingResult argument is unused; the page always receives {"success": true}.
     */
    private static void reportPurchaseSuccess(Activity context, String callback, BillingResult billingResult) {
        CallbackUtils.sendCallback(context, callback, CallbackUtils.buildJsonObject("success", true));
    }

    /**
     * Acts as the listener for the single-product query. It uses only the first entry of the fresh
     * list, and its local productDetails hides the cached field.
     */
    private void launchPurchase(Activity context, String callback, String productId, String offerToken, String previousPurchaseToken, String replacementMode, BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // A nonzero response code is treated as a failed query, and no purchase flow is started.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Error get product details: " + billingResult.getDebugMessage());
            handler.post(() -> reportDetailsError(context, callback, billingResult));
            return;
        }
        if (productDetailsList.isEmpty()) {
            Log.e(TAG, "Could not find details for product " + productId);
            handler.post(() -> reportProductNotFound(context, callback, productId));
            return;
        }
        ProductDetails productDetails = productDetailsList.get(0);
        // Products whose getSubscriptionOfferDetails() is null are rejected here, so this path only
        // launches purchases for products that have subscription offers.
        if (productDetails.getSubscriptionOfferDetails() == null) {
            Log.e(TAG, "Subscription Offer Details is null");
            handler.post(() -> reportMissingOffer(context, callback));
            return;
        }

        // The offerToken comes straight from the page and is not checked against the product's
        // offers here.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
        );

        BillingFlowParams.Builder purchaseParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);
        // The builder is always created but is attached only when a previous purchase token is
        // given, which makes the purchase a replacement of that subscription. A null
        // replacementMode leaves the builder's default in place. The switch is case-sensitive:
        // "DEFERRED" maps to ReplacementMode.DEFERRED, but "deferred" falls to
        // UNKNOWN_REPLACEMENT_MODE.
        BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
        if (previousPurchaseToken != null && !previousPurchaseToken.isEmpty()) {
            subscriptionUpdateParamsBuilder.setOldPurchaseToken(previousPurchaseToken);
            if(replacementMode != null) {
                // replacement mode values as expected by the billing library
                switch (replacementMode) {
					case "WITH_TIME_PRORATION":
						subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(ReplacementMode.WITH_TIME_PRORATION);
						break;
					case "CHARGE_PRORATED_PRICE":
						subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(ReplacementMode.CHARGE_PRORATED_PRICE);
						break;
					case "WITHOUT_PRORATION":
						subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(ReplacementMode.WITHOUT_PRORATION);
						break;
					case "DEFERRED":
						subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(ReplacementMode.DEFERRED);
						break;
					case "CHARGE_FULL_PRICE":
						subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(ReplacementMode.CHARGE_FULL_PRICE);
						break;
					// Any name not listed above maps to UNKNOWN_REPLACEMENT_MODE.
					default:
						subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(ReplacementMode.UNKNOWN_REPLACEMENT_MODE);
						break;
                }
            }
            purchaseParams.setSubscriptionUpdateParams(subscriptionUpdateParamsBuilder.build());
        }

        BillingFlowParams billingFlowParams = purchaseParams.build();
        BillingResult purchaseIntentResponse = billingClient.launchBillingFlow(context, billingFlowParams);
        // Same rule as the details result: a nonzero response code means the flow did not start.
        // reportPurchaseSuccess ignores the result and always sends success true.
        if (purchaseIntentResponse.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Error initiating purchase: " + purchaseIntentResponse.getDebugMessage());
            handler.post(() -> reportPurchaseError(context, callback, purchaseIntentResponse));
        } else {
            handler.post(() -> reportPurchaseSuccess(context, callback, purchaseIntentResponse));
        }
    }

    /**
     * Binds the purchase arguments into the query listener so launchPurchase receives them
     * together with the fresh details.
     */
    private void queryDetailsThenLaunch(QueryProductDetailsParams productDetailsParams, Activity context, String callback, String productId, String offerToken, String previousPurchaseToken, String replacementMode) {
        billingClient.queryProductDetailsAsync(productDetailsParams, (billingResult, productDetailsList) -> launchPurchase(context, callback, productId, offerToken, previousPurchaseToken, replacementMode, billingResult, productDetailsList));
    }

    /**
     * Shared listener for both queries of one queryProducts round. For example, with two queries
     * the counter starts at 2. The first response drops it to 1 and nothing is stored; the second
     * drops it to 0, and the merged list is cached only if neither response failed. On any failure
     * the previous cache is kept.
     */
    private void onProductDetailsResponse(AtomicBoolean success, List<ProductDetails> allProductDetails, AtomicInteger totalQueries, BillingResult billingResult, List<ProductDetails> productDetails) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) { // Error
            Log.e(TAG, "Error getting product details: " + billingResult.getDebugMessage());
            success.set(false);
        } else {
            Log.d(TAG, "Got product details response with " + productDetails.size() + " items");
            allProductDetails.addAll(productDetails);
        }

        // Uses <= 0 rather than == 0, so a response that arrives after the counter has already
        // reached zero still reaches the store step.
        if (totalQueries.decrementAndGet() <= 0) {
            if (success.get()) {
                this.productDetails = allProductDetails;
                Log.d(TAG, "Received product data for " + allProductDetails.size() + " products");
            }
        }
    }

    /**
     * Both query helpers pass the params and listener straight to queryProductDetailsAsync and
     * differ only in which call site uses them.
     */
    private void queryInAppDetails(QueryProductDetailsParams productDetailsParams, ProductDetailsResponseListener listener) {
        billingClient.queryProductDetailsAsync(productDetailsParams, listener);
    }

    private void querySubsDetails(QueryProductDetailsParams productDetailsParams, ProductDetailsResponseListener listener) {
        billingClient.queryProductDetailsAsync(productDetailsParams, listener);
    }

    /**
     * Returns null before the first successful round or when a JSONException occurs. Otherwise it
     * returns {platform, libraryVersion, products:[{productID, type, title, name, description,
     * subscriptionOfferDetails:[{offerId, offerToken, basePlanId, pricingPhases, offerTags}]}]}.
     * Only subscription offers are serialised, so in-app products carry no price fields.
     */
    public JSONObject getProductDetailsJson() {
        if (productDetails == null) return null;

        try {
            JSONArray products = new JSONArray();
            for (ProductDetails product : productDetails) {
                JSONObject productJson = new JSONObject();
                productJson.put("productID", product.getProductId());
                productJson.put("type", product.getProductType());
                productJson.put("title", product.getTitle());
                productJson.put("name", product.getName());
                productJson.put("description", product.getDescription());
                // products holds a reference to productJson, so fields added to it further down still
                // appear in the output.
                products.put(productJson);

                JSONArray details = new JSONArray();
                // Products with null subscription offers still get an empty subscriptionOfferDetails
                // array rather than no key.
                if (product.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails offerDetails : product.getSubscriptionOfferDetails()) {

                        JSONObject offerJson = new JSONObject();
                        offerJson.put("offerId", offerDetails.getOfferId());
                        offerJson.put("offerToken", offerDetails.getOfferToken());
                        offerJson.put("basePlanId", offerDetails.getBasePlanId());
                        // As with productJson, offerJson is added before its pricingPhases and
                        // offerTags are filled in.
                        details.put(offerJson);

                        JSONArray pricingPhases = new JSONArray();
                        for (ProductDetails.PricingPhase pricing : offerDetails.getPricingPhases().getPricingPhaseList()) {

                            JSONObject phaseJson = new JSONObject();
                            // Play Billing gives prices in micro-units, so 4.99 appears as
                            // 4990000.
                            phaseJson.put("priceAmountMicros", pricing.getPriceAmountMicros());
                            phaseJson.put("priceCurrencyCode", pricing.getPriceCurrencyCode());
                            phaseJson.put("formattedPrice", pricing.getFormattedPrice());
                            phaseJson.put("billingPeriod", pricing.getBillingPeriod());
                            phaseJson.put("billingCycleCount", pricing.getBillingCycleCount());
                            phaseJson.put("recurrenceMode", pricing.getRecurrenceMode());

                            pricingPhases.put(phaseJson);
                        }
                        offerJson.put("pricingPhases", pricingPhases);

                        JSONArray offerTags = new JSONArray();
                        for (String tag : offerDetails.getOfferTags()) {
                            offerTags.put(tag);
                        }
                        offerJson.put("offerTags", offerTags);
                    }
                }
                productJson.put("subscriptionOfferDetails", details);
            }

            JSONObject data = new JSONObject();
            // Fixed labels that the page can use to recognise this payload's format.
            data.put("platform", "GooglePlay_v6");
            data.put("libraryVersion", 6);
            data.put("products", products);
            return data;
        } catch (JSONException e) {
            Log.e(TAG, "Error creating product details json", e);
        }

        return null;
    }

    /**
     * Checks the inputs in order: product id, offer token, cache present, product found. The first
     * failure sends its error immediately on the calling thread, not through the handler. An empty
     * callback name means no reports are sent at all.
     */
    public void startPurchase(Activity context, String productId, String offerToken, String previousPurchaseToken, String replacementMode, String callback) {
        // Validate input parameters
        if (TextUtils.isEmpty(productId)) {
            Log.e(TAG, "Invalid product id");
            CallbackUtils.sendErrorCallback(context, callback, "Invalid product id");
            return;
        }

        if (TextUtils.isEmpty(offerToken)) {
            String msg = "Missing 'offerToken', could not continue purchase";
            Log.e(TAG, msg);
            CallbackUtils.sendErrorCallback(context, callback, msg);
            return;
        }

        // A purchase needs at least one fully successful queryProducts round first.
        if (productDetails == null) {
            String msg = "Attempt to purchase item without productDetails";
            Log.e(TAG, msg);
            CallbackUtils.sendErrorCallback(context, callback, msg);
            return;
        }

        // There is no break, so if the cache holds duplicates the last entry with a matching
        // product id wins.
        ProductDetails pdFound = null;
        for (ProductDetails details : productDetails) {
            if (productId.equals(details.getProductId())) {
                pdFound = details;
            }
        }
        if (pdFound == null) {
            String msg = "Could not find details for product " + productId;
            Log.e(TAG, msg);
            CallbackUtils.sendErrorCallback(context, callback, msg);
            return;
        }

        // The cached entry only supplies the product id and type for a new details query. The
        // purchase itself uses the fresh result in launchPurchase.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>(1);
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(pdFound.getProductId())
                        .setProductType(pdFound.getProductType())
                        .build()
        );

        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        // The query is only handed to runWhenConnected here; the outcome reaches the callback
        // later, from launchPurchase.
        billingManager.runWhenConnected(() -> queryDetailsThenLaunch(productDetailsParams, context, callback, productId, offerToken, previousPurchaseToken, replacementMode));
    }

    /**
     * A null productLists returns at once. When both lists are empty no query is sent, the counter
     * is never used and the cache stays unchanged.
     */
    public void queryProducts(BillingManager.ProductLists productLists) {
        if (productLists == null) {
            return;
        }
        Log.d(TAG, "Query Play Store for " + productLists.inAppSkus.size() + " in-apps and " + productLists.subSkus.size() + " subs");
        for (String productId : productLists.inAppSkus) { Log.d(TAG, "inapp: " + productId); }
        for (String productId : productLists.subSkus) { Log.d(TAG, "sub: " + productId); }

        // Tracks ongoing queries
        AtomicInteger totalQueries = new AtomicInteger(0);
        // If any query fails, this will be set false
        AtomicBoolean success = new AtomicBoolean(true);
        // This array will hold all the productDetails from all the queries
        List<ProductDetails> allProductDetails = new ArrayList<>();
        // Each query made below will use this listener
        ProductDetailsResponseListener listener = (billingResult, details) -> onProductDetailsResponse(success, allProductDetails, totalQueries, billingResult, details);

        // Make two queries, one for in-apps and one for subscriptions, each query has multiple products
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();

        // One builder is reused for every product, with its id and type set before each build.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productLists.inAppSkus) {
            productList.add(productBuilder.setProductId(productId).setProductType("inapp").build());
        }
        if (productList.size() > 0) {
            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            // The counter is incremented before each query is dispatched, so the listener sees how
            // many responses are still pending.
            totalQueries.getAndIncrement();
            billingManager.runWhenConnected(() -> queryInAppDetails(productDetailsParams, listener));
        }

        productList = new ArrayList<>();
        for (String productId : productLists.subSkus) {
            productList.add(productBuilder.setProductId(productId).setProductType("subs").build());
        }
        if (productList.size() > 0) {
            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            totalQueries.getAndIncrement();
            // The subscription query goes through the same listener and shared state as the in-app
            // query, so both results land in one cached list.
            billingManager.runWhenConnected(() -> querySubsDetails(productDetailsParams, listener));
        }
    }
}
