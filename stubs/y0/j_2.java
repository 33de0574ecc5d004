// Stand-in for the store's client library: hears SKU details answered.
package y0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface j_2 {
    void a(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
