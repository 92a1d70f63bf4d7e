/*
 * Builds the home screen from its layout and redraws it from each UiFacts snapshot. render asks
 * the facts for a HomeStatus.View and maps its enums onto the status dot, title, description, mode
 * label, action button, card click and advanced row. It then passes the same facts to
 * HomeConnections and HomeConfirmations. Every click listener set here only turns into a UiAction
 * passed to host.perform. The notifications-off banner is the one view this screen adds and
 * removes itself, and notifBanner tracks it so that repeated renders keep at most one copy.
 */
package com.valvovel.flowmind.ui

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valvovel.flowmind.R

/** The home screen: the global status card and its action button. */
class HomeScreen(private val host: ScreenHost) : Screen {

    override val view: View = inflateScreen(host, R.layout.screen_home)
    private val context = host.activity

    private val banners: LinearLayout = view.findViewById(R.id.home_banners)
    private val dot: ImageView = view.findViewById(R.id.home_status_dot)
    private val title: TextView = view.findViewById(R.id.home_status_title)
    private val desc: TextView = view.findViewById(R.id.home_status_desc)
    private val mode: TextView = view.findViewById(R.id.home_mode)
    private val action: Button = view.findViewById(R.id.home_status_action)
    private val card: View = view.findViewById(R.id.home_status_card)
    private val advancedRow: View = view.findViewById(R.id.home_advanced_row)
    private val advancedText: TextView = view.findViewById(R.id.home_advanced_text)

    /**
     * Holds the banner that renderBanners inflated, or null while none is shown, so later renders
     * can skip adding it again or remove it.
     */
    private var notifBanner: View? = null

    private val connections: HomeConnections = HomeConnections(host, view)
    /**
     * Gets the same banners container that renderBanners adds into.
     */
    private val confirmations: HomeConfirmations = HomeConfirmations(host, banners)

    init {
        view.findViewById<View>(R.id.home_settings)
            .setOnClickListener { host.perform(UiAction.Go(Route.SETTINGS)) }
        // The recent-activity row is hidden on home.
        visible(view.findViewById(R.id.home_activity_row), false)
        advancedRow.setOnClickListener { host.perform(UiAction.Go(Route.ADVANCED)) }
    }

    override fun render(facts: UiFacts) {
        val home = facts.home()

        renderBanners(home)

        val dotRes = when (home.dot) {
            HomeStatus.Dot.READY -> R.drawable.fl_dot_ready
            HomeStatus.Dot.ALERT -> R.drawable.fl_dot_alert
            HomeStatus.Dot.IDLE -> R.drawable.fl_dot_idle
        }
        dot.setImageResource(dotRes)

        // The agent name in the operating title is always the default string, not a value from the
        // facts.
        val agent = context.getString(R.string.pill_agent_default)
        title.text = when (home.card) {
            HomeStatus.Card.SETUP -> context.getString(R.string.home_status_setup)
            HomeStatus.Card.READY -> context.getString(R.string.home_status_ready)
            HomeStatus.Card.OPERATING -> context.getString(R.string.home_status_operating, agent)
            HomeStatus.Card.STOPPED -> context.getString(R.string.home_status_stopped)
            HomeStatus.Card.OFFLINE -> context.getString(R.string.home_status_offline)
        }
        desc.text = when (home.card) {
            HomeStatus.Card.SETUP -> {
                // getQuantityString picks the plural form by setupLeft and also formats the number
                // in. For example, setupLeft 2 gives the plural text for 2, followed by the
                // required or the optional hint.
                val count = context.resources.getQuantityString(
                    R.plurals.home_setup_left, home.setupLeft, home.setupLeft)
                val hint = if (home.requiredMissing) R.string.home_setup_hint_required
                           else R.string.home_setup_hint_optional
                "$count ${context.getString(hint)}"
            }
            HomeStatus.Card.READY -> context.getString(R.string.home_status_ready_desc)
            HomeStatus.Card.OPERATING -> context.getString(R.string.home_status_operating_hint)
            HomeStatus.Card.STOPPED -> context.getString(R.string.home_status_stopped_desc)
            HomeStatus.Card.OFFLINE -> context.getString(R.string.home_status_offline_desc)
        }

        // The label is hidden only when the mode is NONE.
        visible(mode, home.mode != HomeStatus.Mode.NONE)
        if (home.mode == HomeStatus.Mode.ADVANCED) mode.setText(R.string.home_mode_advanced)
        if (home.mode == HomeStatus.Mode.ACCESSIBILITY) mode.setText(R.string.home_mode_accessibility)

        renderAction(home)

        // The card is clickable only while cardOpensSetup holds.
        if (home.cardOpensSetup) {
            card.setOnClickListener { host.perform(UiAction.Go(Route.SETUP)) }
        } else {
            card.setOnClickListener(null)
            // Passing null to setOnClickListener still leaves the view clickable, so clickability
            // is switched off separately.
            card.isClickable = false
        }

        visible(advancedRow, home.advancedLine != HomeStatus.AdvancedLine.NONE)
        // The text is set even while the row is hidden. Any value other than ATTENTION shows the
        // "on" text.
        advancedText.setText(
            if (home.advancedLine == HomeStatus.AdvancedLine.ATTENTION)
                R.string.home_advanced_attention else R.string.home_advanced_on)

        connections.render(facts)
        confirmations.render(facts)
    }

    private fun renderAction(home: HomeStatus.View) {
        visible(action, home.action != HomeStatus.Action.NONE)
        // When the action is NONE, the button is only hidden, and its earlier label, style and
        // listener stay in place.
        if (home.action == HomeStatus.Action.NONE) return

        // Any action other than CONTINUE_SETUP or RESUME gets the stop-all label, matching the
        // else branch that sends StopAll below.
        val label = when (home.action) {
            HomeStatus.Action.CONTINUE_SETUP -> R.string.home_continue_setup
            HomeStatus.Action.RESUME -> R.string.home_resume
            else -> R.string.home_stop_all
        }
        action.setText(label)

        val (bg, text) = when (home.style) {
            HomeStatus.Style.PRIMARY -> R.drawable.fl_btn_primary_bg to R.color.fl_btn_primary_text
            HomeStatus.Style.DANGER_OUTLINE -> R.drawable.fl_btn_danger_outline_bg to R.color.fl_danger
            HomeStatus.Style.DANGER -> R.drawable.fl_btn_danger_bg to R.color.fl_btn_danger_text
        }
        action.setBackgroundResource(bg)
        action.setTextColor(context.getColorStateList(text))
        // Only STOP shows a start icon. Passing 0 clears it, so an icon from an earlier render
        // does not stay.
        val stop = if (home.action == HomeStatus.Action.STOP) R.drawable.ic_fl_stop else 0
        action.setCompoundDrawablesRelativeWithIntrinsicBounds(stop, 0, 0, 0)
        // The icon is tinted with the same colour list as the label text.
        action.compoundDrawableTintList = context.getColorStateList(text)

        // The listener is replaced on every render, so it always uses the home status from the
        // latest call.
        action.setOnClickListener {
            host.perform(
                when (home.action) {
                    HomeStatus.Action.CONTINUE_SETUP -> UiAction.Go(Route.SETUP)
                    HomeStatus.Action.RESUME -> UiAction.ResumeAll
                    else -> UiAction.StopAll
                },
            )
        }
    }

    private fun renderBanners(home: HomeStatus.View) {
        // When the flag is off, the existing banner is detached and the reference is cleared, so a
        // later render builds a fresh one.
        if (!home.notifOffBanner) {
            notifBanner?.let { banners.removeView(it) }
            notifBanner = null
            return
        }
        // Once a banner is shown it is not rebuilt, so its text and button stay as first set.
        if (notifBanner != null) return

        // Inflated without attaching, so that banners supplies the layout params. It is added
        // explicitly further down.
        val banner = LayoutInflater.from(context).inflate(R.layout.include_banner, banners, false)
        styleBanner(banner, BannerStyle.WARNING, context.getString(R.string.home_notif_off))
        visible(banner.findViewById<View>(R.id.banner_actions), true)
        banner.findViewById<Button>(R.id.banner_action_1).apply {
            setText(R.string.common_open_settings)
            setOnClickListener { host.perform(UiAction.Notifications) }
        }
        // Only the first banner button is used.
        visible(banner.findViewById<View>(R.id.banner_action_2), false)
        banners.addView(banner)
        notifBanner = banner
    }

}
