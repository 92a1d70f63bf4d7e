package com.valvovel.flowmind;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted bridge flags and the last boot-recovery status. Writers hold the class lock, the one
 * BootWirelessRecovery takes to re-check the flags before it switches wireless debugging on.
 */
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

    public static synchronized void setStopped(Context context, boolean stopped) {
        prefs(context).edit().putBoolean("stopped", stopped).apply();
    }

    public static synchronized void setAdvancedMode(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("advanced_mode", enabled).apply();
    }

    /** The outcome of the last pairing attempt, as {@link PairOutcome#name()}, or null. */
    public static String lastPair(Context context) {
        return prefs(context).getString("last_pair", null);
    }

    /** A working pairing is what wireless debugging is restored on boot for. */
    static synchronized void setLastPair(Context context, PairOutcome outcome) {
        SharedPreferences.Editor editor = prefs(context).edit().putString("last_pair", outcome.name());
        if (!outcome.failed()) editor.putBoolean("restore_wireless", true);
        editor.apply();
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
