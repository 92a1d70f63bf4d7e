package com.valvovel.flowmind.ui

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.valvovel.flowmind.R

// The advanced-mode entry: one toggle, a short state line, and a link into the guide.
internal class AdvancedScreen(private val host: ScreenHost) : Screen {
    private val context: Activity = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_advanced)

    private val toggle: Switch = view.findViewById(R.id.advanced_switch)
    private val status: TextView = view.findViewById(R.id.advanced_status)
    private val setup: Button = view.findViewById(R.id.advanced_setup)
    // True while the switch is set from code, so the listener ignores the change.
    private var rendering = false

    init {
        bindToolbar(view, context.getString(R.string.advanced_title), host)
        toggle.setOnCheckedChangeListener { _, on ->
            if (rendering) return@setOnCheckedChangeListener
            if (on) {
                // Keep the switch off until the saved state comes back through render.
                rendering = true
                // Setting isChecked calls this listener again. The flag makes that nested call
                // return early.
                toggle.isChecked = false
                rendering = false
            }
            // This still sends the user's choice, even though the switch was just set back to off.
            host.perform(UiAction.SetAdvanced(on))
        }
        setup.setOnClickListener { host.perform(UiAction.Go(Route.ADB_SETUP)) }
    }

    override fun render(facts: UiFacts) {
        // Without the flag, setting the switch here would send SetAdvanced back to the host.
        rendering = true
        toggle.isChecked = facts.advanced.enabled
        rendering = false
        val reason = AdvancedMode.reason(facts.advanced)
        // When Accessibility is already on, the not-ready line names the fallback instead.
        status.text = when (facts.advancedStatus) {
            AdvancedMode.Status.OFF -> context.getString(R.string.advanced_status_off)
            AdvancedMode.Status.READY -> context.getString(R.string.advanced_status_ready)
            // The same reason text fills either string. Only the wording changes when
            // Accessibility is on.
            AdvancedMode.Status.NEEDS_ATTENTION -> context.getString(
                if (facts.a11yStatus == A11yGuide.Status.ON) R.string.advanced_status_fallback
                else R.string.advanced_status_attention,
                context.getString(reasonText(reason))
            )
        }
        // The guide link appears only while there is something left to fix.
        visible(setup, facts.advancedStatus == AdvancedMode.Status.NEEDS_ATTENTION)
    }
}
