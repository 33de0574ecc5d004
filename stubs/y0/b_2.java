// Stand-in for the store's client library: acknowledge answered.
package y0;

import com.android.billingclient.api.BillingResult;

public interface b_2 {
    void a(BillingResult billingResult);
}
