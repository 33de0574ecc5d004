/*
 * Declares the hooks that an activity calls on a plug-in: setup, lifecycle, activity results,
 * links and the purchase receiver. Each hook that takes an activity requires a type that is both
 * an Activity and a WebHost. A plug-in can therefore start screens and also run script in the
 * page.
 */
package core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * The hooks through which the app's activity drives a plug-in.
 */
public abstract class BasePlugin {
    public abstract void initialize(PluginContext pluginContext);

    /**
     * loadingFinished is false until the host's page has finished loading.
     */
    public abstract <T extends Activity & WebHost> void onResume(T activity, boolean loadingFinished);

    public abstract <T extends Activity & WebHost> void onPause(T activity);

    public abstract <T extends Activity & WebHost> void onActivityResult(T activity, int requestCode, int resultCode, Intent data);

    /**
     * Returns true when the plug-in has taken the link; queries holds its query parameters.
     */
    public abstract <T extends Activity & WebHost> boolean handleUri(T activity, Uri uri, JSONObject queries);

    public abstract <T extends Activity & WebHost> void registerPurchaseReceiver(T activity, boolean isTrustedUriString);
}
