package com.valvovel.flowmind.ui

import com.valvovel.flowmind.PairOutcome

// The optional wireless-debugging advanced mode. It works out, from the given facts, which steps a
// user still has to take and what to offer next.
object AdvancedMode {

    /**
     * A null developer or wireless value counts as off in every check below.
     */
    data class Facts(
        val enabled: Boolean,
        val wifi: Boolean,
        val developer: Boolean?,
        val wireless: Boolean?,
        val paired: Boolean,
        val recentStartFailure: Boolean,
        // WRITE_SECURE_SETTINGS allows turning Wireless debugging on automatically.
        val canWriteSecureSettings: Boolean,
        // The outcome of the most recent pairing attempt, so the guide can show it.
        val lastPair: PairOutcome? = null
    )

    enum class Step { WIFI, DEVELOPER, WIRELESS, PAIR, READY }

    // Why the mode is not ready.
    enum class Reason { NONE, NO_WIFI, DEVELOPER_OFF, WIRELESS_OFF, NOT_PAIRED, START_FAILED }

    enum class Status { OFF, READY, NEEDS_ATTENTION }

    enum class Action {
        OPEN_WIFI, OPEN_DEVICE_INFO, TURN_ON_WIRELESS, OPEN_DEVELOPER, START_PAIRING, DONE
    }

    /**
     * This ignores enabled, so it can be true while status is OFF.
     */
    fun ready(facts: Facts): Boolean = reason(facts) == Reason.NONE

    // The persisted outcome, shown only while it still describes the step the user is on.
    fun pairNotice(facts: Facts): PairOutcome? {
        // With no saved outcome there is never a notice.
        val outcome = facts.lastPair ?: return null
        return when (currentStep(facts)) {
            // On the pairing step, both failed and successful outcomes are shown.
            Step.PAIR -> outcome
            // Ready: show a success, drop a stale failure.
            Step.READY -> outcome.takeIf { !it.failed() }
            else -> null
        }
    }

    /**
     * The order matters, because the first missing prerequisite wins. For example, with Wi-Fi and
     * developer options both off, the result is NO_WIFI.
     */
    fun reason(facts: Facts): Reason = when {
        !facts.wifi -> Reason.NO_WIFI
        facts.developer != true -> Reason.DEVELOPER_OFF
        facts.wireless != true -> Reason.WIRELESS_OFF
        !facts.paired -> Reason.NOT_PAIRED
        facts.recentStartFailure -> Reason.START_FAILED
        else -> Reason.NONE
    }

    fun status(facts: Facts): Status = when {
        // OFF wins even when every prerequisite is met.
        !facts.enabled -> Status.OFF
        ready(facts) -> Status.READY
        else -> Status.NEEDS_ATTENTION
    }

    // The step the user is on now: first the missing prerequisite, then pairing, then done.
    fun currentStep(facts: Facts): Step = when (reason(facts)) {
        Reason.NO_WIFI -> Step.WIFI
        Reason.DEVELOPER_OFF -> Step.DEVELOPER
        Reason.WIRELESS_OFF -> Step.WIRELESS
        // A recent start failure sends the user back to pairing, not to a separate step.
        Reason.NOT_PAIRED, Reason.START_FAILED -> Step.PAIR
        Reason.NONE -> Step.READY
    }

    // Points at the missing piece. Turning Wireless debugging on automatically needs
    // WRITE_SECURE_SETTINGS; otherwise the developer settings are opened.
    fun action(facts: Facts): Action = when (currentStep(facts)) {
        Step.WIFI -> Action.OPEN_WIFI
        Step.DEVELOPER -> Action.OPEN_DEVICE_INFO
        Step.WIRELESS -> if (facts.canWriteSecureSettings) Action.TURN_ON_WIRELESS else Action.OPEN_DEVELOPER
        Step.PAIR -> Action.START_PAIRING
        Step.READY -> Action.DONE
    }

    // The four guided steps, in order, as done/not-done flags for the current facts.
    fun stepsDone(facts: Facts): List<Boolean> = listOf(
        facts.developer == true,
        facts.developer == true && facts.wireless == true,
        facts.paired && !facts.recentStartFailure,
        ready(facts)
    )
}
