package com.valvovel.flowmind;

/** The tunnel to the service; only its stop notification is used here. */
final class TunnelClient {
    /**
     * Never instantiated; the class only carries the listener type.
     */
    private TunnelClient() {
    }

    /** Told once when the tunnel stops, with the reason. */
    interface StoppedListener {
        void onStopped(String reason);
    }
}
