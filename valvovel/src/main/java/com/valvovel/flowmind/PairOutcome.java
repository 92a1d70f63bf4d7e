package com.valvovel.flowmind;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

/**
 * The pairing result language -- shown to a person, not a developer.
 *
 * <p>Every outcome names <em>what happened</em> and the <em>next action</em>
 * as string resources.</p>
 */
public enum PairOutcome {
    /** Paired and connected. */
    SUCCESS(R.string.pair_success_title, R.string.pair_success_next),
    /** Paired, but not connected. */
    PAIRED_NOT_CONNECTED(R.string.pair_not_connected_title, R.string.pair_not_connected_next),
    /** The pairing code did not match. */
    WRONG_CODE(R.string.pair_wrong_code_title, R.string.pair_wrong_code_next),
    /** The pairing service was not found. */
    SERVICE_NOT_FOUND(R.string.pair_not_found_title, R.string.pair_not_found_next),
    /** The pairing service could not be reached or closed the connection. */
    SERVICE_UNREACHABLE(R.string.pair_unreachable_title, R.string.pair_unreachable_next),
    /** The pairing socket went unanswered past its deadline. */
    TIMEOUT(R.string.pair_timeout_title, R.string.pair_timeout_next),
    /** The other side belongs to a different edition. */
    OTHER_EDITION(R.string.pair_other_edition_title, R.string.pair_other_edition_next),
    /** Anything else: still reported in plain language, with a way forward. */
    FAILED(R.string.pair_failed_title, R.string.pair_failed_next);

    public final int title;
    public final int next;

    PairOutcome(int title, int next) {
        this.title = title;
        this.next = next;
    }

    /** Whether this outcome leaves the user without a working pairing. */
    public boolean failed() {
        // Only SUCCESS and PAIRED_NOT_CONNECTED count as working. FAILED and every error kind
        // count as failures.
        return this != SUCCESS && this != PAIRED_NOT_CONNECTED;
    }

    /** Reads back a {@code name()}; null when absent or unknown. */
    public static PairOutcome parse(String name) {
        if (name == null) return null;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Maps the thrown shape -- class and message, walked down the cause chain --
     * onto an outcome.
     */
    static PairOutcome classify(Throwable error) {
        Throwable cursor = error;
        // Each link is tested in order: timeout, connect failure, message text, then closed
        // connection. The first match wins, and outer causes are tested before inner ones.
        while (cursor != null) {
            if (cursor instanceof SocketTimeoutException) {
                return TIMEOUT;
            }
            if (cursor instanceof ConnectException || cursor instanceof NoRouteToHostException) {
                return SERVICE_UNREACHABLE;
            }
            // A failed message exchange during pairing means the code was refused.
            String message = String.valueOf(cursor.getMessage());
            if (message.contains("Exchanging message") || message.contains("peer info")) {
                return WRONG_CODE;
            }
            // A connection that ended early counts as unreachable.
            boolean closed = cursor instanceof EOFException || message.contains("Connection closed");
            if (closed) return SERVICE_UNREACHABLE;
            // Stops at the end of the chain, or at a cause that points back to itself.
            cursor = cursor.getCause() == cursor ? null : cursor.getCause();
        }
        // Nothing on the chain matched; a null error also lands here.
        return FAILED;
    }
}
