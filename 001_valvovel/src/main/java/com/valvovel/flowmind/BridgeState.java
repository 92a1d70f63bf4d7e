package com.valvovel.flowmind;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted bridge flags and the last boot-recovery status. */
public final class BridgeState {
    private static final String FILE = "bridge";

    private BridgeState() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static boolean isAdvancedMode(Context context) {
        return prefs(context).getBoolean("advanced_mode", false);
    }

    public static void setStopped(Context context, boolean stopped) {
        prefs(context).edit().putBoolean("stopped", stopped).apply();
    }

    public static void setAdvancedMode(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("advanced_mode", enabled).apply();
    }

    /** The outcome of the last pairing attempt, as {@link PairOutcome#name()}, or null. */
    public static String lastPair(Context context) {
        return prefs(context).getString("last_pair", null);
    }

    static void setLastPair(Context context, PairOutcome outcome) {
        prefs(context).edit().putString("last_pair", outcome.name()).apply();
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
