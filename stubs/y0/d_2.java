// Stand-in for the store's client library: hears connection setup finished (a) and service disconnected (b).
package y0;

import com.android.billingclient.api.BillingResult;

public interface d_2 {
    void a(BillingResult billingResult);

    void b();
}
