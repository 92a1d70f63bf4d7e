/*
 * Shows a step-by-step guide for turning on wireless debugging. The init block builds one numbered
 * row for each step string. Each render then reads facts.advanced through AdvancedMode to set
 * three things: the tick marks on the rows, an optional notice banner, and the label and action of
 * the primary button. The check button only asks the host to refresh, which leads to a later
 * render with new facts.
 */
package com.valvovel.flowmind.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valvovel.flowmind.R

// The wireless-debugging guide: numbered steps, a notice banner and one action for the current step.
internal class AdbSetupScreen(private val host: ScreenHost) : Screen {
    private val context: Activity = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_setup_step)

    private val notice: View = view.findViewById(R.id.step_notice)
    private val steps: LinearLayout = view.findViewById(R.id.step_list)
    private val primary: Button = view.findViewById(R.id.step_primary)

    private val stepText = listOf(
        R.string.adb_step_developer,
        R.string.adb_step_wireless,
        R.string.adb_step_pair,
        R.string.adb_step_ready
    )
    /**
     * These are the number views in stepText order. render looks them up by the position of each
     * flag from stepsDone, so both lists must keep the same four entries in the same order.
     */
    private val indexes = ArrayList<TextView>()

    init {
        bindToolbar(view, null, host)
        view.findViewById<ImageView>(R.id.step_icon).setImageResource(R.drawable.ic_fl_terminal)
        view.findViewById<TextView>(R.id.step_title).setText(R.string.adb_setup_title)
        view.findViewById<TextView>(R.id.step_body).setText(R.string.adb_setup_body)
        visible(view.findViewById(R.id.step_secondary), false)
        view.findViewById<Button>(R.id.step_check).setOnClickListener {
            host.perform(UiAction.Refresh)
        }
        for (textId in stepText) {
            val row = LayoutInflater.from(context).inflate(R.layout.item_numbered_step, steps, false)
            row.findViewById<TextView>(R.id.numbered_text).text =
                if (textId == R.string.adb_step_pair) context.getString(textId, context.getString(R.string.app_name))
                else context.getString(textId)
            indexes.add(row.findViewById(R.id.numbered_index))
            steps.addView(row)
        }
    }

    override fun render(facts: UiFacts) {
        val done = AdvancedMode.stepsDone(facts.advanced)
        // Example: developer on and wireless off give [true, false, false, false]. The first row
        // shows ✓ and the others show stepNumber(1) to stepNumber(3).
        done.forEachIndexed { i, isDone ->
            indexes[i].text = if (isDone) "✓" else stepNumber(i)
        }
        // The banner is hidden first. When there is no outcome, the empty else branch leaves it
        // hidden for DEVELOPER_OFF, WIRELESS_OFF and NOT_PAIRED.
        visible(notice, false)
        val outcome = AdvancedMode.pairNotice(facts.advanced)
        // A pairing outcome takes priority over the reason text. Its title and next-step text are
        // joined on two lines, and a failed outcome is styled as a warning.
        if (outcome != null && AdvancedMode.reason(facts.advanced) != AdvancedMode.Reason.NO_WIFI) {
            styleBanner(
                notice,
                if (outcome.failed()) BannerStyle.WARNING else BannerStyle.INFO,
                context.getString(outcome.title) + "\n" + context.getString(outcome.next)
            )
        } else when (AdvancedMode.reason(facts.advanced)) {
            AdvancedMode.Reason.NO_WIFI ->
                styleBanner(notice, BannerStyle.WARNING, context.getString(R.string.adb_notice_no_wifi))
            AdvancedMode.Reason.START_FAILED ->
                styleBanner(notice, BannerStyle.WARNING, context.getString(R.string.adb_start_failed))
            AdvancedMode.Reason.NONE ->
                styleBanner(notice, BannerStyle.INFO, context.getString(R.string.adb_ready))
            else -> {}
        }
        val action = AdvancedMode.action(facts.advanced)
        primary.setText(when (action) {
            AdvancedMode.Action.OPEN_WIFI -> R.string.adb_action_wifi
            AdvancedMode.Action.OPEN_DEVICE_INFO -> R.string.adb_action_device_info
            AdvancedMode.Action.TURN_ON_WIRELESS -> R.string.adb_action_turn_on_wireless
            AdvancedMode.Action.OPEN_DEVELOPER -> R.string.adb_action_developer
            AdvancedMode.Action.START_PAIRING -> R.string.adb_action_pair
            AdvancedMode.Action.DONE -> R.string.common_done
        })
        // The listener is replaced on every render, so a click sends the action worked out from
        // the latest facts.
        primary.setOnClickListener { host.perform(UiAction.Adb(action)) }
    }
}
