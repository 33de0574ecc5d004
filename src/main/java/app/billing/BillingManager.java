/*
 * Connects Google Play Billing to a web page. It keeps one BillingClient connection and holds work
 * in pendingTasks until setup succeeds. It then broadcasts the merged in-app and subscription
 * purchases as JSON through a local broadcast. Product IDs come from a JSON document downloaded on
 * a background thread, and are then queried either here through SkuDetails or through
 * ProductManager, as useDirectQuery chooses. Deep links with host purchase or iap start purchases,
 * open Play subscription pages, answer info requests through a JavaScript callback, or reload
 * products. A successful purchase update acknowledges its purchases and triggers a fresh purchase
 * query and broadcast.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.MessageUtils;
import core.StreamUtils;
import core.WebHost;

/**
 * Manages native purchases using the Google Play Billing API. These functions are triggered
 * through deep links, and purchase information is sent back to the webpage as json.
 */

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Main-looper handler: downloadProducts and PurchaseFlowListener post follow-up work here so
     * product queries and page callbacks run on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    static final String TAG = "BillingManager";

    private Context context;
    private ProductManager productManager;
    private String productsUrl;
    /**
     * A single worker thread, so product downloads run off the main thread and one at a time, in
     * the order they were requested.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Stays null until querySkuDetails gets OK answers to all of its queries; launchPurchaseFlow
     * and getSkuDetailsJson treat null as not loaded yet.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * True selects the SkuDetails path in this class; false hands product queries, product details
     * and purchase launches to ProductManager.
     */
    private boolean useDirectQuery;

    BillingClient billingClient;
    /**
     * Set only by the connection listener and by disconnect; runWhenConnected reads it to decide
     * whether to run a task now or queue it.
     */
    private boolean billingConnected;
    /**
     * Tasks waiting for a successful setup, drained from the front by the first connection
     * callback that reports OK.
     */
    private LinkedList<Runnable> pendingTasks;

    BillingManager(Context context, boolean useDirectQuery) {
        this.context = context;
        this.useDirectQuery = useDirectQuery;
        billingConnected = false;
        // This object is registered as the PurchasesUpdatedListener, so results of every launched
        // purchase flow arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        if (!useDirectQuery) productManager = new ProductManager(this, billingClient);
        pendingTasks = new LinkedList<>();

        // connect to billing service and query existing purchases.
        startBillingConnection(null);
        // Setup is asynchronous, so billingConnected is still false here; the query is queued and
        // a second connection attempt is started, whose OK callback drains the queue.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                queryInAppPurchases();
            }
        });
    }

    /**
     * Builds one enriched JSON object per purchase and wraps them as platform plus allPurchases in
     * the broadcast's data extra; a JSONException on any purchase drops the whole broadcast.
     */
    private void broadcastPurchases(List<Purchase> purchases) {
        try {
            JSONArray allPurchases = new JSONArray();
            for (Purchase purchase : purchases) {
                JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                // Adds a UTC time string only when the time is present and positive, e.g.
                // purchaseTime 1000 ms gives 1970-01-01T00:00:01.000.
                if (jsonObject.has("purchaseTime")) {
                    long purchaseTime = jsonObject.optLong("purchaseTime", 0);
                    if (purchaseTime > 0) {
                        jsonObject.put("purchaseTimeString", formatPurchaseTime(purchaseTime));
                    }
                }

                // Any state outside 0 to 2, including a non-numeric value read as
                // Integer.MIN_VALUE, becomes unknown.
                if (jsonObject.has("purchaseState")) {
                    int purchaseState = jsonObject.optInt("purchaseState", Integer.MIN_VALUE);
                    String purchaseStateString;
                    if (purchaseState == 0) { // PURCHASED
                        purchaseStateString = "purchased";
                    } else if (purchaseState == 1) { //CANCELED
                        purchaseStateString = "canceled";
                    } else if (purchaseState == 2) { // PENDING
                        purchaseStateString = "pending";
                    } else {
                        purchaseStateString = "unknown";
                    }
                    jsonObject.put("purchaseStateString", purchaseStateString);
                }

                // add productID and productIDs
                jsonObject.put("productID", purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0));
                // productID holds only the first product, or an empty string when there is none,
                // while productIDs lists them all; e.g. products [a, b] give productID a.
                jsonObject.put("productIDs", new JSONArray(purchase.getProducts()));

                Log.d(TAG, "Purchase Token: " + purchase.getPurchaseToken());
                allPurchases.put(jsonObject);
            }

            JSONObject rootJsonObject = new JSONObject();
            rootJsonObject.put("platform", "GooglePlay");
            rootJsonObject.put("allPurchases", allPurchases);

            // Receivers must register for this exact action string to get the purchase JSON.
            Intent intent = new Intent("io.gonative.android.BillingManager.PurchaseData");
            intent.putExtra("data", rootJsonObject.toString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating purchase data JSON", e);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // this will be called when any purchase is updated.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            //Handle an error caused by a user cancelling the purchase flow.
            // nothing to do. Don't log as an error.
            return;
        }

        // Any other non-OK code is only logged; nothing is acknowledged or reloaded.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Purchase error: " + billingResult.getDebugMessage());
            return;
        }

        // An OK result with a null list ends here, without a reload.
        if (purchases == null) return;

        // acknowledgePurchase itself filters out non-purchased and already acknowledged entries,
        // so the whole list can be passed in.
        for (Purchase purchase : purchases) {
            acknowledgePurchase(purchase);
        }

        // reload all purchases
        queryInAppPurchases();
    }

    /**
     * An OK setup marks the client connected and then runs onConnect. Any other code leaves it
     * disconnected and onConnect never runs, so queued tasks wait for a later runWhenConnected
     * call to start another attempt.
     */
    private void startBillingConnection(final Runnable onConnect) {
        Log.d(TAG, "Start billing connection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Billing setup finished. Response code: " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    billingConnected = true;
                    if (onConnect != null) onConnect.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected.");
                // Only the flag is cleared; no reconnect happens here, and the next
                // runWhenConnected call starts one.
                billingConnected = false;
            }
        });
    }

    private void fetchProductsInBackground(String url) {
        // Returns at once; the download and the product query it leads to happen later.
        executor.execute(() -> downloadProducts(url));
    }


    /**
     * Creates a new formatter on each call, so no formatter state is shared; the output is UTC
     * with milliseconds.
     */
    private String formatPurchaseTime(long purchaseTime) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(purchaseTime));
    }

    private void reloadProducts() {
        // Without a URL nothing is fetched, so the refresh deep link does nothing until
        // setProductsUrl is given one.
        if (TextUtils.isEmpty(productsUrl)) return;

        fetchProductsInBackground(productsUrl);
    }

    private void acknowledgePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // this is probably a pending transaction, nothing to do at this time
            return;
        }

        // The acknowledge call goes through runWhenConnected because the connection may have
        // dropped since the purchase arrived; a failed acknowledge is only logged and is not
        // retried here.
        if (!purchase.isAcknowledged()) {
            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "Error acknowledging purchase: " + billingResult.getDebugMessage());
                            }
                        }
                    });
                }
            });

        }
    }

    /**
     * Expects a JSON object with optional arrays inappProducts and subProducts of product IDs; a
     * missing array becomes an empty list. Any exception, such as a bad URL, a non-200 status or
     * bad JSON, is logged and leaves the product data as it was.
     */
    private void downloadProducts(String urlString) {
        String jsonResponse;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();

            // Redirects are followed first, so this checks the final response; any status other
            // than 200 jumps to the catch below.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Got status " + urlConnection.getResponseCode() + " when downloading " + url);
            }

            ByteArrayOutputStream writer;
            // Presizes the buffer when the server reports a length; an unknown length of -1 falls
            // back to a growable default buffer.
            if (urlConnection.getContentLength() > 0) {
                writer = new ByteArrayOutputStream(urlConnection.getContentLength());
            } else {
                writer = new ByteArrayOutputStream();
            }
            try (InputStream stream = new BufferedInputStream(urlConnection.getInputStream())) {
                StreamUtils.copy(stream, writer);
            }
            writer.close();
            jsonResponse = writer.toString();

            JSONObject jsonObject = new JSONObject(jsonResponse);
            ProductLists productLists = new ProductLists();
            productLists.inAppSkus = parseSkuList(jsonObject.optJSONArray("inappProducts"));
            productLists.subSkus = parseSkuList(jsonObject.optJSONArray("subProducts"));

            // The queries start on the main thread, where the store answers them and where
            // pendingTasks is drained, so no answer comes before every query is counted.
            mainHandler.post(() -> {
                // The direct path fills skuDetailsList; otherwise ProductManager gets the same two
                // lists.
                if (useDirectQuery)
                    querySkuDetails(productLists);
                else if (productManager != null)
                    productManager.queryProducts(productLists);
            });

        } catch (Exception e) {
            Log.e(TAG, "Error getting products JSON", e);
        } finally {
            // Runs on success and failure alike, so the connection is released either way.
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Broadcasts only when the subscription query also succeeded, with in-apps first and
     * subscriptions after; a failed subscription query broadcasts nothing, not even the in-apps.
     */
    private void mergePurchaseResults(List<Purchase> inApps, BillingResult subResult, List<Purchase> subPurchases) {
        if (subResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Error getting purchase data: " + subResult.getDebugMessage());
            return;
        }
        List<Purchase> allPurchases = new ArrayList<>(inApps.size() + subPurchases.size());
        allPurchases.addAll(inApps);
        allPurchases.addAll(subPurchases);
        broadcastPurchases(allPurchases);
    }

    /**
     * Second step of the chain begun by queryInAppPurchases; a failed in-app query stops here,
     * before subscriptions are asked for.
     */
    private void querySubscriptions(BillingResult billingResult, List<Purchase> inApps) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Error getting purchase data: " + billingResult.getDebugMessage());
            return;
        }

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build(),
                (subResult, subPurchases) -> mergePurchaseResults(inApps, subResult, subPurchases));
    }

    /**
     * ACTION_VIEW lets the system pick the app that opens the URL; a failure to start it, such as
     * no handler, is only logged.
     */
    private void openUrl(String url, Activity activity) {
        if (url == null || url.isEmpty()) return;
        Uri uri = Uri.parse(url);
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Skips JSON nulls and converts other entries with optString, e.g. the number 5 becomes "5"; a
     * missing array yields an empty list, never null.
     */
    private List<String> parseSkuList(JSONArray array) {
        if (array == null) return new ArrayList<>();

        List<String> skus = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            if (array.isNull(i)) continue;
            String sku = array.optString(i);
            if (sku != null) {
                skus.add(sku);
            }
        }

        return skus;
    }

    /**
     * Each failed check logs and sends an error callback. The loop has no break, so with duplicate
     * IDs the last match wins. The one-product request keeps that entry's type, and the details
     * query and launch are left to LaunchPurchaseTask once connected.
     */
    private void launchPurchaseFlow(Activity activity, String productId, String previousPurchaseToken, String prorationMode, String callback) {
        if (productId == null || productId.isEmpty()) {
            Log.e(TAG, "Invalid product id");
            CallbackUtils.sendErrorCallback(activity, callback, "Invalid product id");
            return;
        }

        if (skuDetailsList == null) {
            Log.e(TAG, "Attempt to purchase item without skuDetails");
            CallbackUtils.sendErrorCallback(activity, callback, "Attempt to purchase item without skuDetails");
            return;
        }

        SkuDetails skuDetails = null;
        for (SkuDetails details : skuDetailsList) {
            if (productId.equals(details.getSku())) {
                skuDetails = details;
            }
        }
        if (skuDetails == null) {
            Log.e(TAG, "Could not find details for product " + productId);
            CallbackUtils.sendErrorCallback(activity, callback, "Could not find details for product " + productId);
            return;
        }
        List<String> skus = new ArrayList<>(1);
        skus.add(skuDetails.getSku());
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuDetails.getType())
                .build();

        runWhenConnected(new LaunchPurchaseTask(this, params, activity, callback, productId, previousPurchaseToken, prorationMode));

    }


    /**
     * Runs the task at once when connected; otherwise it queues the task and starts a connection.
     * Each call made while disconnected starts its own attempt, and the first OK callback drains
     * every queued task in call order, e.g. three calls before setup run as tasks 1, 2, 3.
     */
    public void runWhenConnected(Runnable task) {
        if (billingConnected) {
            task.run();
        } else {
            // connection setup is asynchronous, so save the task and run it
            // once the connection has been set up.
            pendingTasks.add(task);
            startBillingConnection(new Runnable() {
                @Override
                public void run() {
                    // Removing from the front keeps tasks in the order they were queued.
                    while (!pendingTasks.isEmpty()) {
                        Runnable nextTask = pendingTasks.removeFirst();
                        nextTask.run();
                    }
                }
            });
        }
    }

    /**
     * Holds the two ID lists from the downloaded JSON; parseSkuList never sets them to null.
     */
    static class ProductLists {
        List<String> inAppSkus;
        List<String> subSkus;
    }

    /**
     * Sends at most two detail queries, one per non-empty list; with both lists empty no query is
     * sent and skuDetailsList keeps its previous value.
     */
    private void querySkuDetails(ProductLists products) {
        if (products == null) return;

        Log.d(TAG, "Query Play Store for " + products.inAppSkus.size() + " in-apps and " + products.subSkus.size() + " subs");

        for (String sku : products.inAppSkus) {
            Log.d(TAG, "inapp: " + sku);
        }

        for (String sku : products.subSkus) {
            Log.d(TAG, "sub: " + sku);
        }

        // outstanding counts queries sent but not yet answered, success turns false on any error,
        // and allDetails gathers the answers from both queries.
        final AtomicInteger outstanding = new AtomicInteger(0);
        final AtomicBoolean success = new AtomicBoolean(true);
        final List<SkuDetails> allDetails = new ArrayList<>();

        // We expect two responses, so we should wait for both.
        final SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Got sku details response with " + skuDetailsList.size() + " items");
                    allDetails.addAll(skuDetailsList);
                } else {
                    Log.e(TAG, "Error getting sku details: " + billingResult.getDebugMessage());
                    success.set(false);
                }

                // Publishes only when the last answer is in and none failed. Example: in-app and
                // subscription queries give outstanding 2; the first OK answer brings it to 1 and
                // nothing is published; the second brings it to 0 and skuDetailsList becomes the
                // combined list.
                if (outstanding.decrementAndGet() <= 0 && success.get()) {
                    BillingManager.this.skuDetailsList = allDetails;
                    Log.d(TAG, "Received product data for " + allDetails.size() + " products");
                }
            }
        };

        if (products.inAppSkus.size() > 0) {
            final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(products.inAppSkus)
                    .setType("inapp")
                    .build();
            // Counted before the query is sent, because runWhenConnected may send it at once when
            // already connected.
            outstanding.getAndIncrement();
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    billingClient.querySkuDetailsAsync(params, listener);
                }
            });

        }

        if (products.subSkus.size() > 0) {
            final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(products.subSkus)
                    .setType("subs")
                    .build();
            outstanding.getAndIncrement();
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    billingClient.querySkuDetailsAsync(params, listener);
                }
            });
        }
    }

    /**
     * Setting the URL starts a background download right away; a null or empty URL fetches
     * nothing.
     */
    void setProductsUrl(String productsUrl) {
        this.productsUrl = productsUrl;
        reloadProducts();
    }

    /**
     * Returns null when details are not loaded or the JSON fails. Each product drops
     * skuDetailsToken and gains productID, and the result is wrapped with platform and the fixed
     * libraryVersion 4.
     */
    JSONObject getSkuDetailsJson() {
        if (skuDetailsList == null) return null;

        try {
            JSONArray products = new JSONArray();
            for (SkuDetails details : skuDetailsList) {
                JSONObject json = new JSONObject(details.getOriginalJson());
                json.remove("skuDetailsToken");
                json.put("productID", details.getSku());
                products.put(json);
            }

            JSONObject data = new JSONObject();
            data.put("platform", "GooglePlay");
            data.put("libraryVersion", 4);
            data.put("products", products);
            return data;
        } catch (JSONException e) {
            Log.e(TAG, "Error creating sku details json", e);
            return null;
        }
    }

    /**
     * The cached details of the path in use, or null until they load.
     */
    JSONObject getProductDetailsJson() {
        if (useDirectQuery)
            return getSkuDetailsJson();
        else if (productManager != null)
            return productManager.getProductDetailsJson();
        return null;
    }

    /**
     * Ends the client's connection; the next runWhenConnected connects again.
     */
    void disconnect() {
        billingClient.endConnection();
        billingConnected = false;
    }

    /**
     * Only the hosts purchase and iap are acted on; others are ignored.
     */
    void handleDeepLink(Uri uri, Activity activity, JSONObject properties) {
        if ("purchase".equals(uri.getHost())) {
            List<String> segments = uri.getPathSegments();
            // e.g. purchase/premium gives productId premium; zero or several segments send an
            // error callback. optString returns an empty string for missing keys, so an absent
            // token, mode or callback arrives as "".
            if (segments.size() == 1) {
                String productId = segments.get(0);
                String previousPurchaseToken = properties.optString("previousPurchaseToken");
                String prorationMode = properties.optString("prorationMode");
                String callback = properties.optString("callback");
                // The direct path ignores offerToken and replacementMode; only the ProductManager
                // path uses them.
                if (useDirectQuery)
                    launchPurchaseFlow(activity, productId, previousPurchaseToken, prorationMode, callback);
                else if (productManager != null) {
                    String offerToken = properties.optString("offerToken");
                    String replacementMode = properties.optString("replacementMode");
                    productManager.startPurchase(activity, productId, offerToken, previousPurchaseToken, replacementMode, callback);
                }
            } else
                CallbackUtils.sendErrorCallback(activity, properties.optString("callback"), "Invalid product id");
        }

        // A separate if, not an else, so both host checks run on every link.
        if ("iap".equals(uri.getHost())) {
            String urlToOpen = null;
            if ("/manageAllSubscriptions".equals(uri.getPath())) {
                urlToOpen = "http://play.google.com/store/account/subscriptions";
            } else if ("/manageSubscription".equals(uri.getPath())) {
                String productId = properties.optString("productID");
                String packageName = context.getPackageName();
                // Both values must be non-empty; otherwise urlToOpen stays null and nothing opens.
                if (productId != null && !productId.isEmpty() && packageName != null && !packageName.isEmpty()) {
                    urlToOpen = "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + packageName;
                }
            } else if ("/info".equals(uri.getPath())) {
                // /info answers only through the page callback and returns silently when there is
                // no callback, the details are not loaded, or the activity is not a WebHost.
                if (properties == null) return;
                String callback = properties.optString("callback", "");
                if (TextUtils.isEmpty(callback)) return;

                JSONObject productJson = getProductDetailsJson();
                if (productJson == null) return;

                try {
                    JSONObject purchaseInfo = new JSONObject();
                    purchaseInfo.put("inAppPurchases", productJson);
                    // The product JSON reaches the page nested under inAppPurchases.
                    String result = MessageUtils.createJsForCallback(callback, purchaseInfo);
                    if (activity instanceof WebHost) {
                        ((WebHost) activity).runJavascript(result);
                    }

                } catch (JSONException e) {

                }
            } else if ("/refresh".equals(uri.getPath())) {
                // Reloads only the product list; purchases are reloaded through refresh.
                reloadProducts();
            }

            // Only the two manage paths set urlToOpen.
            if (urlToOpen != null) {
                openUrl(urlToOpen, activity);
            }
        }
    }

    /**
     * Unlike queryInAppPurchases, this waits for a connection before querying.
     */
    public void refresh() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                queryInAppPurchases();
            }
        });
    }

    /**
     * Starts the chain of in-app query, then querySubscriptions, then mergePurchaseResults, then
     * broadcastPurchases. It does not check the connection itself: the constructor and refresh
     * wrap it in runWhenConnected, and onPurchasesUpdated calls it right after an OK result.
     */
    void queryInAppPurchases() {
        // Queries in-app purchases first, then subscriptions in the callback
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build(),
                (billingResult, inApps) -> querySubscriptions(billingResult, inApps));
    }

}
