package com.valvovel.flowmind.ui

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import android.text.BidiFormatter
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.valvovel.flowmind.CloudError
import com.valvovel.flowmind.ConnectApi
import com.valvovel.flowmind.R
import kotlin.random.Random

/**
 * The approve screen of the connect flow. It shows the pending request, gates approval behind
 * the identity confirmation ([IdentityCheck]), then either approves or rejects the request and,
 * on approval, hands off to the connected screen. While open it polls the code state and closes
 * itself once the code has expired, been voided or been rejected.
 */
class ApproveScreen(private val host: ScreenHost) : Screen {

    private val context: Activity = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_approve)
    override val secure: Boolean get() = true

    private val allow: Button = view.findViewById(R.id.approve_allow)
    private val allowHint: View = view.findViewById(R.id.approve_allow_hint)
    private val reject: Button = view.findViewById(R.id.approve_reject)
    private val notice: TextView = view.findViewById(R.id.approve_state_notice)

    private var busy = false
    private var closed = false
    /**
     * Measured from construction, not first render, so time spent before the first render counts
     * toward SETTLE_MS.
     */
    private val shownAt = SystemClock.elapsedRealtime()
    /**
     * Read once at construction: close() clearing FlowState does not change what this screen shows
     * or acts on.
     */
    private val request = FlowState.request
    private val codeId = FlowState.code?.id
    /**
     * 7 days when there is no code.
     */
    private val days = FlowState.code?.days ?: 7

    private val poll = Runnable { pollOnce() }
    /** Whether this screen is current; a poll result that comes back once hidden posts no next poll. */
    private var current = false

    init {
        // Random extra top padding (0–32 dp) on the action block.
        val actions = view.findViewById<View>(R.id.approve_actions)
        val density = context.resources.displayMetrics.density
        actions.setPadding(
            actions.paddingLeft,
            actions.paddingTop + (Random.nextInt(0, 33) * density).toInt(),
            actions.paddingRight,
            actions.paddingBottom,
        )
        // These groups of the layout are not used on this screen.
        view.findViewById<View>(R.id.approve_policy_change).visible(false)
        view.findViewById<View>(R.id.approve_restore).visible(false)
        view.findViewById<View>(R.id.approve_risk_group).visible(false)
        // A tap before the screen has settled, while a call runs, or without focus is ignored.
        allow.setOnClickListener { if (settled()) approve() }
        // After close() this button reads Done and leaves without the settle check; before that it
        // rejects.
        reject.setOnClickListener {
            when {
                closed -> done()
                settled() -> reject()
            }
        }
    }

    override fun render(facts: UiFacts) {
        // Without a request there is nothing to approve, so go home.
        val request = this.request ?: return host.perform(UiAction.Reset(Route.HOME))
        // Disarmed again in hidden().
        hideOverlays(true)
        view.findViewById<TextView>(R.id.approve_requester_value).text =
            BidiFormatter.getInstance().unicodeWrap(request.name)
        view.findViewById<TextView>(R.id.approve_source_value).setText(
            if (request.channel == "cli") R.string.approve_source_cli
            else R.string.approve_source_unknown,
        )
        view.findViewById<TextView>(R.id.approve_network_value).text = context.getString(
            R.string.approve_network_address,
            request.address.ifEmpty { "?" },
        )
        view.findViewById<TextView>(R.id.approve_created).text =
            context.getString(R.string.approve_created, agoText(context, request.createdAt))
        view.findViewById<TextView>(R.id.approve_policy_value)
            .text = policyText(context, days)
        if (!closed) renderSituation(facts)
        current = true
        // Cleared first so repeated renders keep one pending poll, not one per render.
        view.removeCallbacks(poll)
        if (!closed) view.postDelayed(poll, POLL_MS)
    }

    override fun hidden() {
        current = false
        view.removeCallbacks(poll)
        hideOverlays(false)
    }

    override fun onBack(): Boolean {
        // Back from an unanswered request is a reject.
        val request = this.request
        if (!closed && request != null) {
            // The result is ignored; the screen leaves at once rather than waiting for the call.
            Background.run(context, { ConnectApi(context).reject(request.id) }) { /* fire and gone */ }
        }
        FlowState.clearConnect()
        host.perform(UiAction.Reset(Route.HOME))
        return true
    }

    /** Hides non-system overlay windows over this screen (API 31 and up). */
    private fun hideOverlays(hide: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.window.setHideOverlayWindows(hide)
        }
    }

    /** Allow is hidden in multi-window and picture-in-picture; the notice explains why, or
     *  shows while a call is active. */
    private fun renderSituation(facts: UiFacts) {
        val windowed = context.isInMultiWindowMode || context.isInPictureInPictureMode
        allow.visible(!windowed)
        allowHint.visible(!windowed)
        // In a call but not windowed, Allow stays visible and the notice shows the call text;
        // windowed takes precedence.
        notice.visible(windowed || facts.inCall)
        notice.setText(
            if (windowed) R.string.approve_fullscreen_hint else R.string.approve_call_blocked,
        )
    }

    /** Taps count only when nothing is running, the screen has been shown for [SETTLE_MS]
     *  and the window has focus. */
    private fun settled(): Boolean =
        !busy && SystemClock.elapsedRealtime() - shownAt >= SETTLE_MS && context.hasWindowFocus()

    /** Approve: identity confirmation first, then the approve call. */
    private fun approve() {
        val request = this.request ?: return
        IdentityCheck.confirm(
            context,
            context.getString(R.string.approve_biometric_title, request.name),
            context.getString(R.string.approve_biometric_subtitle),
            {
                // Set only once identity is confirmed; a cancelled prompt leaves taps open.
                busy = true
                Background.run(context, { ConnectApi(context).approve(request.id) }) { result ->
                    busy = false
                    result.onSuccess {
                        // Set before the route change so the connected screen can read it.
                        FlowState.connectedId = request.id
                        host.perform(UiAction.Replace(Route.CONNECTED))
                    }
                    result.onFailure(::fail)
                }
            },
            { toast(context.getString(R.string.toast_not_verified)) },
        )
    }

    private fun reject() {
        val request = this.request ?: return
        busy = true
        Background.run(context, { ConnectApi(context).reject(request.id) }) { result ->
            busy = false
            result.onSuccess { close(R.string.approve_rejected) }
            result.onFailure(::fail)
        }
    }

    private fun pollOnce() {
        val codeId = this.codeId ?: return
        Background.run(context, { ConnectApi(context).codeState(codeId) }) { result ->
            if (closed) return@run
            // A failed poll gives null and falls to else, so network errors keep polling rather
            // than closing.
            when (result.getOrNull()?.state) {
                // A rejected code closes with the same expired message as the other end states.
                ConnectModel.CodeState.EXPIRED, ConnectModel.CodeState.VOIDED,
                ConnectModel.CodeState.VOIDED_DUP, ConnectModel.CodeState.REJECTED,
                -> close(R.string.approve_expired)

                // A render while this poll was out has already posted the next one: it replaces it.
                else -> if (current) {
                    view.removeCallbacks(poll)
                    view.postDelayed(poll, POLL_MS)
                }
            }
        }
    }

    private fun fail(failure: Throwable) {
        // Errors that are not CloudError show only the exception class name.
        val error = failure as? CloudError ?: return toast(
            context.getString(R.string.toast_action_failed, failure.javaClass.simpleName),
        )
        when {
            // The request is already closed or no longer exists.
            error.code == "connect/request_closed" || error.status == 404 -> close(R.string.approve_expired)
            else -> toast(context.getString(R.string.toast_action_failed, error.code.ifEmpty { failure.javaClass.simpleName }))
        }
    }

    /** The request is gone (answered, expired or withdrawn): say so and leave. */
    private fun close(message: Int) {
        // Set first so poll results still in flight are dropped.
        closed = true
        view.removeCallbacks(poll)
        FlowState.clearConnect()
        // render() skips renderSituation() once closed, so Allow stays hidden.
        allow.visible(false)
        allowHint.visible(false)
        notice.setText(message)
        notice.visible(true)
        reject.setText(R.string.common_done)
    }

    private fun done() = host.perform(UiAction.Reset(Route.HOME))

    private fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val POLL_MS = 2_000L

        /** Minimum time the screen is shown before a tap counts. */
        private const val SETTLE_MS = 500L
    }
}
