package com.valvovel.flowmind.ui

import android.view.View

/** A single routable screen: owns one inflated layout tree and renders into it. */
internal interface Screen {
    /** The screen's root view. */
    val view: View

    /** Re-bind observed status onto this screen's existing View tree from [facts]. */
    fun render(facts: UiFacts)

    /** Whether this screen shows secret or access material and should be kept out of
     * screenshots while it is current. Default false. */
    val secure: Boolean get() = false

    /** Handles an in-app back action while this screen is current. Return true after
     * consuming it; false leaves it unhandled. */
    fun onBack(): Boolean = false

    /** Called when this screen stops being the current view; a screen holding a
     * cancellable resource releases it here. */
    fun hidden() = Unit
}
