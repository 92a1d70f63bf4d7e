package com.valvovel.flowmind;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted bridge flags and the last boot-recovery status. */
final class BridgeState {
    private static final String FILE = "bridge";

    private BridgeState() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static boolean isStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    static boolean isAdvancedMode(Context context) {
        return prefs(context).getBoolean("advanced_mode", false);
    }

    static boolean isAutostart(Context context) {
        return prefs(context).getBoolean("autostart", true);
    }

    static boolean restoresWirelessOnBoot(Context context) {
        return prefs(context).getBoolean("restore_wireless", false);
    }

    static boolean mayStartOnBoot(Context context) {
        return isAutostart(context) && !isStopped(context);
    }

    static boolean mayResumeAfterUpgrade(Context context) {
        return !isStopped(context);
    }

    static synchronized void bootRecoveryStatus(Context context, String status) {
        prefs(context).edit().putString("boot_recovery_status", status).apply();
    }
}
