package com.valvovel.flowmind.ui

/**
 * The engine selector: chooses between flowd and the accessibility engine for
 * Advanced Mode. [decide] is pure; the caller tracks state and acts on it.
 */
object EngineSelector {
    const val FLOWD = "flowd"
    const val A11Y = "a11y"

    /** How long a preferred engine must hold before the selector switches to it. */
    const val STABLE_MS = 6_000L

    /** Minimum gap between two engine switches. */
    const val MIN_INTERVAL_MS = 30_000L

    /** The engine that should run Advanced Mode: flowd while it is ready, the
     *  accessibility engine when it is not and that one is. */
    fun preferred(advancedEnabled: Boolean, advancedReady: Boolean, a11yReady: Boolean): String =
        when {
            // With Advanced Mode off, the accessibility engine is chosen whatever either engine's
            // readiness.
            !advancedEnabled -> A11Y
            advancedReady -> FLOWD
            // The accessibility engine is chosen only when flowd is not ready; if neither is
            // ready, flowd is kept.
            a11yReady -> A11Y
            else -> FLOWD
        }

    /** The reason to show while Advanced Mode is enabled but running on the
     *  accessibility engine; null otherwise. */
    fun fallbackReason(
        advancedEnabled: Boolean,
        active: String?,
        reason: AdvancedMode.Reason,
    ): AdvancedMode.Reason? =
        if (advancedEnabled && active == A11Y && reason != AdvancedMode.Reason.NONE) {
            // A NONE reason gives null even while running on the accessibility engine.
            reason
        } else {
            null
        }

    /**
     * An empty candidate means no switch is pending. lastSwitchAt is halved rather than
     * Long.MIN_VALUE so now - lastSwitchAt does not overflow.
     */
    data class Tracker(
        val candidate: String = "",
        val since: Long = 0L,
        // Far in the past, so the first switch is never rate-limited.
        val lastSwitchAt: Long = Long.MIN_VALUE / 2,
    )

    data class Decision(
        /** The engine to run next, or null to stay where we are. */
        val switchTo: String?,
        val tracker: Tracker,
    )

    /**
     * One observation. Pure.
     *
     * A switch needs the candidate held for [STABLE_MS]; while the current
     * engine is usable, a held control or a switch within [MIN_INTERVAL_MS]
     * keeps it.
     */
    fun decide(
        current: String,
        preferred: String,
        currentUsable: Boolean,
        controlHeld: Boolean,
        now: Long,
        tracker: Tracker,
        userRequested: Boolean = false,
    ): Decision {
        if (preferred == current) {
            // Nothing is pending while we are where we want to be: a later
            // change must earn its own full window.
            return Decision(null, tracker.copy(candidate = "", since = 0L))
        }
        if (userRequested) {
            // A requested switch skips the stability window and the rate limit.
            return Decision(preferred, Tracker(lastSwitchAt = now))
        }
        /**
         * A different preferred engine restarts the window from now.
         */
        val since = if (tracker.candidate == preferred) tracker.since else now
        val stable = tracker.copy(candidate = preferred, since = since)
        /**
         * Example: candidate first seen at 1_000; at 6_999 it is still waiting, at 7_000 it may
         * switch.
         */
        if (now - since < STABLE_MS) {
            return Decision(null, stable)
        }
        // A usable current engine is kept while control is held or the last
        // switch was recent.
        if (currentUsable && (controlHeld || now - tracker.lastSwitchAt < MIN_INTERVAL_MS)) {
            return Decision(null, stable)
        }
        return Decision(preferred, Tracker(lastSwitchAt = now))
    }
}
