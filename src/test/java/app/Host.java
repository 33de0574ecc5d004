/*
 * Builds the app's whole runtime for a test: a ProductsServer for the given list, with AppConfig's
 * iapProducts pointed at it, BillingClient's catalogue, and a MainActivity taken through setup,
 * which runs create, start and resume. The helpers replay what a page and its WebView would do.
 * Each helper idles the main looper, so posted store answers and broadcasts have run before it
 * returns.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import core.AppConfig;
import server.ProductsServer;

/**
 * The host's part, under Robolectric: serves the products list on a loopback port and points the settings at it,
 * fills the stand-in store's catalogue from stubs/catalogue.json, starts the main activity and plays its page.
 */
class Host {
    final ProductsServer server;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;

    Host(File productsList) throws Exception {
        server = new ProductsServer(productsList);
        // Set before the activity is built, so any fetch of the list from then on reaches this
        // server. It also changes the shared AppConfig for later tests.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).iapProducts = server.url();
        // The path is relative to the working directory, as stubs/products.json is in the tests.
        BillingClient.setCatalogue(new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), "UTF-8")));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getWebView();
    }

    /** Runs what is due on the main looper until the store has answered this many details queries (10 s at most). */
    void awaitDetails(int answered) throws InterruptedException {
        // Gives up without an error if the count is never reached. The sleep gives work on other
        // threads time to post its results.
        for (int i = 0; i < 1000 && BillingClient.detailsAnswered() < answered; i++) {
            idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever the final answer posted.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void finishLoading() {
        // Calls the client's callback directly, because Robolectric loads no page. The URL is the
        // last one passed to loadUrl.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        idle();
    }

    /** The page opens a link. */
    void open(String url) {
        // The return value is ignored, so a link the activity declines is not loaded here either.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
    }

    List<String> scripts() {
        // The cast throws ClassCastException unless ScriptLog is the shadow in use for WebView.
        return ((ScriptLog) Shadow.extract(webView)).scripts;
    }
}
