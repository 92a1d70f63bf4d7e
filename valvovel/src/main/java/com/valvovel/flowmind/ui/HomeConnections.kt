/*
 * Shows the user's connected agents on the home screen, plus a "+" control that leads to the
 * connect screen. The list and its fetch time live in the shared FlowState, not in this class.
 * render draws the cached list at once and fetches a new one when the cache is older than
 * REFRESH_MS. Tapping a row opens a dialog whose buttons call disconnect. On success, disconnect
 * removes that connection from FlowState.connections and redraws.
 */
package com.valvovel.flowmind.ui

import android.app.AlertDialog
import android.text.BidiFormatter
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.valvovel.flowmind.CloudError
import com.valvovel.flowmind.ConnectApi
import com.valvovel.flowmind.R

/** "LIVE CONNECTIONS" — one row per connected agent, plus the "+" that goes
 *  to CONNECT. */
class HomeConnections(
    private val host: ScreenHost,
    root: View,
) {
    private val context = host.activity
    private val newConnection: View = root.findViewById(R.id.home_new_connection)
    private val label: TextView = root.findViewById(R.id.home_connections_label)
    private val list: LinearLayout = root.findViewById(R.id.home_agent_list)
    private val empty: TextView = root.findViewById(R.id.home_agents_empty)
    private var loading = false
    private var failed = false

    init {
        newConnection.setOnClickListener { host.perform(UiAction.Go(Route.CONNECT)) }
    }

    fun render(facts: UiFacts) {
        // Dimmed to half alpha when disabled, so the state is visible as well as unclickable.
        newConnection.isEnabled = ConnectModel.canStartNew(facts.signedIn, facts.setup.requiredDone)
        newConnection.alpha = if (newConnection.isEnabled) 1f else 0.5f
        label.visible(facts.signedIn)

        if (!facts.signedIn) {
            list.visible(false)
            empty.visible(false)
            return
        }
        show(FlowState.connections)
        // FlowState.connectionsAt is shared, so a fetch done elsewhere also delays this one. It is
        // stamped after a failure too.
        if (!loading && System.currentTimeMillis() - FlowState.connectionsAt > REFRESH_MS) load()
    }

    private fun load() {
        loading = true
        Background.run(context, { ConnectApi(context).connections() }) { outcome ->
            loading = false
            FlowState.connectionsAt = System.currentTimeMillis()
            // Kept between loads so show can tell a failed fetch apart from an empty result.
            failed = outcome.isFailure
            outcome.onSuccess { FlowState.connections = it }
            show(FlowState.connections)
        }
    }

    private fun show(items: List<ConnectModel.Connection>?) {
        list.removeAllViews()
        // Null and empty both show the placeholder. The error text appears only when the last load
        // failed and nothing was ever loaded. If a load fails after an earlier one succeeded, the
        // old list stays visible.
        list.visible(!items.isNullOrEmpty())
        empty.visible(items.isNullOrEmpty())
        // A failed load reads different from "you truly have none".
        empty.setText(if (failed && items == null) R.string.home_connections_error else R.string.home_agents_empty)
        (items ?: emptyList()).forEach { list.addView(row(it)) }
    }

    private fun row(item: ConnectModel.Connection): View {
        val row = LayoutInflater.from(context).inflate(R.layout.item_agent_row, list, false)
        // An agent's name is somebody else's string, not ours: wrap it so its
        // own letters' direction can't reorder the text around it.
        val name = BidiFormatter.getInstance().unicodeWrap(item.name)
        // The initial is taken from the raw name; the bidi-wrapped form is used only for display.
        row.findViewById<TextView>(R.id.agent_row_initial).text = ConnectModel.initial(item.name)
        row.findViewById<TextView>(R.id.agent_row_name).text = name
        // The tier and the day count are fixed values, the same for every row; only the last-used
        // time comes from the item.
        row.findViewById<TextView>(R.id.agent_row_meta).text = context.getString(
            R.string.agent_row_meta,
            context.getString(R.string.tier_operate),
            daysText(context, DAYS),
            agoText(context, item.lastUsedAt),
        )
        val badge = row.findViewById<TextView>(R.id.agent_row_badge)
        // waitingAgent picks both the badge text and its background, so the two always match.
        badge.setText(if (item.waitingAgent) R.string.agent_status_waiting else R.string.agent_status_idle)
        badge.setBackgroundResource(
            if (item.waitingAgent) R.drawable.fl_badge_paused else R.drawable.fl_badge_idle,
        )
        row.setOnClickListener { ask(item) }
        return row
    }

    private fun ask(item: ConnectModel.Connection) {
        // "Disconnect" calls disconnect with notMe false, "Not me" calls it with true, and
        // "Cancel" only closes the dialog.
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(
                R.string.agent_dialog_title,
                BidiFormatter.getInstance().unicodeWrap(item.name),
            ))
            .setMessage(context.getString(
                R.string.agent_dialog_body, agoText(context, item.approvedAt), agoText(context, item.lastUsedAt),
            ))
            .setPositiveButton(R.string.common_disconnect) { _, _ -> disconnect(item, false) }
            .setNeutralButton(R.string.common_not_me) { _, _ -> disconnect(item, true) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
        // "Not me" is coloured as the dangerous choice. The colours are read
        // from the dialog's own context.
        val palette = dialog.context
        // The buttons are read after show(), since getButton can return null before then; the safe
        // calls skip any button that is missing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(palette.getColor(R.color.fl_text))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(palette.getColor(R.color.fl_text_secondary))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(palette.getColor(R.color.fl_danger))
    }

    /** The row is removed only once the disconnect succeeds; a failure
     *  leaves the list as it was and shows the error code. */
    private fun disconnect(item: ConnectModel.Connection, notMe: Boolean) {
        Background.run(context, { ConnectApi(context).disconnect(item.id, notMe) }) { outcome ->
            if (outcome.isSuccess) {
                // If nothing was ever loaded the list stays null, and the redraw shows the empty
                // placeholder.
                FlowState.connections = FlowState.connections?.filterNot { it.id == item.id }
                show(FlowState.connections)
                Toast.makeText(
                    context,
                    if (notMe) R.string.not_me_done_title else R.string.toast_disconnected,
                    Toast.LENGTH_LONG,
                ).show()
            }
            outcome.onFailure {
                // A CloudError reports its own code; any other exception is reported by its class
                // name.
                val code = (it as? CloudError)?.code ?: it.javaClass.simpleName
                Toast.makeText(context, context.getString(R.string.toast_action_failed, code), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        private const val REFRESH_MS = 15_000L
        private const val DAYS = 7
    }
}
