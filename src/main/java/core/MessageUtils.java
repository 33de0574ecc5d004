/*
 * Builds scripts that call a page function, and compares a URL's host with the configured page's
 * host.
 */
package core;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class MessageUtils {
    /**
     * The script that calls the page's function name with data.
     */
    public static String createJsForCallback(String name, JSONObject data) {
        // Joins the parts as they are: cb with {"success":true} gives cb({"success":true});.
        return name + "(" + data + ");";
    }

    /**
     * True when url is on the host of the page that the app opens.
     */
    public static boolean isTrustedUrl(String url, Context context) {
        String host = Uri.parse(url).getHost();
        // The hosts must be equal strings. A URL with no host always gives false.
        return host != null && host.equals(Uri.parse(AppConfig.getInstance(context).initialUrl).getHost());
    }
}
