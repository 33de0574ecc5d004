/*
 * Handles the details answer for one purchase request. On an OK answer with at least one result,
 * it builds the billing flow, adds subscription replacement settings when a previous purchase
 * token is given, and launches the Play purchase screen on the task's activity. Each outcome
 * (query error, unknown product, launch error or launch success) is reported to the page callback
 * by a task posted to BillingManager's main-thread handler.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class PurchaseFlowListener implements SkuDetailsResponseListener {
    final LaunchPurchaseTask launchTask;

    PurchaseFlowListener(LaunchPurchaseTask launchTask) {
        this.launchTask = launchTask;
    }

    /**
     * Each of the four helpers sends one outcome through CallbackUtils; the three error helpers
     * add fixed message prefixes, and only the success helper sends a plain callback, with success
     * true.
     */
    private static void showSkuDetailsError(Activity activity, String callback, BillingResult billingResult) {
        CallbackUtils.sendErrorCallback(activity, callback, "Error getting sku details: " + billingResult.getDebugMessage());
    }

    private static void showProductNotFound(Activity activity, String callback, String productId) {
        CallbackUtils.sendErrorCallback(activity, callback, "Could not find details for product " + productId);
    }

    private static void showPurchaseError(Activity activity, String callback, BillingResult billingResult) {
        CallbackUtils.sendErrorCallback(activity, callback, "Error initiating purchase: " + billingResult.getDebugMessage());
    }

    private static void showPurchaseSuccess(Activity activity, String callback) {
        CallbackUtils.sendCallback(activity, callback, CallbackUtils.buildJsonObject("success", Boolean.TRUE));
    }


    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(BillingManager.TAG, "Error get sku details: " + billingResult.getDebugMessage());
            // Posting moves the page callback onto the main thread, whatever thread this listener
            // is invoked on.
            launchTask.billingManager.mainHandler.post(() -> showSkuDetailsError(launchTask.activity, launchTask.callback, billingResult));
            return;
        }
        // An OK answer with an empty list means Play returned no product for that ID.
        if (skuDetailsList.isEmpty()) {
            Log.e(BillingManager.TAG, "Could not find details for product " + launchTask.productId);
            launchTask.billingManager.mainHandler.post(() -> showProductNotFound(launchTask.activity, launchTask.callback, launchTask.productId));
            return;
        }

        // The request named a single product, so the first entry is that product.
        SkuDetails skuDetails = skuDetailsList.get(0);
        BillingFlowParams.Builder purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails);

        // An empty token, which is what optString gives when the key is absent, means a plain
        // purchase with no replacement. Example: token abc with mode DEFERRED replaces that
        // purchase using DEFERRED, while lowercase deferred matches no branch.
        if (launchTask.previousPurchaseToken != null && !launchTask.previousPurchaseToken.isEmpty()) {
            BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(launchTask.previousPurchaseToken);
            // An empty or unrecognised mode leaves setReplaceSkusProrationMode uncalled.
            if (launchTask.prorationMode != null) {
                if (launchTask.prorationMode.equals("IMMEDIATE_WITH_TIME_PRORATION"))
                    subscriptionUpdateParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
                else if (launchTask.prorationMode.equals("IMMEDIATE_AND_CHARGE_PRORATED_PRICE"))
                    subscriptionUpdateParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE);
                else if (launchTask.prorationMode.equals("IMMEDIATE_WITHOUT_PRORATION"))
                    subscriptionUpdateParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION);
                else if (launchTask.prorationMode.equals("DEFERRED"))
                    subscriptionUpdateParamsBuilder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED);
            }
            purchaseParams.setSubscriptionUpdateParams(subscriptionUpdateParamsBuilder.build());
        }
        // A zero result only means the flow launched. The purchase outcome arrives later through
        // BillingManager.onPurchasesUpdated.
        BillingResult result = launchTask.billingManager.billingClient.launchBillingFlow(launchTask.activity, purchaseParams.build());
        // Only the launch result is checked here, so the success callback reports that the
        // purchase screen opened.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(BillingManager.TAG, "Error initiating purchase: " + result.getDebugMessage());
            launchTask.billingManager.mainHandler.post(() -> showPurchaseError(launchTask.activity, launchTask.callback, result));
        }
        else {
            launchTask.billingManager.mainHandler.post(() -> showPurchaseSuccess(launchTask.activity, launchTask.callback));
        }

    }
}
