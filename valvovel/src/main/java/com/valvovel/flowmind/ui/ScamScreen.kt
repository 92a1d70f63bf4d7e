package com.valvovel.flowmind.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valvovel.flowmind.R

/** Scam Mode: a static, numbered checklist of three steps. Back (either the
 * on-screen button or the system back) returns Home. */
internal class ScamScreen(private val host: ScreenHost) : Screen {

    private val context: Activity = host.activity

    override val view: View = inflateScreen(host, R.layout.screen_scam)

    init {
        val stepsList = view.findViewById<LinearLayout>(R.id.scam_steps)
        val labels = intArrayOf(
            R.string.scam_step_hangup,
            R.string.scam_step_check,
            R.string.scam_step_uninstall
        )
        val inflater = LayoutInflater.from(context)
        for (label in labels) {
            // With attachToRoot false, the row gets the list's LayoutParams but is not added.
            // addView below adds it exactly once.
            val row = inflater.inflate(R.layout.item_numbered_step, stepsList, false)
            // childCount is read before this row is added, so it is the row's zero-based index.
            // The three rows read 1, 2, 3.
            row.findViewById<TextView>(R.id.numbered_index).text = stepNumber(stepsList.childCount)
            row.findViewById<TextView>(R.id.numbered_text).setText(label)
            stepsList.addView(row)
        }
        view.findViewById<View>(R.id.scam_back)
            .setOnClickListener { host.perform(UiAction.Reset(Route.HOME)) }
    }

    /**
     * System back does the same reset to HOME as the on-screen button, and always consumes the
     * event.
     */
    override fun onBack(): Boolean {
        host.perform(UiAction.Reset(Route.HOME))
        return true
    }

    /** The checklist is static; there is nothing to update. */
    override fun render(facts: UiFacts) = Unit
}
