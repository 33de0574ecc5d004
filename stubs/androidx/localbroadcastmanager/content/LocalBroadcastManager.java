// Stand-in for androidx's LocalBroadcastManager, which the registries here don't serve: delivers each intent on the
// main looper to the receivers whose filter matches its action, within this app.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void sendBroadcast(Intent intent) {
        for (int i = 0; i < receivers.size(); i++) {
            // Only the action is compared in this stub, unlike androidx, which also matches a
            // filter's data, type and categories.
            if (filters.get(i).hasAction(intent.getAction())) {
                BroadcastReceiver receiver = receivers.get(i);
                mainHandler.post(() -> receiver.onReceive(appContext, intent));
            }
        }
    }
}
