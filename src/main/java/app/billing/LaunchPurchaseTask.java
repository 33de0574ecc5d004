/*
 * Holds one purchase request so it can wait in BillingManager's pendingTasks; when run, it asks
 * Play for the product's details and passes itself to PurchaseFlowListener to launch the flow.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.SkuDetailsParams;

class LaunchPurchaseTask implements Runnable {
    final BillingManager billingManager;
    final SkuDetailsParams params;
    final Activity activity;
    final String callback;
    final String productId;
    final String previousPurchaseToken;
    final String prorationMode;

    LaunchPurchaseTask(BillingManager billingManager, SkuDetailsParams params, Activity activity, String callback, String productId, String previousPurchaseToken, String prorationMode) {
	this.billingManager = billingManager;
        this.params = params;
        this.activity = activity;
        this.callback = callback;
        this.productId = productId;
        this.previousPurchaseToken = previousPurchaseToken;
        this.prorationMode = prorationMode;
    }

    @Override
    public void run() {

	// The details are asked for again just before launch; the listener reads this task's fields
	// for the activity, callback and replacement data.
	billingManager.billingClient.querySkuDetailsAsync(params, new PurchaseFlowListener(this));

    }
}
