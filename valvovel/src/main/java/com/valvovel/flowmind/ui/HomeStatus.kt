package com.valvovel.flowmind.ui

object HomeStatus {

    enum class Card { SETUP, READY, OPERATING, STOPPED, OFFLINE }
    enum class Dot { READY, ALERT, IDLE }
    enum class Action { NONE, CONTINUE_SETUP, STOP, RESUME }
    enum class Style { PRIMARY, DANGER_OUTLINE, DANGER }

    /** Which engine is shown as operating. */
    enum class Mode { NONE, ACCESSIBILITY, ADVANCED }

    enum class AdvancedLine { NONE, ON, ATTENTION }

    data class View(
        val card: Card,
        val dot: Dot,
        val action: Action,
        val style: Style,
        /** Number of setup steps still left. */
        val setupLeft: Int,
        /** A required step is still missing → red setup text. */
        val requiredMissing: Boolean,
        val mode: Mode,
        val advancedLine: AdvancedLine,
        /** App notifications are turned off → quiet Settings prompt. */
        val notifOffBanner: Boolean,
        /**
         * Whether tapping the card itself sends the user to Setup; true while
         * the setup card is shown.
         */
        val cardOpensSetup: Boolean = false,
    )

    private data class Quad(val card: Card, val dot: Dot, val action: Action, val style: Style)

    fun view(facts: Facts): View {
        val suspended = facts.stopped
        val running = facts.operating
        val linked = facts.linked
        val online = facts.online
        val setup = facts.setup

        // Only a linked phone offers Stop: unlinked has nothing to stop.
        // Setup-incomplete cards offer it too, styled as danger outline.
        val offerStop = linked

        /**
         * Order sets priority: stopped beats operating, operating beats unfinished setup, and
         * setup beats offline. Reordering changes which card shows when several facts hold at
         * once.
         */
        val quad = when {
            suspended -> Quad(Card.STOPPED, Dot.ALERT, Action.RESUME, Style.PRIMARY)
            running -> Quad(Card.OPERATING, Dot.READY, Action.STOP, Style.DANGER)
            !setup.complete -> Quad(
                Card.SETUP, Dot.ALERT,
                if (offerStop) Action.STOP else Action.CONTINUE_SETUP,
                if (offerStop) Style.DANGER_OUTLINE else Style.PRIMARY,
            )
            // Offline shows only for a linked phone. An unlinked phone that is offline falls
            // through to the ready card.
            linked && !online -> Quad(Card.OFFLINE, Dot.IDLE, if (offerStop) Action.STOP else Action.NONE, Style.DANGER_OUTLINE)
            else -> Quad(Card.READY, Dot.READY, if (offerStop) Action.STOP else Action.NONE, Style.DANGER_OUTLINE)
        }

        /**
         * A stopped state hides the engine even if activeEngine is still set. A null or any other
         * string also gives NONE.
         */
        val mode = when {
            suspended -> Mode.NONE
            facts.activeEngine == EngineSelector.FLOWD -> Mode.ADVANCED
            facts.activeEngine == EngineSelector.A11Y -> Mode.ACCESSIBILITY
            else -> Mode.NONE
        }

        /**
         * With no else branch, every status must be mapped here or this will not compile.
         */
        val advancedLine = when (facts.advanced) {
            AdvancedMode.Status.OFF -> AdvancedLine.NONE
            AdvancedMode.Status.READY -> AdvancedLine.ON
            AdvancedMode.Status.NEEDS_ATTENTION -> AdvancedLine.ATTENTION
        }

        return View(
            card = quad.card,
            dot = quad.dot,
            action = quad.action,
            style = quad.style,
            setupLeft = setup.left,
            requiredMissing = !setup.requiredDone,
            mode = mode,
            advancedLine = advancedLine,
            notifOffBanner = facts.controlNoticeBlocked,
            cardOpensSetup = quad.card == Card.SETUP,
        )
    }

    data class Facts(
        val stopped: Boolean,
        val operating: Boolean,
        val linked: Boolean,
        val online: Boolean,
        val setup: SetupChecklist.Result,
        /** The engine actually operating right now: "flowd" or "a11y". */
        val activeEngine: String?,
        val advanced: AdvancedMode.Status,
        /** Control-active notice is on but the system silences it. */
        val controlNoticeBlocked: Boolean,
    )
}
