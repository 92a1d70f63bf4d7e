package com.valvovel.flowmind.diag;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** Records permit and act RPC outcomes into the fault log. */
public final class RpcFaults {

    private final AtomicLong sequence = new AtomicLong();
    /** Last logged granted control generation. */
    private volatile long grantedGeneration = -1;

    /** Mint an immutable per-request timing token: {sequence, start elapsed ms}. */
    public long[] begin(String op, long controlGeneration) {
        // Every op takes a sequence number but only act logs act_start, so act seqs have gaps.
        long seq = sequence.incrementAndGet();
        if ("act".equals(op)) {
            FaultLog.record("act_start", "seq", seq, "gen", controlGeneration);
        }
        // Index 0 is the sequence and index 1 the start time; done, failed and media read both.
        return new long[]{seq, SystemClock.elapsedRealtime()};
    }

    /** Records the outcome of a finished op, including a logical {@code ok:false} reply. */
    public void done(String op, long[] timing, JSONObject request, JSONObject response) {
        // response must be non-null.
        long durMs = SystemClock.elapsedRealtime() - timing[1];
        boolean ok = response.optBoolean("ok", false);
        if (op == null) return;
        switch (op) {
            case "renew":
                long generation = request.optLong("control_generation", -1);
                if (!ok) {
                    // Empty strings are omitted by encode, and values outside the vocabulary
                    // become "?".
                    FaultLog.record("permit_rejected", "cgen", generation,
                            "error", response.optString("error", ""),
                            "reason", response.optString("permit_reason", "unknown"),
                            "late_ms", response.optLong("late_ms", -1),
                            "retired_ago_ms", response.optLong("retired_ago_ms", -1),
                            "since_input_ms", response.optLong("since_input_ms", -1),
                            "rtt_ms", durMs);
                } else if (generation != grantedGeneration) {
                    grantedGeneration = generation;
                    FaultLog.record("permit_granted", "cgen", generation);
                }
                break;
            case "revoke":
                JSONObject scope = request.optJSONObject("scope_fields");
                long revoked = scope == null ? -1 : scope.optLong("control_generation", -1);
                FaultLog.record("permit_revoke", "cgen", revoked);
                break;
            case "act":
                long timeout = request.optLong("timeout_ms", -1);
                // With a timeout of 10000, a 15001 ms act is late and a 15000 ms act is not. A
                // timeout of 0 or less is never late.
                FaultLog.record("act_end", "seq", timing[0], "ok", ok,
                        "status", response.optString("status", ""),
                        "error", response.optString("error", ""),
                        "reason", response.optString("permit_reason", ""),
                        "dur_ms", durMs, "timeout_ms", timeout,
                        "late", timeout > 0 && durMs > timeout + CORE_ACT_GRACE_MS);
                break;
            case "cancel":
                FaultLog.record("act_cancel", "seq", timing[0], "ok", ok);
                break;
            default:
                break;
        }
    }

    /** An exception from a call: closes the act_start record instead of leaving it open. */
    public void failed(String op, long[] timing, Exception error) {
        // Only act has an act_start that needs closing.
        if (!"act".equals(op)) return;
        FaultLog.record("act_end", "seq", timing[0], "ok", false,
                "error", "FLOWD_RPC_UNAVAILABLE",
                "failure", error.getClass().getSimpleName(),
                "dur_ms", SystemClock.elapsedRealtime() - timing[1]);
    }

    /** Media outcome; {@code failure} is the exception's class name. */
    public void media(String kind, long[] timing, Exception error) {
        // On success failure is null, so the field is left out.
        FaultLog.record("media", "seq", timing[0], "op", kind, "ok", error == null,
                "failure", error == null ? null : error.getClass().getSimpleName(),
                "dur_ms", SystemClock.elapsedRealtime() - timing[1]);
    }

    /** Slack on top of the requested timeout before an act counts as late. */
    static final long CORE_ACT_GRACE_MS = 5000;
}
