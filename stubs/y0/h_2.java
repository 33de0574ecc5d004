// Stand-in for the store's client library: hears purchases updated, and the answer to a purchase query.
package y0;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface h_2 {
    void a(BillingResult billingResult, List<Purchase> purchases);
}
