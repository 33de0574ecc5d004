/*
 * Loads the configured page into a WebView with JavaScript on and relays the page's app-scheme
 * links, lifecycle calls and activity results to one BillingPlugin. The plug-in answers the page
 * through runJavascript. onCreate initializes the plug-in with the application context and
 * registers its purchase receiver before the page is loaded. loadingFinished starts false and
 * becomes true when any page finishes; onResume passes it on each time.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.billing.BillingPlugin;
import core.AppConfig;
import core.PluginContext;
import core.WebHost;

/**
 * Shows the page that the settings name and hands the links that it opens with the app's own scheme
 * (e.g. app://purchase/&lt;id&gt;?offerToken=…&amp;callback=cb, app://iap/info?callback=cb) to the billing plug-in.
 */
public class MainActivity extends Activity implements WebHost {
    static final String SCHEME = "app";

    private final BillingPlugin billingPlugin = new BillingPlugin();
    private WebView webView;
    private boolean loadingFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!SCHEME.equals(uri.getScheme())) return false;
                // Each query parameter becomes one string entry. For a repeated name,
                // getQueryParameter keeps only the first value, so ?a=1&a=2 gives {"a":"1"}.
                Map<String, String> queries = new HashMap<>();
                for (String name : uri.getQueryParameterNames()) {
                    queries.put(name, uri.getQueryParameter(name));
                }
                billingPlugin.handleUri(MainActivity.this, uri, new JSONObject(queries));
                // Returns true even when handleUri reports it did not take the link, so an
                // app-scheme link never reaches the WebView's loader.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including later navigations, so the plug-in gets
                // onResume with true once per page load.
                loadingFinished = true;
                billingPlugin.onResume(MainActivity.this, true);
            }
        });
        setContentView(webView);

        // Both calls come before loadUrl, so the plug-in is ready before the page can open any
        // link.
        billingPlugin.initialize(new PluginContext(getApplicationContext()));
        billingPlugin.registerPurchaseReceiver(this, true);
        webView.loadUrl(AppConfig.getInstance(this).initialUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onResume right after onCreate, so the first call passes false; later
        // resumes pass true once a page has finished.
        billingPlugin.onResume(this, loadingFinished);
    }

    @Override
    protected void onPause() {
        // The plug-in pauses before the superclass call. In onResume it resumes after it.
        billingPlugin.onPause(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        billingPlugin.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void runJavascript(String js) {
        // No callback is given, so the script's result is dropped. Like all WebView calls, this
        // must run on the thread that created the WebView.
        webView.evaluateJavascript(js, null);
    }

    @Override
    public WebView getWebView() {
        return webView;
    }
}
