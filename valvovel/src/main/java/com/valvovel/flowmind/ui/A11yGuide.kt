package com.valvovel.flowmind.ui

/** The accessibility step: the service's state and what the guide shows for it. */
object A11yGuide {
    data class Facts(
        /** The service is listed among the enabled accessibility services. */
        val enabled: Boolean,
        /** The service is bound and running. */
        val connected: Boolean,
        /** Restricted settings apply to this install (sideloaded, Android 13 and later). */
        val restricted: Boolean,
        /** The user has opened the accessibility settings from the guide before. */
        val attempted: Boolean,
        val inCall: Boolean,
        /** Advanced Protection blocks accessibility services that are not accessibility tools. */
        val advancedProtection: Boolean,
    )

    enum class Status { ON, RECONNECT, OFF, BLOCKED }

    enum class Notice { NONE, DONE, RECONNECT, IN_CALL, ADVANCED_PROTECTION }

    data class View(
        val restrictedPath: Boolean,
        val notice: Notice,
        val showButtons: Boolean,
        val primaryEnabled: Boolean,
    )

    /**
     * Branch order matters: an enabled, connected service is ON even under Advanced Protection,
     * which otherwise outranks RECONNECT.
     */
    fun status(facts: Facts): Status = when {
        facts.enabled && facts.connected -> Status.ON
        facts.advancedProtection -> Status.BLOCKED
        facts.enabled -> Status.RECONNECT
        else -> Status.OFF
    }

    /**
     * The restricted path (allow restricted settings in App info first) is shown once a first
     * attempt has met the block. The system refuses that permission during a call.
     */
    fun view(facts: Facts): View {
        val status = status(facts)
        // Only OFF can take this path; an enabled but disconnected service is RECONNECT and never
        // sees it.
        val restrictedPath = status == Status.OFF && facts.restricted && facts.attempted
        val notice = when {
            status == Status.ON -> Notice.DONE
            status == Status.BLOCKED -> Notice.ADVANCED_PROTECTION
            status == Status.RECONNECT -> Notice.RECONNECT
            // IN_CALL also disables the primary button, since the grant it leads to is refused
            // during a call.
            restrictedPath && facts.inCall -> Notice.IN_CALL
            else -> Notice.NONE
        }
        // ON and BLOCKED show no buttons at all.
        return View(
            restrictedPath = restrictedPath,
            notice = notice,
            showButtons = status == Status.OFF || status == Status.RECONNECT,
            primaryEnabled = notice != Notice.IN_CALL,
        )
    }
}
