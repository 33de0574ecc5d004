/*
 * MainActivity implements it, running scripts through evaluateJavascript.
 */
package core;

import android.webkit.WebView;

/**
 * What the app's activity offers plug-ins: its page's WebView and a way to run script in it.
 */
public interface WebHost {
    void runJavascript(String js);

    WebView getWebView();
}
