/*
 * Tracks whether the tunnel has stopped and whether the cloud caused it, and reports this as an
 * Outcome when the transport closes. A compare-and-set on the AtomicBoolean lets only the first
 * stop win, so the listener hears of a cloud revocation at most once and never of a local stop.
 */
package com.valvovel.flowmind;

import java.util.concurrent.atomic.AtomicBoolean;

final class TunnelStop {
    static final String CLOUD_REVOKED = "cloud revoked";

    enum Outcome {
        RUNNING,
        STOPPED,
        CLOUD_REVOKED,
    }

    private final AtomicBoolean stopped = new AtomicBoolean(false);

    private volatile boolean revokedByCloud;

    private volatile TunnelClient.StoppedListener listener;

    void setListener(TunnelClient.StoppedListener listener) {
        this.listener = listener;
    }

    boolean stopped() {
        return stopped.get();
    }

    void localStop() {
        stopped.set(true);
    }

    void resume() {
        revokedByCloud = false;
        stopped.set(false);
    }

    void cloudRevoked() {
        revokedByCloud = true;
        // If a local stop came first, no notification fires, but transportClosed still reports
        // CLOUD_REVOKED.
        if (stopped.compareAndSet(false, true)) {
            notifyStopped();
        }
    }

    Outcome transportClosed(int closeCode, boolean requested) {
        if (!requested && closeCode == TunnelProtocol.WS_REVOKED && stopped.compareAndSet(false, true)) {
            revokedByCloud = true;
            notifyStopped();
        }
        if (!stopped.get()) {
            return Outcome.RUNNING;
        }
        return revokedByCloud ? Outcome.CLOUD_REVOKED : Outcome.STOPPED;
    }

    private void notifyStopped() {
        TunnelClient.StoppedListener listener = this.listener;
        if (listener != null) listener.onStopped(CLOUD_REVOKED);
    }
}
