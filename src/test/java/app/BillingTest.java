/*
 * Drives MainActivity under Robolectric as its page would, with BillingClient as the store and a
 * local server for the products list, and checks the scripts the page receives. Before each test,
 * setUp clears the plug-in's static manager and the store's state, and copies the products list
 * into a temporary file that a test may rewrite. start picks the path, builds a Host and waits for
 * two details answers. last and argument read the newest script and its JSON. AppConfig is one
 * object shared by all tests, so each start sets iapSettings again.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.billing.BillingPlugin;
import core.AppConfig;

/** The app's jobs, driven as its page drives them, then the rules and error paths that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File products;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Statics live on between tests in one Robolectric sandbox: each test starts with no billing manager.
        Field manager = BillingPlugin.class.getDeclaredField("billingManager");
        manager.setAccessible(true);
        // A null target works because the field is static. If the field is renamed,
        // getDeclaredField throws and every test fails here.
        manager.set(null, null);
        // Clears purchases, connections, the open flow, the next code and the details count, but
        // not the catalogue, which Host loads again.
        BillingClient.reset();
        products = tmp.newFile("products.json");
        // A fresh copy for each test, because some tests overwrite the list that the server
        // serves.
        Files.copy(Paths.get("stubs/products.json"), products.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void tearDown() {
        // Frees the server's port. host is still null when a test stops before building one.
        if (host != null) host.server.stop();
    }

    private void start(boolean directQuery) throws Exception {
        // Set before the activity is built. Otherwise the value left by the previous test would
        // stay in the shared AppConfig.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).iapSettings = directQuery;
        host = new Host(products);
        // The count runs from the reset in setUp, so start expects the app's launch with the
        // shipped list to make exactly two answered details queries.
        host.awaitDetails(2);
    }

    private String last() {
        List<String> scripts = host.scripts();
        // Throws IndexOutOfBoundsException when no script has run yet.
        return scripts.get(scripts.size() - 1);
    }

    /** The JSON that a script hands to the page's function. */
    private static JSONObject argument(String script) throws Exception {
        // Takes the text between the first '(' and the last ')'. For example,
        // cb({"success":true}); gives {"success":true}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private JSONArray infoProducts() throws Exception {
        host.open("app://iap/info?callback=cb");
        // open has already idled the main looper, so the answer is the newest script when this
        // reads it.
        return argument(last()).getJSONObject("inAppPurchases").getJSONArray("products");
    }

    private void assertError(String error) throws Exception {
        // Checks that the newest script calls cb with success false and exactly this error text.
        assertTrue(last().startsWith("cb("));
        assertFalse(argument(last()).getBoolean("success"));
        assertEquals(error, argument(last()).getString("error"));
    }

    @Test
    public void startConnectsAndCachesStoreDetailsOfListedProducts() throws Exception {
        start(false);
        // BillingClient counts clients whose startConnection was answered 0 and that have not
        // ended their connection.
        assertEquals(1, BillingClient.connections());
        JSONArray listed = infoProducts();
        assertEquals(2, listed.length());
        assertEquals("100 Coins (Shop)", listed.getJSONObject(0).getString("title"));
        assertEquals("subs", listed.getJSONObject(1).getString("type"));
    }

    @Test
    public void pageReadyGetsInfoThenPurchasesOnItsOwnHostOnly() throws Exception {
        start(false);
        // Clearing first leaves only the scripts that the finished page triggers.
        host.scripts().clear();
        host.finishLoading();
        // Two scripts are expected: the info, then the purchase list, which is empty because
        // nothing has been bought since the reset.
        assertEquals(2, host.scripts().size());
        JSONObject offer = argument(host.scripts().get(0)).getJSONObject("inAppPurchases").getJSONArray("products")
                .getJSONObject(1).getJSONArray("subscriptionOfferDetails").getJSONObject(0);
        assertEquals("premium-monthly-offer", offer.getString("offerToken"));
        assertEquals("$4.99", offer.getJSONArray("pricingPhases").getJSONObject(0).getString("formattedPrice"));
        assertEquals(0, argument(host.scripts().get(1)).getJSONArray("allPurchases").length());

        // Robolectric loads nothing but records this URL, so the finishing below reports the new
        // address.
        host.webView.loadUrl("https://elsewhere.example.org/");
        host.scripts().clear();
        host.finishLoading();
        // Only the info is expected now: the page's host is not the configured page's host, so no
        // purchase list is sent.
        assertEquals(1, host.scripts().size());
        assertFalse(host.scripts().get(0).contains("allPurchases"));
    }

    @Test
    public void buyLaunchesStoreFlowWithLinkValues() throws Exception {
        start(false);
        // DEFERRED is given by name in the link and must reach the store as a number.
        host.open("app://purchase/premium_monthly?offerToken=premium-monthly-offer"
                + "&previousPurchaseToken=old-token&replacementMode=DEFERRED&callback=cb");
        JSONObject flow = BillingClient.openFlow();
        assertEquals("premium_monthly", flow.getString("productId"));
        assertEquals("premium-monthly-offer", flow.getString("offerToken"));
        assertEquals("old-token", flow.getString("oldPurchaseToken"));
        // On this path DEFERRED arrives as replacementMode 6. The direct-path test below expects
        // prorationMode 4.
        assertEquals(6, flow.getInt("replacementMode"));
        // A launch that the store accepts is answered at once with success, before the user
        // completes or cancels the flow.
        assertEquals("cb({\"success\":true});", last());
    }

    @Test
    public void directPathBuysWithProrationModeAndAnswersInfo() throws Exception {
        start(true);
        // The direct path needs no offerToken and takes prorationMode rather than replacementMode.
        host.open("app://purchase/premium_monthly?previousPurchaseToken=old-token&prorationMode=DEFERRED&callback=cb");
        JSONObject flow = BillingClient.openFlow();
        assertEquals("premium_monthly", flow.getString("productId"));
        assertEquals("old-token", flow.getString("oldPurchaseToken"));
        assertEquals(4, flow.getInt("prorationMode"));
        assertEquals("cb({\"success\":true});", last());
        assertEquals("coins_100", infoProducts().getJSONObject(0).getString("productID"));
        assertEquals(4, argument(last()).getJSONObject("inAppPurchases").getInt("libraryVersion"));
    }

    @Test
    public void completedPurchasesAreAcknowledgedAndSentInAppFirst() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Moving the default zone off UTC means the purchaseTimeString check below proves the time
        // is written in UTC, not local time. finally restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        try {
            start(true);
            host.open("app://purchase/premium_monthly?callback=cb");
            // The purchase update is posted to the main looper, so idle must run before the next
            // link.
            BillingClient.completePurchase();
            host.idle();
            host.open("app://purchase/coins_100?callback=cb");
            BillingClient.completePurchase();
            host.idle();
        } finally {
            TimeZone.setDefault(zone);
        }
        // The newest script holds both purchases. The coins purchase was bought second but comes
        // first, so in-app purchases are listed before subscriptions.
        JSONArray all = argument(last()).getJSONArray("allPurchases");
        assertEquals(2, all.length());
        JSONObject coins = all.getJSONObject(0);
        assertEquals("coins_100", coins.getString("productID"));
        assertEquals("[\"coins_100\"]", coins.getJSONArray("productIDs").toString());
        assertEquals("purchased", coins.getString("purchaseStateString"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, a purchaseTime of 0 must read 1970-01-01T00:00:00.000, with milliseconds
        // and no zone suffix.
        assertEquals(utc.format(new Date(coins.getLong("purchaseTime"))), coins.getString("purchaseTimeString"));
        assertEquals("premium_monthly", all.getJSONObject(1).getString("productID"));
        // completePurchase records each purchase unacknowledged, so true here shows that both were
        // acknowledged after purchase.
        assertTrue(coins.getBoolean("acknowledged") && all.getJSONObject(1).getBoolean("acknowledged"));

        host.open("app://purchase/coins_100?callback=cb");
        // Counted after the launch's own success callback. A cancelled flow must add no script.
        int sent = host.scripts().size();
        BillingClient.cancelPurchase();
        host.idle();
        assertEquals(sent, host.scripts().size());
    }

    @Test
    public void infoCallsBackOnlyWhenAskedTo() throws Exception {
        start(false);
        int sent = host.scripts().size();
        // Without a callback parameter, no script runs at all.
        host.open("app://iap/info");
        assertEquals(sent, host.scripts().size());
        host.open("app://iap/info?callback=cb");
        assertTrue(last().startsWith("cb({\"inAppPurchases\":{"));
    }

    @Test
    public void refreshReplacesCachedDetails() throws Exception {
        start(false);
        // The list now names a single in-app product, and refresh has to fetch it from the server
        // again.
        Files.write(products.toPath(), "{\"inappProducts\":[\"coins_100\"]}".getBytes("UTF-8"));
        host.open("app://iap/refresh");
        // Three answers in all: the two from start and one from the refresh.
        host.awaitDetails(3);
        assertEquals(1, infoProducts().length());
    }

    @Test
    public void manageSubscriptionsOpensStorePage() throws Exception {
        start(false);
        host.open("app://iap/manageAllSubscriptions");
        // Robolectric records each started intent; getNextStartedActivity returns them in turn,
        // and null when none was started.
        Intent all = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, all.getAction());
        assertEquals("http://play.google.com/store/account/subscriptions", all.getDataString());
        host.open("app://iap/manageSubscription?productID=premium_monthly");
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium_monthly&package=app.web",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
        host.open("app://iap/manageSubscription");
        // Without productID, no activity is started.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void pauseDisconnectsAndResumeSendsPurchasesAgain() throws Exception {
        start(false);
        host.finishLoading();
        // Pausing must end the connection. Resuming must reconnect and, since the page has
        // finished, send the purchase list again.
        host.controller.pause();
        assertEquals(0, BillingClient.connections());
        host.scripts().clear();
        host.controller.resume();
        // The reconnection's answer is posted to the main looper, so idle runs before the count.
        host.idle();
        assertEquals(1, BillingClient.connections());
        assertEquals(0, argument(last()).getJSONArray("allPurchases").length());
    }

    @Test
    public void purchaseErrorsAreCalledBack() throws Exception {
        start(false);
        // An extra path segment after the id must be refused as an invalid product id.
        host.open("app://purchase/premium_monthly/extra?callback=cb");
        assertError("Invalid product id");
        host.open("app://purchase/premium_monthly?callback=cb");
        assertError("Missing 'offerToken', could not continue purchase");
        // gems_500 has no cached details. coins_100 is an in-app product, so it carries no
        // subscription offers.
        host.open("app://purchase/gems_500?offerToken=t&callback=cb");
        assertError("Could not find details for product gems_500");
        host.open("app://purchase/coins_100?offerToken=t&callback=cb");
        assertError("Subscription Offer Details is null");
        // answerNextWith fails only the next store call, which here is the purchase's details
        // query.
        BillingClient.answerNextWith(6);
        host.open("app://purchase/premium_monthly?offerToken=t&callback=cb");
        assertError("Error get product details: response code 6");
        // Called without idling, so the details query has already taken its code 0 but is not yet
        // answered. The 7 set next then goes to the launch that follows the answer.
        shadowOf(host.webView).getWebViewClient().shouldOverrideUrlLoading(host.webView,
                "app://purchase/premium_monthly?offerToken=t&callback=cb");
        BillingClient.answerNextWith(7); // the launch, after the details query
        host.idle();
        assertError("Error initiating purchase: response code 7");
        // A refused launch leaves no flow open.
        assertNull(BillingClient.openFlow());
    }

    @Test
    public void directPathErrorsAreCalledBack() throws Exception {
        start(true);
        host.open("app://purchase/gems_500?callback=cb");
        assertError("Could not find details for product gems_500");
        BillingClient.answerNextWith(6);
        host.open("app://purchase/coins_100?callback=cb");
        assertError("Error getting sku details: response code 6");
        // The same order as above: the details query takes 0 now, and the launch after it takes 7.
        shadowOf(host.webView).getWebViewClient().shouldOverrideUrlLoading(host.webView, "app://purchase/coins_100?callback=cb");
        BillingClient.answerNextWith(7);
        host.idle();
        assertError("Error initiating purchase: response code 7");
    }

    @Test
    public void nothingIsOfferedBeforeDetailsLoad() throws Exception {
        // An empty list names no products. start would wait out its full timeout for two details
        // answers, so the host is built directly.
        Files.write(products.toPath(), "{}".getBytes("UTF-8"));
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).iapSettings = false;
        host = new Host(products);
        host.idle();
        host.open("app://iap/info?callback=cb");
        // The newest script must not be a cb call, because info sends nothing before details load.
        // last needs some earlier script to exist.
        assertFalse(last().startsWith("cb("));
        host.open("app://purchase/premium_monthly?offerToken=t&callback=cb");
        assertError("Attempt to purchase item without productDetails");
    }

    @Test
    public void failedDetailsQueryKeepsCachedDetails() throws Exception {
        start(false);
        Files.write(products.toPath(), "{\"inappProducts\":[\"coins_100\"]}".getBytes("UTF-8"));
        // The refresh's query is answered with 6, and the two products cached at start are
        // expected to stay.
        BillingClient.answerNextWith(6);
        host.open("app://iap/refresh");
        host.awaitDetails(3);
        assertEquals(2, infoProducts().length());
    }
}
