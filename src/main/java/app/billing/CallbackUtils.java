/*
 * Builds JavaScript callback calls from a callback name and a JSON response, and runs them in the
 * page when the given Context implements WebHost. Error responses take the shape {"success":
 * false, "error": message}. Both send methods return without doing anything when the callback name
 * is null or empty.
 */
package app.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import core.MessageUtils;
import core.WebHost;

public class CallbackUtils {

    private static final String TAG = "CallbackUtils";

    /**
     * If put throws, the exception is printed and an empty object is returned rather than null.
     */
    public static JSONObject buildJsonObject(String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A Context that is not a WebHost receives nothing, and no error is raised.
     */
    public static void sendToWebView(Context activity, String javascript) {
        if (activity instanceof WebHost) {
            ((WebHost) activity).runJavascript(javascript);
        }
    }

    // sends callback to webview
    public static void sendCallback(Context activity, String callbackName, JSONObject response) {
        if (TextUtils.isEmpty(callbackName)) return;
        sendToWebView(activity, MessageUtils.createJsForCallback(callbackName, response));
    }

    public static void sendErrorCallback(Context activity, String callbackName, String error) {
        if (TextUtils.isEmpty(callbackName)) return;
        // For example, error "timeout" produces {"success":false,"error":"timeout"}.
        JSONObject response = buildJsonObject("success", false);
        try {
            response.put("error", error);
        } catch (JSONException e) {
            Log.e(TAG, "sendErrorCallback: ", e);
        }
        sendToWebView(activity, MessageUtils.createJsForCallback(callbackName, response));
    }
}
