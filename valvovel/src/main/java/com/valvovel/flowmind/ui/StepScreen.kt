/*
 * Renders one setup step into a single inflated layout, with the route fixed at construction. Each
 * render first resets the notice, the secondary button and the primary button, then hands off by
 * route. The accessibility filler takes its layout decisions from the A11yGuide result, the
 * notification and battery steps share one done-or-ask filler, and the OEM filler adds a confirm
 * button. Every filler rebinds click listeners on each pass, while numbered keeps stepCount so the
 * instruction rows are rebuilt only when their number changes.
 */
package com.valvovel.flowmind.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valvovel.flowmind.R

/**
 * One guided setup step, chosen by [route]: accessibility, notifications,
 * battery or the OEM autostart page.
 */
class StepScreen(
    private val host: ScreenHost,
    private val route: Route,
) : Screen {

    private val context = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_setup_step)

    private val icon = view.findViewById<ImageView>(R.id.step_icon)
    private val title = view.findViewById<TextView>(R.id.step_title)
    private val body = view.findViewById<TextView>(R.id.step_body)
    private val notice = view.findViewById<View>(R.id.step_notice)
    private val steps = view.findViewById<LinearLayout>(R.id.step_list)
    private val primary = view.findViewById<Button>(R.id.step_primary)
    private val secondary = view.findViewById<Button>(R.id.step_secondary)

    /**
     * Starts at -1 so the first numbered call, even with an empty list, clears the list and
     * records a real count.
     */
    private var stepCount = -1

    init {
        bindToolbar(view, title = null, host = host)
        // Wired once here because the check action is the same for every route.
        view.findViewById<Button>(R.id.step_check).setOnClickListener { host.perform(UiAction.Refresh) }
    }

    override fun render(facts: UiFacts) {
        // Fillers only call styleBanner or visible where they need the notice or second button, so
        // this reset stops a banner or button from an earlier render from lingering. Routes
        // outside the four keep just these defaults.
        visible(notice, false)
        visible(secondary, false)
        visible(primary, true)
        primary.isEnabled = true

        when (route) {
            Route.STEP_A11Y -> renderA11y(facts)
            // For example, with notifications true the info banner shows and the primary button
            // hides. With false, the banner stays hidden and Allow sends UiAction.Notifications.
            Route.STEP_NOTIFICATIONS -> simple(
                R.drawable.ic_fl_bell,
                context.getString(R.string.setup_step_notifications),
                R.string.setup_step_notifications_desc,
                facts.setupFacts.notifications,
                R.string.setup_allow,
                UiAction.Notifications,
            )

            Route.STEP_BATTERY -> simple(
                R.drawable.ic_fl_battery,
                context.getString(R.string.setup_step_battery),
                R.string.setup_step_battery_desc,
                facts.setupFacts.battery,
                R.string.setup_allow,
                UiAction.Battery,
            )

            Route.STEP_OEM -> renderOem(facts)

            else -> Unit
        }
    }

    private fun renderA11y(facts: UiFacts) {
        // The guide alone decides the body text, the numbered list, the notice style and both
        // buttons' visibility and enabled state below.
        val guide = A11yGuide.view(facts.a11y)
        icon.setImageResource(R.drawable.ic_fl_accessibility)
        title.text = context.getString(R.string.setup_step_accessibility_named, facts.serviceLabel)
        body.text = if (guide.restrictedPath) {
            context.getString(R.string.setup_a11y_body)
        } else {
            context.getString(R.string.setup_a11y_body_simple, facts.serviceLabel)
        }

        // Numbered instructions are only shown for the restricted path.
        numbered(
            if (guide.restrictedPath) {
                // Only the restricted path gets these four rows. The other path passes an empty
                // list, which clears any rows left from before.
                listOf(
                    R.string.setup_a11y_step_1,
                    R.string.setup_a11y_step_2,
                    R.string.setup_a11y_step_3,
                    R.string.setup_a11y_step_4,
                ).map(context::getString)
            } else {
                emptyList()
            },
        )

        when (guide.notice) {
            A11yGuide.Notice.NONE -> Unit
            A11yGuide.Notice.DONE -> styleBanner(notice, BannerStyle.INFO, context.getString(R.string.setup_a11y_done))
            A11yGuide.Notice.RECONNECT -> styleBanner(notice, BannerStyle.WARNING, context.getString(R.string.setup_a11y_reconnect))
            A11yGuide.Notice.IN_CALL -> styleBanner(notice, BannerStyle.WARNING, context.getString(R.string.setup_a11y_in_call))
            A11yGuide.Notice.ADVANCED_PROTECTION -> styleBanner(notice, BannerStyle.DANGER, context.getString(R.string.setup_a11y_advanced_protection))
        }

        // The button can be visible yet disabled when showButtons is true and primaryEnabled is
        // false.
        visible(primary, guide.showButtons)
        primary.isEnabled = guide.primaryEnabled
        primary.setText(R.string.common_open_settings)
        primary.setOnClickListener { host.perform(UiAction.OpenA11ySettings) }

        // App info only helps on the restricted path, so both conditions must hold.
        visible(secondary, guide.showButtons && guide.restrictedPath)
        secondary.setText(R.string.setup_a11y_open_app_info)
        secondary.setOnClickListener { host.perform(UiAction.OpenAppInfo) }
    }

    private fun simple(
        iconRes: Int,
        heading: String,
        desc: Int,
        done: Boolean,
        button: Int,
        action: UiAction,
    ) {
        icon.setImageResource(iconRes)
        title.text = heading
        body.setText(desc)
        numbered(emptyList())
        // When not done, the notice stays hidden from the reset in render.
        if (done) styleBanner(notice, BannerStyle.INFO, context.getString(R.string.setup_status_done))
        visible(primary, !done)
        primary.setText(button)
        primary.setOnClickListener { host.perform(action) }
    }

    private fun renderOem(facts: UiFacts) {
        icon.setImageResource(R.drawable.ic_fl_apps)
        // A null oem gives an empty name in the formatted title rather than failing.
        title.text = context.getString(R.string.setup_step_oem, facts.oem?.displayName ?: "")
        body.setText(R.string.setup_step_oem_desc)
        numbered(emptyList())
        styleBanner(notice, BannerStyle.INFO, context.getString(R.string.setup_oem_unverified))

        primary.setText(R.string.common_open_settings)
        primary.setOnClickListener { host.perform(UiAction.OpenOem) }

        // The primary button stays visible from the reset in render. The confirm button disappears
        // once oemConfirmed is true.
        visible(secondary, !facts.setupFacts.oemConfirmed)
        secondary.setText(R.string.setup_oem_confirm)
        secondary.setOnClickListener { host.perform(UiAction.ConfirmOem) }
    }

    private fun numbered(lines: List<String>) {
        // Rows are keyed by count alone, so a call with the same number of lines as last time
        // returns early. Going from 4 lines to 0 clears the list, while 0 to 0 skips.
        if (lines.size == stepCount) return
        steps.removeAllViews()
        lines.forEachIndexed { index, text ->
            val row = LayoutInflater.from(context).inflate(R.layout.item_numbered_step, steps, false)
            // stepNumber receives the zero-based index, for example 0 for the first row.
            row.findViewById<TextView>(R.id.numbered_index).text = stepNumber(index)
            row.findViewById<TextView>(R.id.numbered_text).text = text
            steps.addView(row)
        }
        stepCount = lines.size
    }
}
