/*
 * Restores wireless debugging after boot by polling: each tick checks the boot preferences in
 * BridgeState, developer options, the secure-settings permission and whether the active network is
 * Wi-Fi, then sets adb_wifi_enabled to 1 at most once. Every terminal outcome goes through finish,
 * which latches finished and records a status string, so later ticks return at once. While the
 * preferences or Wi-Fi are not ready, tick returns without finishing and a later call retries,
 * until 120 seconds after construction.
 */
package com.valvovel.flowmind;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

final class BootWirelessRecovery {

    private final Context context;
    /**
     * Construction time on the elapsed-since-boot clock, which keeps counting during sleep and
     * ignores wall-clock changes, so the timeout cannot be skewed by a time update.
     */
    private final long started = SystemClock.elapsedRealtime();
    private boolean finished;

    BootWirelessRecovery(Context context) {
        this.context = context;
    }

    void tick() {
        if (finished) return;
        if (!BridgeState.mayStartOnBoot(context) || !BridgeState.restoresWirelessOnBoot(context)) {
            finish("disabled");
            return;
        }
        if (!BridgeState.isAdvancedMode(context)) {
            finish("advanced_off");
            return;
        }
        // Example: constructed at 5,000 ms and ticked at 125,001 ms gives 120,001, which exceeds
        // 120,000 and ends with wifi_timeout.
        if (SystemClock.elapsedRealtime() - started > 120_000L) {
            finish("wifi_timeout");
            return;
        }
        try {
            final boolean developer = Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                    0) == 1;
            final boolean secure = context.checkSelfPermission(
                    Manifest.permission.WRITE_SECURE_SETTINGS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            // With no ConnectivityManager or no capabilities, wifi is false, so the tick waits
            // rather than failing.
            final NetworkCapabilities capabilities = connectivity == null ? null
                    : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            final boolean wifi = capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            if (!developer) {
                finish("developer_disabled");
                return;
            }
            if (!secure) {
                finish("permission_missing");
                return;
            }
            // The only exit that leaves finished false: developer and secure are already true
            // here, so this waits on autostart, a hard stop or Wi-Fi and retries on the next tick.
            if (!permitted(BridgeState.isAutostart(context), BridgeState.isStopped(context),
                    BridgeState.restoresWirelessOnBoot(context), developer, secure, wifi)) {
                return;
            }
            if (Settings.Global.getInt(
                    context.getContentResolver(), "adb_wifi_enabled", 0) == 1) {
                finish("wireless_already_enabled");
                return;
            }
            // Re-check the settings under the lock before switching wireless debugging on.
            synchronized (BridgeState.class) {
                if (!BridgeState.mayStartOnBoot(context)
                        || !BridgeState.restoresWirelessOnBoot(context)
                        || Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 1) {
                    finish("disabled");
                    return;
                }
                // A false result from putInt is recorded as denied instead of being retried.
                finish(Settings.Global.putInt(
                        context.getContentResolver(), "adb_wifi_enabled", 1)
                        ? "wireless_restore_requested"
                        : "wireless_restore_denied");
            }
        } catch (RuntimeException ignored) {
            // Any RuntimeException from the settings or connectivity calls ends recovery for good.
            finish("settings_denied");
        }
    }

    private void finish(String status) {
        finished = true;
        BridgeState.bootRecoveryStatus(context, status);
        Log.i("ValvovelBoot", "boot recovery: " + status);
    }

    /**
     * Pure and static, so the gating rule can be checked without a Context.
     */
    static boolean permitted(boolean autostart, boolean hardStop, boolean restore,
                             boolean developer, boolean secure, boolean wifi) {
        return autostart && !hardStop && restore && developer && secure && wifi;
    }
}
