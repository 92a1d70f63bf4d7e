package com.valvovel.flowmind.ui

import android.app.Activity
import android.view.View
import android.view.WindowInsets

/**
 * Keeps a full-screen page clear of the system bars, display cutouts and the
 * keyboard by padding the content root by their insets.
 */
object SystemInsets {

    @JvmStatic
    fun apply(activity: Activity) {
        // Nothing to pad without a content root.
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        content.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            val keyboard = insets.getInsets(WindowInsets.Type.ime())

            view.setPadding(
                bars.left,
                bars.top,
                bars.right,
                // Whichever is taller: the navigation bar or the keyboard.
                maxOf(bars.bottom, keyboard.bottom),
            )
            // Consumed so child views do not apply the same insets again on top of this padding.
            WindowInsets.CONSUMED
        }
        // Asks for a fresh insets pass now, since the listener may be attached after insets were
        // already dispatched.
        content.requestApplyInsets()
    }
}
