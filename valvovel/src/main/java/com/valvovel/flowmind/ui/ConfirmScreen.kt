/*
 * Shows one pending agent request taken from FlowState.confirmation and lets the user allow it
 * after IdentityCheck succeeds, or reject it, with the decision sent through ConnectApi on a
 * background task. Each render asks ConfirmWatcher and ConfirmModel whether the request has ended
 * or expired, and if so switches the screen to a closed state in which reject becomes Done. The
 * request is registered with ConfirmWatcher when the screen is built and unregistered by back,
 * leave or release. Taps count only when no decision is in flight, SETTLE_MS has passed since the
 * screen was shown, and the window has focus.
 */
package com.valvovel.flowmind.ui

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import android.text.BidiFormatter
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.valvovel.flowmind.CloudError
import com.valvovel.flowmind.ConfirmWatcher
import com.valvovel.flowmind.ConnectApi
import com.valvovel.flowmind.R
import kotlin.random.Random

/**
 * The confirmation screen: shows a pending agent action and lets the user allow it
 * (after an identity check) or reject it.
 */
class ConfirmScreen(private val host: ScreenHost) : Screen {
    private val context: Activity = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_confirm)

    override val secure: Boolean
        get() = true

    private val allow: Button = view.findViewById(R.id.confirm_allow)
    private val reject: Button = view.findViewById(R.id.confirm_reject)
    private val notice: TextView = view.findViewById(R.id.confirm_state_notice)
    private val allowHint: TextView = view.findViewById(R.id.confirm_allow_hint)

    /**
     * The request is read once, at construction, so later changes to FlowState.confirmation do not
     * change what this screen shows; when it is null, render sends the user home.
     */
    private val item: ConfirmModel.Pending? = FlowState.confirmation
    /**
     * Set only by close and never cleared; once it is true, render skips every check and reject
     * just leaves.
     */
    private var closed = false
    /**
     * True from the start of decide until its callback runs, so settled rejects taps while a
     * decision is in flight.
     */
    private var busy = false
    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the settle
     * delay.
     */
    private val shownAt = SystemClock.elapsedRealtime()
    /**
     * Guards unregister so ConfirmWatcher.closed runs at most once for this screen.
     */
    private var registered = true

    init {
        // Shift the action area down by a random offset.
        val actions = view.findViewById<View>(R.id.confirm_actions)
        val density = context.resources.displayMetrics.density
        // nextInt(0, 33) yields 0 to 32 dp, scaled to pixels and truncated, e.g. 10 dp at density
        // 2.75 gives 27 px.
        actions.setPadding(actions.paddingLeft,
            actions.paddingTop + (Random.nextInt(0, 33) * density).toInt(),
            actions.paddingRight, actions.paddingBottom)
        visible(view.findViewById(R.id.confirm_not_me), false)
        visible(view.findViewById(R.id.confirm_fullscreen), false)
        allow.setOnClickListener { if (settled()) approve() }
        reject.setOnClickListener {
            // Once the request has ended, the button reads Done and just leaves.
            if (closed) leave() else if (settled()) decide(false)
        }
        if (item != null) fill(item)
        // Paired with ConfirmWatcher.closed in unregister.
        if (item != null) ConfirmWatcher.opened(item.id)
        ConfirmWatcher.refreshNow()
    }

    /** The id of the request this screen shows, if any. */
    val confirmationId: String?
        get() = item?.id

    /** Whether this screen knows its request ended. */
    fun isClosed(): Boolean = closed

    override fun render(facts: UiFacts) {
        if (item == null) {
            host.perform(UiAction.Reset(Route.HOME))
            return
        }
        // Hide other apps' overlay windows while this screen is shown (API 31+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.window.setHideOverlayWindows(true)
        }
        // Overlay hiding is applied before this return, so it stays on while an ended message is
        // shown.
        if (closed) return
        // The watcher's ended state is checked before local expiry, so a reported end reason takes
        // precedence over the generic expired message.
        val ended = ConfirmWatcher.endedFor(item.id)
        if (ended != null) {
            close(endedMessage(ended))
            return
        }
        // Expiry is judged against wall-clock milliseconds, not the elapsedRealtime used for the
        // settle delay.
        if (!ConfirmModel.open(item, System.currentTimeMillis())) {
            close(R.string.confirm_expired)
            return
        }
        // In multi-window or picture-in-picture mode allow is hidden; during a call allow stays
        // visible but the notice is shown, and when both apply the multi-window hint is the text
        // used.
        val multiWindow = context.isInMultiWindowMode || context.isInPictureInPictureMode
        visible(allow, !multiWindow)
        visible(allowHint, !multiWindow)
        visible(notice, multiWindow || facts.inCall)
        notice.setText(if (multiWindow) R.string.approve_fullscreen_hint else R.string.approve_call_blocked)
    }

    override fun hidden() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.window.setHideOverlayWindows(false)
        }
    }

    /**
     * Always consumes back, dropping the request from FlowState without sending any decision.
     */
    override fun onBack(): Boolean {
        unregister()
        FlowState.confirmation = null
        host.perform(UiAction.Reset(Route.HOME))
        return true
    }

    private fun fill(item: ConfirmModel.Pending) {
        // Wrapping keeps the direction of an agent name in another script from reordering the
        // surrounding sentence.
        val requester = BidiFormatter.getInstance().unicodeWrap(item.agent)
        view.findViewById<TextView>(R.id.confirm_requester)
            .text = context.getString(R.string.confirm_requester, requester)
        view.findViewById<TextView>(R.id.confirm_title)
            .setText(categoryText(ConfirmModel.category(item.riskClass)))

        val fields = view.findViewById<LinearLayout>(R.id.confirm_fields)
        for ((field, value) in ConfirmModel.fields(item)) {
            // Inflated with attachToRoot false so the row can be added explicitly below.
            val row = LayoutInflater.from(context).inflate(R.layout.item_kv, fields, false)
            row.findViewById<TextView>(R.id.kv_label).setText(when (field) {
                ConfirmModel.Field.APP -> R.string.confirm_field_app
                ConfirmModel.Field.ACTION -> R.string.confirm_field_action
                ConfirmModel.Field.BUTTON -> R.string.confirm_field_button
                ConfirmModel.Field.TEXT -> R.string.confirm_field_text
                ConfirmModel.Field.KEY -> R.string.confirm_field_key
                ConfirmModel.Field.LAUNCH -> R.string.confirm_field_launch
            })
            row.findViewById<TextView>(R.id.kv_value).text = when (field) {
                // APP and LAUNCH values are package names, shown as the installed app's label
                // where one exists.
                ConfirmModel.Field.APP, ConfirmModel.Field.LAUNCH -> appName(value)
                ConfirmModel.Field.ACTION -> kindText(value)
                else -> value
            }
            fields.addView(row)
        }
        // Agent-supplied prose is shown separately under its own label.
        val untrusted = view.findViewById<TextView>(R.id.confirm_untrusted_text)
        untrusted.text = item.intent
        visible(untrusted, item.intent.isNotBlank())
        val untrustedLabel = view.findViewById<TextView>(R.id.confirm_untrusted_label)
        untrustedLabel.setText(R.string.confirm_agent_note)
        visible(untrustedLabel, item.intent.isNotBlank())
    }

    /**
     * Any lookup failure, such as a package that is not installed, or a blank label falls back to
     * the raw package name.
     */
    private fun appName(packageName: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: packageName

    private fun kindText(kind: String): String = context.getString(
        when (ConfirmModel.kind(kind)) {
            ConfirmModel.Kind.TAP -> R.string.confirm_kind_tap
            ConfirmModel.Kind.TEXT -> R.string.confirm_kind_text
            ConfirmModel.Kind.KEY -> R.string.confirm_kind_key
            ConfirmModel.Kind.LAUNCH -> R.string.confirm_kind_launch
            ConfirmModel.Kind.SWIPE -> R.string.confirm_kind_swipe
            ConfirmModel.Kind.OTHER -> R.string.confirm_kind_other
        })

    /**
     * With SETTLE_MS of 500, a tap 300 ms after showing is ignored and one at 500 ms is accepted.
     */
    private fun settled(): Boolean =
        !busy && SystemClock.elapsedRealtime() - shownAt >= SETTLE_MS && context.hasWindowFocus()

    private fun approve() {
        val item = item ?: return
        // Only a successful check leads to decide(true); a failure just shows a toast and leaves
        // the screen open.
        IdentityCheck.confirm(context,
            title = context.getString(R.string.confirm_biometric_title, item.agent),
            subtitle = context.getString(R.string.bio_subtitle),
            onSuccess = { decide(true) },
            onFailure = { toast(context.getString(R.string.toast_not_verified)) })
    }

    private fun decide(approve: Boolean) {
        val item = item ?: return
        // Set before the background task starts so a second tap cannot send another decision.
        busy = true
        Background.run(context, {
            ConnectApi(context).decide(item, approve)
        }) { result ->
            busy = false
            result.onSuccess {
                // Resolved: keep this request from ever reactivating and get out of the way.
                ConfirmWatcher.cancel(item.id)
                ConfirmWatcher.markEnded(item.id, ConfirmModel.Ended.HANDLED)
                ConfirmWatcher.refreshNow()
                toast(context.getString(
                    if (approve) R.string.confirm_done_allowed else R.string.confirm_done_rejected))
                leave()
                // After routing home, the whole task is moved to the background.
                context.moveTaskToBack(true)
            }
            result.onFailure { ex ->
                val error = ex as? CloudError
                // Only errors that ConfirmModel.closedError recognises are treated as an ended
                // request; state and close_reason are read from details, with missing, JSON-null
                // or empty values becoming null.
                if (error != null && ConfirmModel.closedError(error.code, error.status)) {
                    val details = error.details
                    val state = details?.takeIf { !it.isNull("state") }?.optString("state")
                        ?.takeIf { it.isNotEmpty() }
                    val reason = details?.takeIf { !it.isNull("close_reason") }
                        ?.optString("close_reason")?.takeIf { it.isNotEmpty() }
                    close(endedMessage(ConfirmModel.ended(state, reason)))
                } else {
                    // Other failures show the error code, or the exception's class name, and busy
                    // is already false, so the user can tap again.
                    toast(context.getString(R.string.toast_action_failed,
                        error?.code ?: ex.javaClass.simpleName))
                }
            }
        }
    }

    private fun endedMessage(ended: ConfirmModel.Ended): Int = when (ended) {
        ConfirmModel.Ended.HANDLED -> R.string.confirm_handled
        ConfirmModel.Ended.EXPIRED -> R.string.confirm_expired
        ConfirmModel.Ended.AGENT_GONE -> R.string.confirm_agent_gone
    }

    /** Swap the actionable content for the message and turn reject into Done. */
    private fun close(message: Int) {
        // close cancels the watcher entry but does not unregister; that still happens in leave,
        // back or release.
        closed = true
        item?.let { ConfirmWatcher.cancel(it.id) }
        visible(allow, false)
        visible(allowHint, false)
        notice.setText(message)
        visible(notice, true)
        reject.setText(R.string.common_done)
    }

    private fun leave() {
        unregister()
        FlowState.confirmation = null
        host.perform(UiAction.Reset(Route.HOME))
    }

    /** Releases this screen's watcher registration. */
    fun release() = unregister()

    private fun unregister() {
        // registered is cleared even when item is null, so later calls do nothing.
        if (registered && item != null) ConfirmWatcher.closed(item.id)
        registered = false
    }

    private fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    companion object {
        /** Minimum time after showing before a tap is accepted. */
        private const val SETTLE_MS = 500L
    }
}

/**
 * Maps each risk category to the title string that fill shows.
 */
fun categoryText(category: ConfirmModel.Category): Int = when (category) {
    ConfirmModel.Category.SEND -> R.string.cat_send
    ConfirmModel.Category.DELETE -> R.string.cat_delete
    ConfirmModel.Category.PAYMENT -> R.string.cat_payment
    ConfirmModel.Category.SETTINGS -> R.string.cat_settings
    ConfirmModel.Category.CALL -> R.string.cat_call
    ConfirmModel.Category.CONSENT -> R.string.cat_consent
    ConfirmModel.Category.INSTALL -> R.string.confirm_cat_install
    ConfirmModel.Category.UNCLEAR -> R.string.cat_unclear
}
