package com.valvovel.flowmind.ui

/**
 * What the App Settings screen shows, derived from the facts in front of it.
 */
object SettingsState {
    /**
     * The three-way reading of Advanced mode the screen prints.
     *
     * Not a Boolean: "off" and "on but needs attention" print different words.
     */
    enum class AdvancedValue { OFF, ON, ATTENTION }

    data class View(
        val setupLeft: Int,
        val usageMode: SetupChecklist.UsageMode?,
        val advanced: AdvancedValue,
        val developerPanel: Boolean,
        val signOut: Boolean,
    )

    /**
     * A pure mapping: the same facts always give an equal View, and setupLeft is copied from
     * setup.left unchanged.
     */
    fun view(
        setup: SetupChecklist.Result,
        usageMode: SetupChecklist.UsageMode?,
        advanced: AdvancedMode.Status,
        debugBuild: Boolean,
        signedIn: Boolean,
    ) = View(
        setupLeft = setup.left,
        usageMode = usageMode,
        advanced = when (advanced) {
            /**
             * An exhaustive when: adding a Status fails to compile until it is mapped here.
             */
            AdvancedMode.Status.OFF -> AdvancedValue.OFF
            AdvancedMode.Status.READY -> AdvancedValue.ON
            // Not Off, not On.
            AdvancedMode.Status.NEEDS_ATTENTION -> AdvancedValue.ATTENTION
        },
        developerPanel = debugBuild,
        // Sign out is shown only when signed in; otherwise it is hidden.
        signOut = signedIn,
    )
}
