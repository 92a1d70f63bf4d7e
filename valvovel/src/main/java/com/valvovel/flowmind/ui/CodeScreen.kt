package com.valvovel.flowmind.ui

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.valvovel.flowmind.CloudError
import com.valvovel.flowmind.ConnectApi
import com.valvovel.flowmind.R

/**
 * Show a code: issues a one-time code, shows it with its countdown and polls its state until an
 * agent submits it, then hands the request on to APPROVE. When the code cannot be shown it says
 * why. Leaving the screen any other way voids the code.
 */
internal class CodeScreen(private val host: ScreenHost) : Screen {
    private val context = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_code)
    override val secure: Boolean get() = true

    private val frame: FrameLayout = view.findViewById(R.id.code_digits)
    private val digits = CodeDigitsView(context)
    private val timer: TextView = view.findViewById(R.id.code_timer)
    private val policy: TextView = view.findViewById(R.id.code_policy)
    private val notice: TextView = view.findViewById(R.id.code_notice)
    private val again: Button = view.findViewById(R.id.code_new)

    /**
     * Null before a code is issued and after end(). render() starts a new issue only while this is
     * null.
     */
    private var code: ConnectModel.IssuedCode? = null
    private var facts: UiFacts? = null
    private var busy = false
    /** Set once the code has expired, been voided or could not be issued: only [again] starts over. */
    private var ended = false
    /**
     * Set when the request goes on to APPROVE. hidden() then leaves the code and FlowState in
     * place for that screen.
     */
    private var handedOn = false
    /**
     * Never set back to false here. Once hidden, a late newCode result is voided and poll results
     * are dropped.
     */
    private var left = false

    private val tick = object : Runnable {
        override fun run() {
            val code = code ?: return
            // Counts on elapsedRealtime from FlowState.codeIssuedAtElapsed, so changes to the wall
            // clock do not move the countdown.
            val seconds = ConnectModel.secondsLeft(FlowState.codeIssuedAtElapsed, code.ttlSeconds, SystemClock.elapsedRealtime())
            timer.text = context.getString(R.string.code_expires_in, ConnectModel.timerText(seconds))
            // Zero ends the code. Any other value schedules the next tick in one second.
            if (seconds == 0) end(context.getString(R.string.code_expired)) else view.postDelayed(this, 1000)
        }
    }
    private val poll = Runnable { pollOnce() }

    init {
        bindToolbar(view, context.getString(R.string.code_title), host)
        frame.addView(digits, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        again.setOnClickListener {
            // Cleared first, because start() would otherwise be refused again by render's check.
            ended = false
            // Does nothing until a render has stored facts.
            facts?.let(::start)
        }
    }

    override fun render(facts: UiFacts) {
        this.facts = facts
        // Starts at most once: not while an issue call is out, not while a code is shown, and not
        // after end() until Again is tapped.
        if (code == null && !busy && !ended) start(facts)
    }

    override fun hidden() {
        left = true
        view.removeCallbacks(tick)
        view.removeCallbacks(poll)
        if (handedOn) return
        code?.let { voidCode(it) }
        FlowState.clearConnect()
    }

    private fun start(facts: UiFacts) {
        again.visible(false)
        // Local blockers need no call; render checks them again when the owner comes back.
        ConnectModel.localBlockers(facts.engineAvailable, facts.linked).firstOrNull()?.let {
            notice.text = blockerText(it)
            return
        }
        busy = true
        notice.setText(R.string.code_issuing)
        Background.run(context, { ConnectApi(context).newCode() }) { result ->
            busy = false
            result.onSuccess { issued ->
                // Issued after the owner left: nobody will see it, so it is voided at once.
                if (left) return@run voidCode(issued)
                code = issued
                FlowState.code = issued
                // The countdown starts when the result arrives on the phone, not when the server
                // issued the code.
                FlowState.codeIssuedAtElapsed = SystemClock.elapsedRealtime()
                digits.show(issued.digits)
                // The digits view is hidden from accessibility; its frame reads the code out.
                frame.contentDescription = ConnectModel.groups(issued.digits).let { "${it.first} ${it.second}" }
                policy.text = policyText(context, issued.days)
                notice.setText(R.string.code_waiting)
                // Runs the first tick at once, so the timer text appears without a one-second gap.
                tick.run()
                view.postDelayed(poll, POLL_MS)
            }
            result.onFailure {
                // A failure that is not a CloudError passes an empty code to serverBlocker.
                val blocker = ConnectModel.serverBlocker((it as? CloudError)?.code.orEmpty())
                end(blockerText(blocker))
            }
        }
    }

    private fun pollOnce() {
        val code = code ?: return
        Background.run(context, { ConnectApi(context).codeState(code.id) }) { result ->
            if (left || this.code != code) return@run
            val status = result.getOrNull()
            val request = status?.request
            when (status?.state) {
                // SUBMITTED without a request falls through and keeps polling.
                ConnectModel.CodeState.SUBMITTED -> if (request != null) {
                    handedOn = true
                    FlowState.request = request
                    return@run host.perform(UiAction.Replace(Route.APPROVE))
                }
                ConnectModel.CodeState.EXPIRED, ConnectModel.CodeState.VOIDED,
                ConnectModel.CodeState.VOIDED_DUP, ConnectModel.CodeState.REJECTED,
                -> return@run end(context.getString(R.string.code_expired))
                // A failed poll keeps polling, like the approve screen.
                else -> Unit
            }
            // Reached only when the state is not final, so each poll schedules at most one more.
            view.postDelayed(poll, POLL_MS)
        }
    }

    /** Stops the countdown and the poll, clears the code and offers a new one. */
    private fun end(message: String) {
        ended = true
        code = null
        view.removeCallbacks(tick)
        view.removeCallbacks(poll)
        FlowState.clearConnect()
        // Clears the shown digits so an ended code is no longer on screen.
        digits.show("")
        frame.contentDescription = null
        timer.text = ""
        policy.text = ""
        notice.text = message
        again.visible(true)
    }

    /**
     * The result is ignored, so a failed void is neither retried nor reported.
     */
    private fun voidCode(code: ConnectModel.IssuedCode) =
        Background.run(context, { ConnectApi(context).voidCode(code.id, VOID_REASON) }) { /* fire and gone */ }

    private fun blockerText(blocker: ConnectModel.Blocker): String = when (blocker) {
        ConnectModel.Blocker.A11Y -> context.getString(R.string.code_blocked_a11y)
        ConnectModel.Blocker.LIMIT -> context.getString(R.string.code_blocked_limit, ConnectModel.MAX_CONNECTIONS)
        ConnectModel.Blocker.NETWORK -> context.getString(R.string.common_network_error)
        ConnectModel.Blocker.NOT_LINKED -> context.getString(R.string.code_blocked_not_linked)
    }

    companion object {
        private const val POLL_MS = 2_000L
        private const val VOID_REASON = "left"
    }
}
