/*
 * Turns screen on/off broadcasts and changes of the default network into "screen" and "net"
 * records in the fault log. start registers a broadcast receiver and a default-network callback on
 * the application context, and stop unregisters whichever of them is held. A registration that
 * throws leaves its field null, so stop skips it. Network reports are collapsed so that only a
 * change of type is recorded.
 */
package com.valvovel.flowmind.diag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

/** Observes screen and network state into the fault log. */
public final class FaultWatch {

    private final Context context;
    private BroadcastReceiver screen;
    private ConnectivityManager.NetworkCallback network;
    /**
     * Last network type recorded; because it starts empty, the first report is always logged.
     */
    private String lastNetwork = "";

    public FaultWatch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        // A second start returns here while the receiver is still held, so the receiver and
        // callback are not registered twice.
        if (screen != null) return;
        screen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A null intent or null action matches neither constant, so nothing is recorded.
                String action = intent == null ? "" : intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    FaultLog.record("screen", "on", true);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    FaultLog.record("screen", "on", false);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            // On SDK 33 and above, the overload with RECEIVER_NOT_EXPORTED keeps other apps from
            // sending to this receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(screen, filter);
            }
        } catch (RuntimeException ignored) {
            screen = null;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager != null) {
            network = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network net, NetworkCapabilities caps) {
                    // Capability updates often repeat with the same transport; note drops those
                    // repeats.
                    note(type(caps));
                }

                @Override
                public void onLost(Network net) {
                    note("none");
                }
            };
            try {
                manager.registerDefaultNetworkCallback(network);
            } catch (RuntimeException ignored) {
                network = null;
            }
        }
    }

    public void stop() {
        if (screen != null) {
            try {
                context.unregisterReceiver(screen);
            } catch (RuntimeException ignored) {
            }
            screen = null;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager != null && network != null) {
            try {
                manager.unregisterNetworkCallback(network);
            } catch (RuntimeException ignored) {
            }
        }
        // Cleared even when unregistering threw, so a later start registers a fresh callback.
        network = null;
    }

    /**
     * Synchronized so the check and the update of lastNetwork cannot interleave when callbacks run
     * on different threads.
     */
    private synchronized void note(String type) {
        if (type.equals(lastNetwork)) return;
        lastNetwork = type;
        FaultLog.record("net", "type", type);
    }

    static String type(NetworkCapabilities caps) {
        if (caps == null) return "none";
        // Wi-Fi wins over cellular when a network reports both; any other transport, such as
        // Ethernet, is "other".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        return "other";
    }
}
