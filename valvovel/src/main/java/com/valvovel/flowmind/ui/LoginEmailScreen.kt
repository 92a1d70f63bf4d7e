/*
 * Collects the email for sign-in and asks the server to send a code, then stores the returned
 * challenge in FlowState.challenge and moves to the code screen. update() ties the send button and
 * the field to the sending flag and to whether the email is valid. In debug builds, render() also
 * adds a developer panel button.
 */
package com.valvovel.flowmind.ui

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.valvovel.flowmind.CloudAccount
import com.valvovel.flowmind.R

class LoginEmailScreen(private val host: ScreenHost) : Screen {
    private val context = host.activity
    override val view = inflateScreen(host, R.layout.screen_login_email)
    private val email: EditText = view.findViewById(R.id.login_email)
    private val error: TextView = view.findViewById(R.id.login_error)
    private val send: Button = view.findViewById(R.id.login_send)
    private var sending = false
    private var devPanel: Button? = null

    init {
        // Prefills the address of a pending challenge, for example after going back from the code
        // screen.
        FlowState.challenge?.let { email.setText(it.email) }
        email.addTextChangedListener(afterChange {
            error.visible(false)
            update()
        })
        email.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_SEND).also { if (it) submit() }
        }
        send.setOnClickListener { submit() }
    }

    /**
     * Keeping devPanel lets repeated render() calls add the button only once.
     */
    override fun render(facts: UiFacts) {
        // The developer panel button belongs in debug builds only. Other builds
        // add neither the button nor its listener.
        if (facts.debugBuild && devPanel == null) devPanel = devPanelButton(send.parent as LinearLayout)
        update()
    }

    private fun update() {
        send.isEnabled = !sending && LoginModel.validEmail(email.text.toString())
        send.setText(if (sending) R.string.login_sending else R.string.login_send_code)
        email.isEnabled = !sending
    }

    private fun submit() {
        val value = LoginModel.normalizeEmail(email.text.toString())
        if (sending) return
        // The IME send action reaches here even when the button is disabled, so the address is
        // checked again.
        if (!LoginModel.validEmail(value)) return show(LoginModel.Error.InvalidEmail)
        val current = FlowState.challenge
        // Example: if the same address was requested 20 s ago, 40 s of cooldown remain, so the
        // existing challenge is reused and no new code is sent.
        if (current != null && current.email == value && LoginModel.resendLeft(current.sentAtMs, System.currentTimeMillis()) > 0) {
            return host.perform(UiAction.Go(Route.LOGIN_CODE))
        }
        sending = true
        update()
        // While sending is true, further submits are blocked and the field is disabled until the
        // result callback clears the flag.
        Background.run(context, { CloudAccount(context).sendCode(value) }) { result ->
            sending = false
            update()
            result.onSuccess {
                FlowState.challenge = it
                host.perform(UiAction.Go(Route.LOGIN_CODE))
            }
            result.onFailure { show(loginError(it)) }
        }
    }

    private fun show(problem: LoginModel.Error) {
        error.text = loginErrorText(context, problem)
        error.visible(true)
    }

    private fun devPanelButton(parent: LinearLayout): Button {
        val button = Button(context, null, 0, R.style.Widget_Fl_Button_Text)
        button.setText(R.string.login_dev_panel)
        button.setOnClickListener { host.perform(UiAction.DeveloperPanel) }
        parent.addView(button)
        return button
    }
}
