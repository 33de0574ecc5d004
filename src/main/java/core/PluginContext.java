/*
 * Gives plug-ins their own Context type; every call goes to the wrapped base context.
 */
package core;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The Context handed to a plug-in's initialize.
 */
public class PluginContext extends ContextWrapper {
    public PluginContext(Context base) {
        super(base);
    }
}
