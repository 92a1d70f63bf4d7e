/*
 * Handles the code step of sign-in for the pending challenge in FlowState.challenge. Verifying a
 * code signs in and binds this phone, and resend requests a new challenge. submit(), resend() and
 * show() set the busy and locked flags, and update() turns them into enabled states for the field
 * and the verify button. A once-per-second tick, started by render() and stopped by hidden(),
 * keeps the resend countdown current.
 */
package com.valvovel.flowmind.ui

import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.valvovel.flowmind.CloudAccount
import com.valvovel.flowmind.R

class LoginCodeScreen(private val host: ScreenHost) : Screen {
    companion object {
        /**
         * Delay between the code reaching exactly CODE_LENGTH characters and the automatic submit;
         * any further edit in that window cancels it.
         */
        private const val AUTO_SUBMIT_DELAY_MS = 1200L
    }

    private val context = host.activity
    override val view = inflateScreen(host, R.layout.screen_login_code)
    private val code: EditText = view.findViewById(R.id.login_code)
    private val error: TextView = view.findViewById(R.id.login_code_error)
    private val verify: Button = view.findViewById(R.id.login_verify)
    private val resend: Button = view.findViewById(R.id.login_resend)
    private var busy = false
    /**
     * Set by show() for Locked or DeviceLimit errors and cleared only when a resend succeeds;
     * while true, the field and the verify button stay disabled.
     */
    private var locked = false
    private val autoSubmit = Runnable {
        if (LoginModel.autoSubmit(code.text.toString())) submit()
    }
    private val tick = object : Runnable {
        override fun run() {
            updateResend()
            view.postDelayed(this, 1000)
        }
    }

    init {
        bindToolbar(view, null, host)
        code.filters = arrayOf(InputFilter.LengthFilter(LoginModel.MAX_CODE_LENGTH))
        code.addTextChangedListener(afterChange {
            error.visible(false)
            update()
            view.removeCallbacks(autoSubmit)
            // Example: typing the sixth digit posts the auto submit. A seventh digit within 1200
            // ms removes it and, at length 7, posts none, so the user has to submit with the
            // verify button.
            if (LoginModel.autoSubmit(code.text.toString())) view.postDelayed(autoSubmit, AUTO_SUBMIT_DELAY_MS)
        })
        code.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_DONE).also { if (it) submit() }
        }
        verify.setOnClickListener { submit() }
        resend.setOnClickListener { resend() }
        view.findViewById<View>(R.id.login_change_email).setOnClickListener { host.perform(UiAction.Back) }
    }

    override fun render(facts: UiFacts) {
        // Without a pending challenge there is no code to check, so the flow is reset to the email
        // screen.
        val challenge = FlowState.challenge ?: return host.perform(UiAction.Reset(Route.LOGIN_EMAIL))
        view.findViewById<TextView>(R.id.login_code_subtitle).text = context.getString(R.string.login_code_subtitle, challenge.email)
        // Removing the tick before running it keeps a single loop even when render() is called
        // repeatedly.
        view.removeCallbacks(tick)
        tick.run()
        update()
    }

    override fun hidden() {
        view.removeCallbacks(tick)
        view.removeCallbacks(autoSubmit)
    }

    private fun update() {
        val value = LoginModel.cleanCode(code.text.toString())
        verify.isEnabled = !busy && !locked && LoginModel.canSubmit(value)
        verify.setText(if (busy) R.string.login_verifying else R.string.login_verify)
        code.isEnabled = !busy && !locked
    }

    private fun updateResend() {
        val challenge = FlowState.challenge ?: return
        val left = LoginModel.resendLeft(challenge.sentAtMs, System.currentTimeMillis())
        // Example: a code sent 15 s ago gives 60 - 15 = 45 seconds left, so the button shows a
        // countdown and stays disabled; it is also disabled while any request is running.
        resend.isEnabled = left == 0 && !busy
        resend.text = if (left > 0) context.getString(R.string.login_resend_in, left) else context.getString(R.string.login_resend)
    }

    private fun submit() {
        val challenge = FlowState.challenge ?: return
        val value = LoginModel.cleanCode(code.text.toString())
        // The guard repeats the enabled checks because the IME action and the auto submit reach
        // here without going through the button.
        if (busy || locked || !LoginModel.canSubmit(value)) return
        busy = true
        update()
        Background.run(context, {
            val account = CloudAccount(context)
            val session = account.verify(challenge, value)
            account.bindThisPhone(session)
            session.email
        }) { result ->
            busy = false
            result.onSuccess {
                FlowState.challenge = null
                host.perform(UiAction.SignedInAs(it))
            }
            result.onFailure {
                // A failed attempt clears the field for a fresh entry.
                code.setText("")
                // Clearing the field first lets the text listener hide the old error before show()
                // makes the new one visible.
                show(loginError(it))
            }
            update()
        }
    }

    private fun resend() {
        val challenge = FlowState.challenge ?: return
        if (busy) return
        busy = true
        update()
        Background.run(context, { CloudAccount(context).sendCode(challenge.email) }) { result ->
            busy = false
            result.onSuccess {
                // The new challenge carries a fresh sentAtMs, which restarts the cooldown.
                FlowState.challenge = it
                locked = false
            }
            result.onFailure { show(loginError(it)) }
            update()
            updateResend()
        }
    }

    private fun show(problem: LoginModel.Error) {
        if (problem is LoginModel.Error.Locked || problem is LoginModel.Error.DeviceLimit) locked = true
        error.text = loginErrorText(context, problem)
        error.visible(true)
    }
}
