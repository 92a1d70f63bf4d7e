package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BoundedCallTest {
    @Test
    public void resultAndFailures() throws Exception {
        // The cancel callback must not run when the call finishes in time.
        assertEquals("v", BoundedCall.run("c", 5_000, () -> "v", () -> fail("cancelled")));
        IOException io = new IOException("x");
        try {
            // A checked exception is rethrown as the very same object.
            BoundedCall.run("c", 5_000, () -> { throw io; }, () -> { });
            fail();
        } catch (IOException e) {
            assertSame(io, e);
        }
        // An Error is not rethrown as is. It arrives wrapped in IllegalStateException, with the
        // original as cause.
        AssertionError error = new AssertionError("e");
        try {
            BoundedCall.run("c", 5_000, () -> { throw error; }, () -> { });
            fail();
        } catch (IllegalStateException e) {
            assertSame(error, e.getCause());
        }
    }

    @Test
    public void timeoutCancelsAndInterrupts() throws Exception {
        CountDownLatch interrupted = new CountDownLatch(1);
        AtomicInteger cancelled = new AtomicInteger();
        try {
            BoundedCall.run("slow", 100, () -> {
                try {
                    Thread.sleep(30_000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
                return null;
            }, () -> {
                cancelled.incrementAndGet();
                // A cancel callback that throws must not replace the Timeout, and it still runs
                // exactly once.
                throw new IllegalStateException("cancel failed");
            });
            fail();
        } catch (BoundedCall.Timeout e) {
            assertEquals("slow timed out", e.getMessage());
        }
        assertEquals(1, cancelled.get());
        // The worker is interrupted too. The wait allows for that happening after run has already
        // returned.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }
}
