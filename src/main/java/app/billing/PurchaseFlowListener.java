package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import y0.j_2;

/**
 * Turns the details response into a billing flow launch. Every outcome reaches the page through a
 * callback posted on mainHandler, so it runs on the main looper.
 */
class PurchaseFlowListener implements j_2 {
    final LaunchPurchaseTask launchTask;

    PurchaseFlowListener(LaunchPurchaseTask launchTask) {
        this.launchTask = launchTask;
    }

    private static void showSkuDetailsError(Activity activity, String callback, BillingResult billingResult) {
        CallbackUtils.sendErrorCallback(activity, callback, "Error getting sku details: " + billingResult.a());
    }

    private static void showProductNotFound(Activity activity, String callback, String productId) {
        CallbackUtils.sendErrorCallback(activity, callback, "Could not find details for product " + productId);
    }

    private static void showPurchaseError(Activity activity, String callback, BillingResult billingResult) {
        CallbackUtils.sendErrorCallback(activity, callback, "Error initiating purchase: " + billingResult.a());
    }

    private static void showPurchaseSuccess(Activity activity, String callback) {
        CallbackUtils.sendCallback(activity, callback, CallbackUtils.buildJsonObject("success", Boolean.TRUE));
    }


    @Override
    public void a(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.b() != 0) {
            Log.e(BillingManager.TAG, "Error get sku details: " + billingResult.a());
            launchTask.billingManager.mainHandler.post(() -> showSkuDetailsError(launchTask.activity, launchTask.callback, billingResult));
            return;
        }
        // An empty list with a zero result is reported as product not found.
        if (skuDetailsList.isEmpty()) {
            Log.e(BillingManager.TAG, "Could not find details for product " + launchTask.productId);
            launchTask.billingManager.mainHandler.post(() -> showProductNotFound(launchTask.activity, launchTask.callback, launchTask.productId));
            return;
        }

        // params named one product, so only the first entry is used.
        SkuDetails skuDetails = skuDetailsList.get(0);
        BillingFlowParams.Builder purchaseParams = BillingFlowParams.a()
                .c(skuDetails);

        // An empty token, which is what optString gives for an absent key, means a plain purchase
        // with no subscription update.
        if (launchTask.previousPurchaseToken != null && !launchTask.previousPurchaseToken.isEmpty()) {
            BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.a()
                    .c(launchTask.previousPurchaseToken);
            // An empty or unrecognised mode leaves e() uncalled.
            if (launchTask.prorationMode != null) {
                if (launchTask.prorationMode.equals("IMMEDIATE_WITH_TIME_PRORATION"))
                    subscriptionUpdateParamsBuilder.e(1);
                else if (launchTask.prorationMode.equals("IMMEDIATE_AND_CHARGE_PRORATED_PRICE"))
                    subscriptionUpdateParamsBuilder.e(2);
                else if (launchTask.prorationMode.equals("IMMEDIATE_WITHOUT_PRORATION"))
                    subscriptionUpdateParamsBuilder.e(3);
                else if (launchTask.prorationMode.equals("DEFERRED"))
                    subscriptionUpdateParamsBuilder.e(4);
            }
            purchaseParams.d(subscriptionUpdateParamsBuilder.a());
        }
        // A zero result only means the flow launched. The purchase outcome arrives later through
        // BillingManager.a.
        BillingResult result = launchTask.billingManager.billingClient.b(launchTask.activity, purchaseParams.a());
        if (result.b() != 0) {
            Log.e(BillingManager.TAG, "Error initiating purchase: " + result.a());
            launchTask.billingManager.mainHandler.post(() -> showPurchaseError(launchTask.activity, launchTask.callback, result));
        }
        else {
            // Success tells the page that the flow opened, not that anything was bought.
            launchTask.billingManager.mainHandler.post(() -> showPurchaseSuccess(launchTask.activity, launchTask.callback));
        }

    }
}
