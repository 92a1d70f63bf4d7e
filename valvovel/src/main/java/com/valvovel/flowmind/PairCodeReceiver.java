package com.valvovel.flowmind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The code is deliberately one-shot and process-local. */
public final class PairCodeReceiver extends BroadcastReceiver {
    static final String ACTION_SUBMIT = "com.valvovel.flowmind.SUBMIT_PAIR_CODE";
    // Code waiting for BridgeService to pick it up via take().
    private static volatile String pending;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_SUBMIT.equals(intent.getAction())) return;
        String code = PairCodeInput.extractCode(intent);
        BridgeService service = BridgeService.current();
        // Only a well-formed six-digit pair code may start the service.
        if (service == null && code.matches("\\d{6}")) {
            // The code is set before the start so the service can take() it. It is cleared if the
            // start throws, so it is not left waiting.
            pending = code;
            try {
                context.startForegroundService(
                        new Intent(context, BridgeService.class).setAction("com.valvovel.flowmind.LOCAL_PAIR_SUBMIT"));
                return;
            } catch (RuntimeException cannotStart) {
                pending = null;
            }
        }
        // Also reached when no service runs and the code is not six digits, or the start failed.
        // decide then reports NO_SERVICE or BAD_FORMAT.
        boolean submitted = false;
        if (service != null && !code.isEmpty()) {
            // The code is set before submitPendingPairCode and cleared on failure, so a rejected
            // code cannot be taken later.
            pending = code;
            submitted = service.submitPendingPairCode();
            if (!submitted) pending = null;
        }
        switch (PairCodeBridge.decide(code, service != null, submitted)) {
            case BAD_FORMAT:
                // A bad input must not start the service.
                BridgeService.notifyPairResult("failed", "配对码应为 4-12 位数字");
                break;
            case NO_SERVICE:
                // Never report “已接管” when there is no running bridge service.
                pending = null;
                BridgeService.notifyPairResult("rejected", "桥接服务未运行，请先启动后再输入配对码");
                BridgeService.postEndedPairNotification(context,
                        "没有收到配对码：请在 VALVOVEL 里重新点“通过通知栏配对”");
                break;
            default:
                // DELIVERED is already handled by submitPendingPairCode(); SUBMIT_FAILED was cleared above.
                break;
        }
    }

    /**
     * Puts a code back for a later take(), overwriting any code already waiting.
     */
    static void restore(String code) {
        pending = code;
    }

    /** Consumes the code so it cannot be reused. */
    static String take() {
        String code = pending;
        pending = null;
        // Returns "" rather than null when nothing is waiting.
        return code == null ? "" : code;
    }
}
