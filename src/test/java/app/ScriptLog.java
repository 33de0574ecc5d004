/*
 * Appends each script before calling the base shadow, so Host can read the full history while
 * ShadowWebView's own record still updates. Each WebView has its own shadow and list, and the list
 * only grows until cleared.
 */
package app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that a WebView runs, where Robolectric's own WebView keeps the last. */
@Implements(WebView.class)
public class ScriptLog extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
