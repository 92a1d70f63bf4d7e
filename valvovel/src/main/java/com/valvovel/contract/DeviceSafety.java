package com.valvovel.contract;

/**
 * When the device may take injected input. Every false or unknown safety input blocks injection.
 */
public final class DeviceSafety {
    private DeviceSafety() {}

    /**
     * Null when injection is safe, otherwise the first reason against it: the input monitor, then
     * the human's input, then the screen (null screenOn means unknown), then the keyguard.
     */
    public static String injectionBlockReason(boolean monitorOk, PhysicalInputTracker.State input,
                                              Boolean screenOn, boolean keyguardLocked) {
        if (!monitorOk) return "INPUT_MONITOR_UNHEALTHY";
        // Only IDLE lets injection through. ACTIVE and UNKNOWN both block, with different reasons.
        if (input != PhysicalInputTracker.State.IDLE) {
            return input == PhysicalInputTracker.State.ACTIVE ? "HUMAN_INPUT_ACTIVE" : "HUMAN_INPUT_STATE_UNKNOWN";
        }
        // The null check comes first because unboxing a null screenOn in the next line would
        // throw.
        if (screenOn == null) return "SCREEN_STATE_UNKNOWN";
        if (!screenOn) return "SCREEN_OFF";
        if (keyguardLocked) return "KEYGUARD_LOCKED";
        return null;
    }

    /**
     * Whether an injection block reason also blocks screen control (waking, sleeping, unlocking).
     * The screen and keyguard reasons do not, since screen control is how they are cleared; any
     * other reason does, because a human may be using the phone.
     */
    public static boolean blocksScreenControl(String reason) {
        // A null reason means injection is allowed, so screen control is not blocked either.
        return reason != null && !"SCREEN_STATE_UNKNOWN".equals(reason)
            && !"SCREEN_OFF".equals(reason) && !"KEYGUARD_LOCKED".equals(reason);
    }
}
