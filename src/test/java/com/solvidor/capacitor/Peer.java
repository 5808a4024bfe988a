package com.solvidor.capacitor;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The other party of a call: the app's own SolvidorPlugin, recording what its callback hears. */
class Peer {

    final SolvidorPlugin plugin = new SolvidorPlugin(RuntimeEnvironment.getApplication());
    final List<Object[]> heard = new ArrayList<>();

    Peer(String sessionId) {
        plugin.setCallback((SolvidorPlugin.SolvidorPluginCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class<?>[] { SolvidorPlugin.SolvidorPluginCallback.class },
            (proxy, method, args) -> {
                heard.add(new Object[] { method.getName(), args });
                return null;
            }));
        plugin.initSession("key", sessionId);
        plugin.connect("role=publisher&connection_data=peer");
        idle();
    }

    /** The arguments of the last callback of that name, or null when none came. */
    Object[] last(String callback) {
        idle();
        Object[] found = null;
        for (Object[] event : heard) {
            if (event[0].equals(callback)) {
                found = (Object[]) event[1];
            }
        }
        return found;
    }

    void publish() {
        plugin.initPublisher("peer", true, true, "front", true, 40000, 15, "MEDIUM");
        plugin.publish();
        idle();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
