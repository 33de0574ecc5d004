/*
 * Reads the settings JSON from the app's assets once and keeps them in a process-wide object whose
 * fields are public and writable. Every later getInstance returns that same object, so a change to
 * a field is seen by every caller.
 */
package core;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, read once from assets/appConfig.json.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";
    /**
     * Created by the first getInstance and kept for the life of the process. The context passed to
     * later calls is ignored.
     */
    private static AppConfig instance;

    /** The address of the page that the app opens. */
    public String initialUrl;
    public boolean iapEnabled;
    /** True: products' details come from direct SKU queries; false: through ProductManager. */
    public boolean iapSettings;
    /** The URL of the products list. */
    public String iapProducts;

    private AppConfig(Context context) {
        try (InputStream in = context.getAssets().open("appConfig.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            // A missing key gives an empty string or false without an error.
            initialUrl = json.optString("initialUrl");
            iapEnabled = json.optBoolean("iapEnabled");
            iapSettings = json.optBoolean("iapSettings");
            iapProducts = json.optString("iapProducts");
        } catch (IOException | JSONException e) {
            // A missing asset or malformed JSON is only logged. The object is still returned and
            // cached with its remaining fields at null or false, and the file is never read again.
            Log.e(TAG, "Error reading appConfig.json", e);
        }
    }

    /**
     * Synchronized, so two threads cannot each build an instance.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }
}
