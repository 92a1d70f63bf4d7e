package com.valvovel.flowmind;

/**
 * The state the tunnel loop drives a region refresh from, kept pure so the
 * "how many failures before asking again" decision is testable without a clock,
 * a socket or an Android runtime.
 */
final class RegionRefreshPolicy {
    /** Connection failures before a refresh may even be asked for. */
    static final int FAILURES_BEFORE_RESOLVE = 5;

    /** Minimum continuous failure time before a refresh may be asked for. */
    static final long FAILING_FOR_MS = 120_000L;

    /**
     * Shortest gap between two refresh attempts in the same failure streak.
     * Together with the gates this lands the trigger at 5 failures spread over
     * at least two minutes and no more than one refresh per ten minutes.
     */
    static final long RETRY_AFTER_FAILURES_MS = 600_000L;

    /**
     * Shortest gap after the current address was marked stale. There is no
     * five-failure rule to wait out here.
     */
    static final long RETRY_AFTER_MIGRATED_MS = 60_000L;

    private boolean migrated;
    private int failures;
    /**
     * Long.MIN_VALUE means never, so the first attempt is not held back by any gap.
     */
    private long failingSince = Long.MIN_VALUE;
    private long lastAttempt = Long.MIN_VALUE;

    /** A connection ended the failure streak. */
    synchronized void connected() {
        failures = 0;
        failingSince = Long.MIN_VALUE;
        migrated = false;
    }

    /**
     * One dial failed. {@code migratedNow} marks the current address as
     * proven stale.
     */
    synchronized void failed(long now, boolean migratedNow) {
        // The streak start is set only on the first failure; connected() resets it.
        if (failures == 0) failingSince = now;
        failures++;
        if (migratedNow) migrated = true;
    }

    /** Whether a refresh should be asked for right now. */
    synchronized boolean shouldResolve(long now) {
        // A stale mark skips the failure-count and two-minute gates and waits only one minute
        // after the last attempt.
        if (migrated) return elapsed(now, lastAttempt, RETRY_AFTER_MIGRATED_MS);
        if (failures < FAILURES_BEFORE_RESOLVE) return false;
        // Example: with five failures from t=0, the first refresh is allowed at t=120000 ms and
        // the next no sooner than t=720000 ms.
        if (failingSince == Long.MIN_VALUE || now - failingSince < FAILING_FOR_MS) return false;
        return elapsed(now, lastAttempt, RETRY_AFTER_FAILURES_MS);
    }

    /** An attempt was made; records its time and clears the migrated mark. */
    synchronized void attempted(long now) {
        lastAttempt = now;
        // After this, a new refresh needs either a new stale mark or the failure gates.
        migrated = false;
    }

    private static boolean elapsed(long now, long since, long separation) {
        // MIN_VALUE is tested first, since now minus MIN_VALUE would overflow.
        return since == Long.MIN_VALUE || now - since >= separation;
    }
}
