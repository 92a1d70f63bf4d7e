package com.valvovel.flowmind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Restarts the bridge service after a reboot or after this app was upgraded,
 * each only when BridgeState allows it (mayStartOnBoot / mayResumeAfterUpgrade).
 * A start the system refuses is recorded via BridgeState.bootRecoveryStatus.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each trigger starts the service with its own action and its own denial status, so reboot
        // and upgrade recovery are recorded separately.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (BridgeState.mayStartOnBoot(context)) {
                start(context, "com.valvovel.flowmind.BOOT_RECOVER", "service_start_denied");
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            if (BridgeState.mayResumeAfterUpgrade(context)) {
                start(context, "com.valvovel.flowmind.UPGRADE_RECOVER", "upgrade_start_denied");
            }
        }
    }

    private static void start(Context context, String action, String deniedStatus) {
        // A refused start surfaces as a RuntimeException. It is recorded and logged by class name
        // only, and the receiver returns normally.
        try {
            context.startForegroundService(
                    new Intent(context, BridgeService.class).setAction(action));
        } catch (RuntimeException exception) {
            BridgeState.bootRecoveryStatus(context, deniedStatus);
            Log.w("ValvovelBoot", action + " denied: "
                    + exception.getClass().getSimpleName());
        }
    }
}
