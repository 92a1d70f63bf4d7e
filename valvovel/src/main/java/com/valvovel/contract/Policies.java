package com.valvovel.contract;

/** Small rules the daemon applies to injection, observations, actions and coordinates. */
public final class Policies {
    private Policies() {}

    /** Injection is allowed until the cancel flag is set. */
    public static boolean allowInjection(boolean cancelled) { return !cancelled; }

    /**
     * An observation may back an action while it is no older than the window (inclusive), has not
     * been used yet and is still the latest one.
     */
    public static boolean observationUsable(long ageMs, long windowMs, boolean consumed, boolean current) {
        // For example, with a window of 500 an age of 500 is usable and 501 is not.
        return !consumed && current && ageMs <= windowMs;
    }

    /** An in-flight action is always kept; a finished one while its age is within the window. */
    public static boolean retainAction(boolean finished, long ageMs, long windowMs) {
        // A finished action with window 1000 is kept at age 1000 and dropped at 1001.
        return !finished || ageMs <= windowMs;
    }

    /**
     * Whether every x,y pair lies on a width by height screen, 0 to width-1 and 0 to height-1. An
     * odd count of coordinates is an incomplete pair and fails.
     */
    public static boolean coordinatesWithin(int width, int height, int... xy) {
        // An empty list has no pairs and passes.
        if (xy.length % 2 != 0) return false;
        for (int i = 0; i < xy.length; i += 2) {
            // For example, on a width of 1080, x 1079 passes and x 1080 fails.
            if (xy[i] < 0 || xy[i] >= width || xy[i + 1] < 0 || xy[i + 1] >= height) return false;
        }
        return true;
    }
}
