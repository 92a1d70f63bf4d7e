/*
 * Shows the setup result carried in UiFacts as a vertical list of inflated rows, and each row
 * opens the route for its item. render rebuilds the row views only when the order of items
 * changes, then rebinds every row's text, status colour and icon on each call. The finish button
 * is enabled only once requiredDone is true and sends FinishSetup. When the screen is opened from
 * elsewhere, the toolbar is shown, the button reads done and the developer panel entry stays
 * hidden.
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
 * Setup checklist screen. When opened from elsewhere it shows a toolbar,
 * a done button instead of the finish action, and no developer panel entry.
 */
internal class SetupScreen(
    private val host: ScreenHost,
    private val fromElsewhere: Boolean
) : Screen {
    private val context = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_setup)
    private val list = view.findViewById<LinearLayout>(R.id.setup_list)
    private val finish = view.findViewById<Button>(R.id.setup_finish)
    /**
     * shown holds the item order the current views were built for, and rows maps each of those
     * items to its view. Both are replaced together in render.
     */
    private var shown: List<SetupChecklist.Item> = emptyList()
    private val rows = mutableMapOf<SetupChecklist.Item, View>()

    init {
        visible(view.findViewById(R.id.setup_toolbar), fromElsewhere)
        // The toolbar is bound only when it is visible.
        if (fromElsewhere) bindToolbar(view, null, host)
        finish.setText(if (fromElsewhere) R.string.common_done else R.string.setup_finish)
        // The same action is sent whichever label the button shows.
        finish.setOnClickListener { host.perform(UiAction.FinishSetup) }
        view.findViewById<View>(R.id.setup_dev_panel)
            .setOnClickListener { host.perform(UiAction.DeveloperPanel) }
    }

    override fun render(facts: UiFacts) {
        val setup = facts.setup
        val snapshot = setup.rows.map { it.item }
        // Only the item lists are compared, not the states, so a state change keeps the existing
        // views and listeners. The list changes when the OEM row appears or when the advanced path
        // is toggled, and that forces a rebuild.
        if (snapshot != shown) {
            list.removeAllViews()
            rows.clear()
            snapshot.forEach { item ->
                val row = LayoutInflater.from(context).inflate(
                    R.layout.item_setup_step,
                    list,
                    false
                )
                // The listener captures item, so each row keeps a fixed route until the next
                // rebuild.
                row.setOnClickListener { host.perform(UiAction.Go(routeOf(item))) }
                list.addView(row)
                rows[item] = row
            }
            shown = snapshot
        }

        // getValue throws for a missing key. The rebuild above keeps the map's keys equal to the
        // items being bound.
        setup.rows.forEach { row -> bindRow(rows.getValue(row.item), row, facts) }
        // The button uses requiredDone rather than complete, so battery and OEM steps left to do
        // do not block finishing.
        finish.isEnabled = setup.requiredDone
        // The entry shows only in debug builds and only when the screen was not opened from
        // elsewhere. It is re-evaluated on every render.
        visible(view.findViewById(R.id.setup_dev_panel), facts.debugBuild && !fromElsewhere)
    }

    private fun bindRow(view: View, row: SetupChecklist.Row, facts: UiFacts) {
        val item = row.item
        val title = when (item) {
            SetupChecklist.Item.ADVANCED -> context.getString(R.string.setup_step_advanced)
            SetupChecklist.Item.A11Y -> context.getString(
                R.string.setup_step_accessibility_named,
                facts.serviceLabel
            )
            SetupChecklist.Item.NOTIFICATIONS -> context.getString(R.string.setup_step_notifications)
            SetupChecklist.Item.BATTERY -> context.getString(R.string.setup_step_battery)
            SetupChecklist.Item.OEM -> context.getString(
                R.string.setup_step_oem,
                facts.oem?.displayName.orEmpty()
            )
            SetupChecklist.Item.MODE -> context.getString(R.string.setup_step_mode)
        }
        val descId = when (item) {
            SetupChecklist.Item.ADVANCED -> R.string.setup_step_advanced_desc

            // The accessibility description switches to its optional wording only when evaluate
            // marked the row OPTIONAL, which happens when the advanced path is enabled and
            // accessibility is off.
            SetupChecklist.Item.A11Y -> if (row.state == SetupChecklist.State.OPTIONAL) {
                R.string.setup_step_accessibility_optional_desc
            } else {
                R.string.setup_step_accessibility_desc
            }

            SetupChecklist.Item.NOTIFICATIONS -> R.string.setup_step_notifications_desc
            SetupChecklist.Item.BATTERY -> R.string.setup_step_battery_desc
            SetupChecklist.Item.OEM -> R.string.setup_step_oem_desc
            SetupChecklist.Item.MODE -> R.string.setup_step_mode_desc
        }
        // This picks a status label and text colour for each state. For example, REQUIRED uses the
        // danger colour and ATTENTION uses the warning-container text colour.
        val (statusId, colorId) = when (row.state) {
            SetupChecklist.State.DONE -> R.string.setup_status_done to R.color.fl_brand
            SetupChecklist.State.DONE_UNVERIFIED ->
                R.string.setup_status_unverified to R.color.fl_text_tertiary

            SetupChecklist.State.TODO -> R.string.setup_status_todo to R.color.fl_text_tertiary

            SetupChecklist.State.ATTENTION ->
                R.string.setup_status_attention to R.color.fl_on_warning_container

            SetupChecklist.State.REQUIRED -> R.string.setup_status_required to R.color.fl_danger

            SetupChecklist.State.OPTIONAL -> R.string.setup_status_optional to R.color.fl_text_tertiary
        }

        view.findViewById<TextView>(R.id.setup_item_title).text = title
        view.findViewById<TextView>(R.id.setup_item_desc).setText(descId)
        view.findViewById<TextView>(R.id.setup_item_status).apply {
            setText(statusId)
            setTextColor(context.getColor(colorId))
        }
        view.findViewById<ImageView>(R.id.setup_item_state).apply {
            // The icon follows row.done, so DONE_UNVERIFIED also gets the brand-coloured check
            // while its status text reads unverified in the tertiary colour.
            setImageResource(
                if (row.done) R.drawable.ic_fl_check_circle else R.drawable.ic_fl_circle
            )
            imageTintList = context.getColorStateList(
                if (row.done) R.color.fl_brand else R.color.fl_text_tertiary
            )
        }

        // Title and status are joined so a screen reader announces the state that the icon shows
        // only visually.
        view.contentDescription = "$title, ${context.getString(statusId)}"
    }

    /**
     * Each item maps to one fixed route, which the row's click listener uses.
     */
    private fun routeOf(item: SetupChecklist.Item): Route = when (item) {
        SetupChecklist.Item.ADVANCED -> Route.ADB_SETUP
        SetupChecklist.Item.A11Y -> Route.STEP_A11Y
        SetupChecklist.Item.NOTIFICATIONS -> Route.STEP_NOTIFICATIONS
        SetupChecklist.Item.BATTERY -> Route.STEP_BATTERY
        SetupChecklist.Item.OEM -> Route.STEP_OEM
        SetupChecklist.Item.MODE -> Route.MODE
    }
}
