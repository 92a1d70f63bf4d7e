/*
 * Builds the settings screen once at construction and then refreshes it on each render call. The
 * constructor wires the navigation rows to host actions and puts the sign-out row behind an
 * identity check. render passes the UiFacts through SettingsState.view, then writes labels and row
 * visibility. The claimed flag is the state the two share: render writes it, and the click handler
 * reads it later to title the prompt.
 */
package com.valvovel.flowmind.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.valvovel.flowmind.R

/**
 * The App Settings screen: the account card, the setup, mode and advanced rows,
 * the developer panel in a debug build, and sign out or reset.
 *
 * The Account card shows the account email and the device.
 *
 * Sign out and Reset only run after an identity check.
 */
class SettingsScreen(private val host: ScreenHost) : Screen {
    private val context: Activity = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_settings)

    private val email: TextView
    private val device: TextView
    private val signOutLabel: TextView
    private val signOutNote: TextView
    /**
     * Copy of facts.claimed from the latest render. It stays false until render first runs, so a
     * tap before that gets the reset title.
     */
    private var claimed = false

    init {
        bindToolbar(view, context.getString(R.string.settings_title), host)
        signOutLabel = view.findViewById(R.id.settings_sign_out_label)
        signOutNote = view.findViewById(R.id.settings_sign_out_note)
        val account = view.findViewById<LinearLayout>(R.id.settings_account_card)
        // kv appends rows in call order, so email sits above device in the account card.
        email = kv(account, R.string.settings_email)
        device = kv(account, R.string.settings_device)
        // The approvers row is shown, but disabled.
        view.findViewById<View>(R.id.settings_approvers_row).apply {
            alpha = 0.6f
            isClickable = false
            isFocusable = false
        }
        // The three navigation rows, and the developer panel.
        view.findViewById<View>(R.id.settings_setup_row).setOnClickListener { host.perform(UiAction.Go(Route.SETUP)) }
        view.findViewById<View>(R.id.settings_mode_row).setOnClickListener { host.perform(UiAction.Go(Route.MODE)) }
        view.findViewById<View>(R.id.settings_advanced_row).setOnClickListener { host.perform(UiAction.Go(Route.ADVANCED)) }
        view.findViewById<View>(R.id.settings_dev_panel_row).setOnClickListener { host.perform(UiAction.DeveloperPanel) }
        view.findViewById<View>(R.id.settings_sign_out_row).setOnClickListener {
            // A failed check shows a toast.
            IdentityCheck.confirm(
                context,
                title = context.getString(if (claimed) R.string.bio_sign_out else R.string.bio_reset),
                subtitle = context.getString(R.string.bio_subtitle),
                onSuccess = { host.perform(UiAction.SignOut) },
                onFailure = { Toast.makeText(context, R.string.toast_not_verified, Toast.LENGTH_LONG).show() },
            )
        }
    }

    override fun render(facts: UiFacts) {
        val state = SettingsState.view(facts.setup, facts.setupFacts.usageMode, facts.advancedStatus, facts.debugBuild, facts.signedIn)
        claimed = facts.claimed
        // Email has three cases: a claimed account shows its address, signed in but unclaimed
        // shows a placeholder, and otherwise the no-account text.
        if (facts.claimed) email.text = facts.accountEmail
        else if (facts.signedIn) email.setText(R.string.settings_email_unclaimed)
        else email.setText(R.string.settings_email_none)
        device.text = context.getString(R.string.settings_device_value, facts.deviceModel, facts.androidRelease)
        // With setupLeft 3, the plural is chosen by quantity 3 and formatted with 3. Zero skips
        // the plural for the all-done string.
        view.findViewById<TextView>(R.id.settings_setup_value).text =
            if (state.setupLeft == 0) context.getString(R.string.settings_setup_all_done)
            else context.resources.getQuantityString(
                R.plurals.settings_setup_left, state.setupLeft, state.setupLeft,
            )
        view.findViewById<TextView>(R.id.settings_mode_value).setText(
            when (state.usageMode) {
                null -> R.string.settings_mode_none
                SetupChecklist.UsageMode.DEDICATED -> R.string.settings_mode_dedicated
                SetupChecklist.UsageMode.MAIN -> R.string.settings_mode_main
            },
        )
        view.findViewById<TextView>(R.id.settings_advanced_value).setText(
            when (state.advanced) {
                SettingsState.AdvancedValue.OFF -> R.string.settings_advanced_off
                SettingsState.AdvancedValue.ON -> R.string.settings_advanced_on
                SettingsState.AdvancedValue.ATTENTION -> R.string.settings_advanced_attention
            },
        )
        // Non-debug builds never show the developer panel.
        visible(view.findViewById(R.id.settings_dev_panel_row), state.developerPanel)
        view.findViewById<TextView>(R.id.settings_version).text = facts.versionName
        // The row and its note share state.signOut, so both hide together when signed out.
        visible(view.findViewById(R.id.settings_sign_out_row), state.signOut)
        visible(view.findViewById(R.id.settings_sign_out_note), state.signOut)
        signOutLabel.setText(if (facts.claimed) R.string.settings_sign_out else R.string.settings_reset)
        signOutNote.setText(if (facts.claimed) R.string.settings_sign_out_note else R.string.settings_reset_note)
    }

    /**
     * Inflates a row without attaching it, adds it to the parent, and returns the value view for
     * render to fill. Each call adds another row.
     */
    private fun kv(parent: LinearLayout, label: Int): TextView {
        val row = LayoutInflater.from(context).inflate(R.layout.item_kv, parent, false)
        row.findViewById<TextView>(R.id.kv_label).setText(label)
        parent.addView(row)
        return row.findViewById(R.id.kv_value)
    }
}
