package com.valvovel.flowmind;

/** Carries the result of passing a pair code into the bridge service. */
final class PairCodeBridge {
    enum Outcome {
        DELIVERED,
        BAD_FORMAT,
        NO_SERVICE,
        SUBMIT_FAILED
    }

    private PairCodeBridge() {}

    /**
     * A missing service or a rejected submit must not become the idle/"已接管" state.
     */
    static Outcome decide(String code, boolean serviceRunning, boolean submitted) {
        // An empty or null code is checked first, so it reports BAD_FORMAT even when no service is
        // running.
        if (code == null || code.isEmpty()) return Outcome.BAD_FORMAT;
        if (!serviceRunning) return Outcome.NO_SERVICE;
        return submitted ? Outcome.DELIVERED : Outcome.SUBMIT_FAILED;
    }
}
