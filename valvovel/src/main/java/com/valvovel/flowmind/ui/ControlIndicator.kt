package com.valvovel.flowmind.ui

/**
 * The indicator's state machine, as a pure function.
 *
 * ### The four states
 *
 * - [Phase.NONE]: no marker.
 * - [Phase.OPERATING]: we are operating; the edge is lit and the pill offers to stop.
 * - [Phase.VIEWING]: the pill is shown and offers to stop; the edge is not lit.
 * - [Phase.YIELDED]: we stopped. The pill offers to continue.
 */
object ControlIndicator {
    enum class Phase { NONE, OPERATING, VIEWING, YIELDED }

    /** Everything that can move the indicator. */
    enum class Event {
        HELD,
        RENEW_REJECTED,
        RELEASED,
        CHANNEL_LOST,
        VIEWED,
        VIEW_EXPIRED,

        /** The continue affordance was tapped. */
        CONTINUE,

        /** The yield marker outlived its time. */
        YIELD_EXPIRED,
    }

    /** How long the yield marker stays up. */
    const val YIELDED_MS: Long = 60_000L

    /** How long the viewing marker stays up. */
    const val VIEWING_MS: Long = 10_000L

    /** The transition function. Events that do not apply to a phase leave it
     *  unchanged. */
    fun next(phase: Phase, event: Event): Phase =
        when (event) {
            // Holding control wins from every phase, including a yield or a view.
            Event.HELD -> Phase.OPERATING
            // Only an operation we were holding can be refused; from anywhere
            // else this changes nothing.
            Event.RENEW_REJECTED -> if (phase == Phase.OPERATING) Phase.YIELDED else phase
            // A yield stays until continued or expired; every other phase clears.
            Event.RELEASED -> if (phase == Phase.YIELDED) phase else Phase.NONE
            // A lost channel clears every marker at once, a yield included, without waiting for
            // its timer.
            Event.CHANNEL_LOST -> Phase.NONE
            // Viewing only appears over no marker; it never replaces operating or a yield.
            Event.VIEWED -> if (phase == Phase.NONE) Phase.VIEWING else phase
            // Each expiry clears only its own phase, so a late timer for a phase already left
            // changes nothing.
            Event.VIEW_EXPIRED -> if (phase == Phase.VIEWING) Phase.NONE else phase
            Event.CONTINUE -> if (phase == Phase.YIELDED) Phase.NONE else phase
            Event.YIELD_EXPIRED -> if (phase == Phase.YIELDED) Phase.NONE else phase
        }

    /** Whether the controller should run in this phase. */
    fun operating(phase: Phase): Boolean = phase == Phase.OPERATING

    /** The affordance a phase offers. */
    enum class Action { STOP, CONTINUE }

    data class View(
        /** A pill is drawn at all — false exactly when there is no mark. */
        val pill: Boolean,
        /** The screen edge is lit; only while operating. */
        val edge: Boolean,
        val phase: Phase,
        val action: Action?,
    )

    /** What a phase shows. */
    fun view(phase: Phase): View =
        when (phase) {
            /**
             * NONE is the only phase with no pill and no action.
             */
            Phase.NONE -> View(pill = false, edge = false, phase, null)
            Phase.OPERATING -> View(pill = true, edge = true, phase, Action.STOP)
            Phase.VIEWING -> View(pill = true, edge = false, phase, Action.STOP)
            Phase.YIELDED -> View(pill = true, edge = false, phase, Action.CONTINUE)
        }
}
