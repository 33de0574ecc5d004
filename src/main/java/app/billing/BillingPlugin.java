/*
 * Connects the plugin lifecycle hooks to one static BillingManager that every plugin instance
 * shares. initialize and handleUri create that manager only when AppConfig has in-app purchases
 * enabled. onResume, once loading has finished, sends the manager's product JSON to the page as an
 * info-ready callback and then calls refresh. onPause disconnects the manager but keeps the
 * reference. registerPurchaseReceiver listens for local purchase-data broadcasts and passes their
 * JSON to the page, but only while the web view is on a trusted URL or has no URL.
 */
package app.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppConfig;
import core.BasePlugin;
import core.MessageUtils;
import core.PluginContext;
import core.WebHost;

public class BillingPlugin extends BasePlugin {
    private static final String TAG = "BillingPlugin";
    /**
     * Static, so one manager outlives activities and is shared by all of them; it stays null while
     * iapEnabled is false, which is why every caller checks for null.
     */
    private static BillingManager billingManager;

    /**
     * Does nothing unless loadingFinished is true and IAP is enabled, so no JavaScript is pushed
     * before the page has finished loading.
     */
    private void handleResume(Activity activity, boolean loadingFinished) {
        AppConfig appConfig = AppConfig.getInstance(activity);
        if (loadingFinished && appConfig.iapEnabled) {
            // Creates the manager lazily when initialize did not produce one.
            if (billingManager == null) {
                createBillingManager(activity);
            }

            if (billingManager == null) return;

            // A null result sends nothing, but refresh below still runs.
            JSONObject productJson = billingManager.getProductDetailsJson();
            if (productJson != null) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("inAppPurchases", productJson);
                    String msg = MessageUtils.createJsForCallback("gonative_info_ready", payload);
                    // Only a WebHost can run JavaScript; any other activity silently gets no
                    // callback.
                    if (activity instanceof WebHost) {
                        ((WebHost) activity).runJavascript(msg);
                    }
                } catch (JSONException ignored) {}
            }

            // Runs on every qualifying resume, whether or not product JSON was sent.
            billingManager.refresh();
        }
    }

    /**
     * No-op when no manager exists; the field is not cleared, so the next resume reuses the same
     * instance.
     */
    private void disconnectBilling() {
        if (billingManager != null) {
            billingManager.disconnect();
        }
    }

    private void createBillingManager(Context context) {
        AppConfig appConfig = AppConfig.getInstance(context);
        if (appConfig.iapEnabled) {
            billingManager = new BillingManager(context, appConfig.iapSettings);
            billingManager.setProductsUrl(appConfig.iapProducts);
        }
    }

    @Override
    public <T extends Activity & WebHost> void registerPurchaseReceiver(T activity, boolean isTrustedUriString) {
        BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // confirm valid url
                if ("io.gonative.android.BillingManager.PurchaseData".equals(intent.getAction())) {
                    // A null URL counts as valid, so broadcasts that arrive before any page has
                    // loaded still reach the page; any other URL must pass isTrustedUrl.
                    String url = activity.getWebView().getUrl();
                    boolean validUrl = url == null || MessageUtils.isTrustedUrl(url, activity);
                    if (!validUrl) {
                        return;
                    }

                    // A missing "data" extra is dropped silently, while malformed JSON is logged
                    // and dropped.
                    String purchaseDataJsonStr = intent.getStringExtra("data");
                    if (purchaseDataJsonStr == null) return;

                    try {
                        JSONObject purchaseDataJson = new JSONObject(purchaseDataJsonStr);
                        String msg = MessageUtils.createJsForCallback("gonative_iap_purchases", purchaseDataJson);
                        if (msg != null) {
                            activity.runJavascript(msg);
                        }

                    } catch (JSONException exception) {
                        Log.e(TAG, "Error creating JSON for gonative_iap_purchases", exception);
                    }
                }
            }
        };
        // The filter uses the same action string that onReceive checks.
        LocalBroadcastManager.getInstance(activity).registerReceiver(purchaseReceiver, new IntentFilter("io.gonative.android.BillingManager.PurchaseData"));

    }

    @Override
    public <T extends Activity & WebHost> void onActivityResult(T activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public <T extends Activity & WebHost> boolean handleUri(T activity, Uri uri, JSONObject queries) {
        // Claims only URIs whose host is "purchase" or "iap", and returns false for all others so
        // other handlers can take them.
        boolean isPurchase = "purchase".equals(uri.getHost());
        boolean isIap = "iap".equals(uri.getHost());

        if (!isPurchase && !isIap) return false;

        if (billingManager == null) {
            createBillingManager(activity);
        }

        // Returns true even when no manager could be created, so a matching link is consumed with
        // no action taken.
        if (billingManager == null) return true;

        billingManager.handleDeepLink(uri, activity, queries);

        return true; // handled
    }

    @Override
    public void initialize(PluginContext pluginContext) {
        createBillingManager(pluginContext);
    }

    @Override
    public <T extends Activity & WebHost> void onResume(T activity, boolean loadingFinished) {
        handleResume(activity, loadingFinished);
    }

    @Override
    public <T extends Activity & WebHost> void onPause(T activity) {
        disconnectBilling();
    }

}
