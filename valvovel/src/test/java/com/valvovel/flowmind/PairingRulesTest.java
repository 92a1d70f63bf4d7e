package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.RemoteInput;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the boot recovery and the pairing rest on. */
@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recoveryIsPermittedOnlyWhenAllSixHold() {
        // Only this pattern permits recovery, and the second flag must be false.
        assertTrue(BootWirelessRecovery.permitted(true, false, true, true, true, true));
        // Flipping any single flag must deny.
        for (int i = 0; i < 6; i++) {
            boolean[] f = {true, false, true, true, true, true};
            f[i] = !f[i];
            assertFalse("flag " + i, BootWirelessRecovery.permitted(f[0], f[1], f[2], f[3], f[4], f[5]));
        }
    }

    @Test
    public void recoveryWaitsForWifiUntilTheDeadlineAndReportsOnce() {
        BridgeState.setLastPair(app, PairOutcome.SUCCESS);
        BridgeState.setAdvancedMode(app, true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        // Robolectric's default network is not Wi-Fi.
        BootWirelessRecovery recovery = new BootWirelessRecovery(app);
        // Without Wi-Fi, the first tick keeps waiting and records nothing.
        recovery.tick();
        assertNull(status());
        // 121 s of main-looper time passes the Wi-Fi deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        recovery.tick();
        assertEquals("wifi_timeout", status());
        // The status is reported once, and a later tick leaves it as it is even after advanced
        // mode is turned off.
        BridgeState.setAdvancedMode(app, false);
        recovery.tick();
        assertEquals("wifi_timeout", status());
    }

    private String status() {
        return app.getSharedPreferences("bridge", 0).getString("boot_recovery_status", null);
    }

    @Test
    public void decideNeverReportsDeliveryWithoutServiceOrSubmit() {
        // An empty or null code is BAD_FORMAT whatever the other two flags say.
        assertEquals(PairCodeBridge.Outcome.BAD_FORMAT, PairCodeBridge.decide(null, false, false));
        assertEquals(PairCodeBridge.Outcome.BAD_FORMAT, PairCodeBridge.decide("", true, true));
        assertEquals(PairCodeBridge.Outcome.NO_SERVICE, PairCodeBridge.decide("123456", false, true));
        assertEquals(PairCodeBridge.Outcome.SUBMIT_FAILED, PairCodeBridge.decide("123456", true, false));
        assertEquals(PairCodeBridge.Outcome.DELIVERED, PairCodeBridge.decide("123456", true, true));
    }

    @Test
    public void normalizeKeepsFourToTwelveAsciiDigits() {
        // Non-digits are dropped, and the digits left must number 4 to 12 or the result is empty.
        // Non-ASCII digits do not count.
        assertEquals("123456", PairCodeInput.normalize("12 34-56"));
        assertEquals("1234", PairCodeInput.normalize("a1b2c3d4"));
        assertEquals("123456789012", PairCodeInput.normalize("123456789012"));
        assertEquals("", PairCodeInput.normalize("1234567890123"));
        assertEquals("", PairCodeInput.normalize("123"));
        assertEquals("", PairCodeInput.normalize("١٢٣٤٥٦"));
        assertEquals("", PairCodeInput.normalize(null));
    }

    @Test
    public void extractCodeReadsTheInputThenTheClip() {
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // The typed RemoteInput result is read first, and the clip text is used only when there is
        // none.
        results.putCharSequence(PairCodeInput.KEY, " 4829 13 ");
        RemoteInput.addResultsToIntent(new RemoteInput[]{PairCodeInput.remoteInput()}, typed, results);
        assertEquals("482913", PairCodeInput.extractCode(typed));

        Intent clipped = new Intent();
        clipped.setClipData(ClipData.newPlainText("", "配对码 654321"));
        assertEquals("654321", PairCodeInput.extractCode(clipped));
        assertEquals("", PairCodeInput.extractCode(new Intent()));
        assertEquals("", PairCodeInput.extractCode(null));
    }

    @Test
    public void classifyWalksTheCauseChainOuterFirst() {
        // The chain is walked outer first, so a timeout anywhere below gives TIMEOUT unless an
        // outer link decides first.
        assertEquals(PairOutcome.TIMEOUT, PairOutcome.classify(new IOException("x", new SocketTimeoutException())));
        assertEquals(PairOutcome.SERVICE_UNREACHABLE, PairOutcome.classify(new ConnectException("refused")));
        assertEquals(PairOutcome.SERVICE_UNREACHABLE, PairOutcome.classify(new NoRouteToHostException()));
        assertEquals(PairOutcome.SERVICE_UNREACHABLE, PairOutcome.classify(new EOFException()));
        assertEquals(PairOutcome.SERVICE_UNREACHABLE, PairOutcome.classify(new IOException("Connection closed")));
        assertEquals(PairOutcome.WRONG_CODE,
                PairOutcome.classify(new RuntimeException(new IOException("Failed to read peer info"))));
        // The outer "Exchanging message" decides WRONG_CODE before the inner timeout is reached.
        assertEquals(PairOutcome.WRONG_CODE,
                PairOutcome.classify(new IOException("Exchanging message", new SocketTimeoutException())));
        assertEquals(PairOutcome.FAILED, PairOutcome.classify(new IllegalStateException("boom")));
        assertEquals(PairOutcome.FAILED, PairOutcome.classify(null));
        // A cause that points to itself must end the walk with FAILED instead of looping.
        Exception self = new Exception("loop") {
            @Override
            public synchronized Throwable getCause() {
                return this;
            }
        };
        assertEquals(PairOutcome.FAILED, PairOutcome.classify(self));
    }
}
