package com.capacitorjs.plugins.pushnotifications;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The push plugin's part in incoming VoIP calls: it carries CutOffCall pushes to the call screen,
 * and hands a picked-up call, which reaches MainActivity as extras of its launch intent, to the web
 * layer's pushNotificationActionPerformed listeners.
 */
@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {

    private static final MutableLiveData<Bundle> cutOffCallLiveData = new MutableLiveData<>();

    public static MutableLiveData<Bundle> getCutOffCallLiveData() {
        return cutOffCallLiveData;
    }

    @Override
    public void load() {
        // A call picked up while the app was not running arrives with the activity's first intent.
        handleOnNewIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null || !"pickup".equals(extras.getString("voip_action"))) {
            return;
        }
        JSObject data = new JSObject();
        for (String key : extras.keySet()) {
            data.put(key, extras.getString(key));
        }
        JSObject notification = new JSObject();
        notification.put("data", data);
        JSObject action = new JSObject();
        action.put("actionId", "tap");
        action.put("notification", notification);
        // Kept until a listener is added, since the web layer may not have loaded yet.
        notifyListeners("pushNotificationActionPerformed", action, true);
    }
}
