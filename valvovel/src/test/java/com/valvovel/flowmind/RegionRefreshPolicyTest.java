package com.valvovel.flowmind;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegionRefreshPolicyTest {
    private final RegionRefreshPolicy policy = new RegionRefreshPolicy();

    @Test
    public void failureTimeAndRetryGates() {
        // Four failures at 0 to 3 s. With the fifth at 5 s the streak still began at 0, so
        // resolving opens at 120 000 ms.
        for (int i = 0; i < 4; i++) policy.failed(i * 1000L, false);
        assertFalse(policy.shouldResolve(500_000L));            // four failures are not enough
        policy.failed(5_000L, false);
        assertFalse(policy.shouldResolve(119_999L));            // streak began at 0
        assertTrue(policy.shouldResolve(120_000L));
        // After an attempt, the next opens 600 000 ms later: 120 000 + 600 000 = 720 000.
        policy.attempted(120_000L);
        assertFalse(policy.shouldResolve(719_999L));
        assertTrue(policy.shouldResolve(720_000L));
        policy.connected();
        for (int i = 0; i < 5; i++) policy.failed(800_000L, false);
        assertFalse(policy.shouldResolve(919_999L));            // a new streak waits its two minutes
        assertTrue(policy.shouldResolve(920_000L));
    }

    @Test
    public void migratedSkipsTheFailureGates() {
        // A migrated failure opens resolving at once, with no streak needed.
        policy.failed(1_000L, true);
        assertTrue(policy.shouldResolve(1_000L));
        policy.attempted(1_000L);
        assertFalse(policy.shouldResolve(500_000L));            // the mark was cleared by the attempt
        policy.failed(2_000L, true);
        // 61 000 is 60 s after the attempt at 1 000, not after the failure at 2 000.
        assertFalse(policy.shouldResolve(60_999L));
        assertTrue(policy.shouldResolve(61_000L));
        policy.connected();
        assertFalse(policy.shouldResolve(10_000_000L));
    }
}
