package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TunnelStopTest {
    private final List<String> notified = new ArrayList<>();
    private final TunnelStop stop = new TunnelStop();

    { stop.setListener(notified::add); }

    @Test
    public void localStopNeverNotifies() {
        // Before any stop, a dropped connection (1006) keeps the tunnel running.
        assertEquals(TunnelStop.Outcome.RUNNING, stop.transportClosed(1006, false));
        stop.localStop();
        assertTrue(stop.stopped());
        assertEquals(TunnelStop.Outcome.STOPPED, stop.transportClosed(1000, true));
        // Already stopped locally: a revoke close code does not turn it into a revocation.
        assertEquals(TunnelStop.Outcome.STOPPED, stop.transportClosed(TunnelProtocol.WS_REVOKED, false));
        assertTrue(notified.isEmpty());
    }

    @Test
    public void cloudRevokeNotifiesOnce() {
        stop.cloudRevoked();
        // A second revoke adds no notification.
        stop.cloudRevoked();
        assertEquals(List.of(TunnelStop.CLOUD_REVOKED), notified);
        assertEquals(TunnelStop.Outcome.CLOUD_REVOKED, stop.transportClosed(1000, true));
        stop.resume();
        assertFalse(stop.stopped());
        // WS_REVOKED counts only with the second argument false, and WS_AUTH_FAILED does not count
        // at all.
        assertEquals(TunnelStop.Outcome.RUNNING, stop.transportClosed(TunnelProtocol.WS_REVOKED, true));
        assertEquals(TunnelStop.Outcome.RUNNING, stop.transportClosed(TunnelProtocol.WS_AUTH_FAILED, false));
        assertEquals(TunnelStop.Outcome.CLOUD_REVOKED, stop.transportClosed(TunnelProtocol.WS_REVOKED, false));
        assertEquals(TunnelStop.Outcome.CLOUD_REVOKED, stop.transportClosed(TunnelProtocol.WS_REVOKED, false));
        // One notification from cloudRevoked and one from the first WS_REVOKED close; the repeat
        // adds none.
        assertEquals(2, notified.size());
    }
}
