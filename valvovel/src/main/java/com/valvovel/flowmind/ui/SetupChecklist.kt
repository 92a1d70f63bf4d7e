/*
 * Turns a snapshot of setup facts into an ordered list of checklist rows, each with a state, plus
 * flags for whether control is possible and whether the required steps are met. evaluate is the
 * only entry point, and Row and Result derive done, counting and remaining values from each state.
 * Control counts as ready when either the advanced path is ready or accessibility is on.
 */
package com.valvovel.flowmind.ui

/**
 * First-run checklist state.
 */
object SetupChecklist {
    enum class Item { ADVANCED, A11Y, NOTIFICATIONS, BATTERY, OEM, MODE }

    enum class UsageMode { DEDICATED, MAIN }

    enum class State { DONE, DONE_UNVERIFIED, TODO, ATTENTION, REQUIRED, OPTIONAL }

    data class Facts(
        val advancedEnabled: Boolean,
        val advanced: AdvancedMode.Status,
        val a11y: A11yGuide.Status,
        val notifications: Boolean,
        val battery: Boolean,
        val oemBrand: String?,
        val oemConfirmed: Boolean,
        val usageMode: UsageMode?
    )

    data class Row(
        val item: Item,
        val state: State
    ) {
        /**
         * DONE_UNVERIFIED counts as done, so a confirmed OEM step is treated as finished even
         * though its state differs from DONE.
         */
        val done: Boolean
            get() = state == State.DONE || state == State.DONE_UNVERIFIED

        /**
         * OPTIONAL rows never count as still to do, so the optional accessibility row cannot keep
         * the list from completing.
         */
        val counts: Boolean
            get() = !done && state != State.OPTIONAL
    }

    data class Result(
        val rows: List<Row>,
        val controlReady: Boolean,
        val requiredDone: Boolean
    ) {
        val left: Int
            get() = rows.count { it.counts }

        val complete: Boolean
            get() = requiredDone && left == 0
    }

    fun evaluate(facts: Facts): Result {
        val advancedDone = facts.advancedEnabled &&
            facts.advanced == AdvancedMode.Status.READY
        val a11yDone = facts.a11y == A11yGuide.Status.ON
        val controlReady = advancedDone || a11yDone

        val rows = buildList {
            // With the advanced path enabled, accessibility becomes optional. ADVANCED shows
            // ATTENTION when accessibility already gives control but the advanced path is not
            // ready.
            if (facts.advancedEnabled) {
                add(
                    Row(
                        Item.ADVANCED,
                        if (advancedDone) State.DONE
                        else if (a11yDone) State.ATTENTION
                        else State.REQUIRED
                    )
                )
                add(Row(Item.A11Y, if (a11yDone) State.DONE else State.OPTIONAL))
            } else {
                add(Row(Item.A11Y, if (a11yDone) State.DONE else State.REQUIRED))
            }
            add(
                Row(
                    Item.NOTIFICATIONS,
                    if (facts.notifications) State.DONE else State.TODO
                )
            )
            add(Row(Item.BATTERY, if (facts.battery) State.DONE else State.TODO))
            // The OEM row appears only when a brand is known, and confirming it gives
            // DONE_UNVERIFIED rather than DONE.
            if (facts.oemBrand != null) {
                add(
                    Row(
                        Item.OEM,
                        if (facts.oemConfirmed) State.DONE_UNVERIFIED else State.TODO
                    )
                )
            }
            add(Row(Item.MODE, if (facts.usageMode != null) State.DONE else State.TODO))
        }

        return Result(
            rows = rows,
            controlReady = controlReady,
            requiredDone = controlReady &&
                facts.notifications &&
                facts.usageMode != null
        )
    }
}
