package com.valvovel.stubs.phone;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Stands in for the phone's running clock. Under Robolectric's paused looper SystemClock stands
 * still unless something advances it, so a wait measured with it (Client --poll-wait, the
 * daemon's ui_ms) would never end or always read 0. While started, a thread advances it with
 * the real time; closing stops it.
 */
public final class RunningClock {
    private RunningClock() {}

    /**
     * Time here moves in steps of about 5 ms, unlike the phone's steady clock.
     */
    public static AutoCloseable start() {
        Thread ticker = new Thread(() -> {
            long last = System.nanoTime();
            try {
                while (true) {
                    Thread.sleep(5);
                    long now = System.nanoTime();
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                    last = now;
                }
            } catch (InterruptedException stopped) {
                // closed
            }
        }, "running-clock");
        ticker.setDaemon(true);
        ticker.start();
        return () -> {
            ticker.interrupt();
            ticker.join();
        };
    }
}
