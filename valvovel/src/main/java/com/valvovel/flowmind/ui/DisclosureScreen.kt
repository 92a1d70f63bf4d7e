package com.valvovel.flowmind.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.valvovel.flowmind.CloudAccount
import com.valvovel.flowmind.R

/** consent: the disclosure with agree, sign-in and decline. Agreeing while
 *  signed out registers this phone first. */
class DisclosureScreen(private val host: ScreenHost) : Screen {
    private val context = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_disclosure)
    private val agree: Button = view.findViewById(R.id.disclosure_agree)
    private val signIn: Button = view.findViewById(R.id.disclosure_sign_in)
    private val decline: Button = view.findViewById(R.id.disclosure_decline)
    private val error: TextView = view.findViewById(R.id.disclosure_error)
    private var busy = false
    private var signedIn = false

    init {
        agree.setOnClickListener { agree() }
        signIn.setOnClickListener { host.perform(UiAction.Go(Route.LOGIN_EMAIL)) }
        // Declining while signed in signs out; signed out, it just leaves the flow.
        decline.setOnClickListener { host.perform(if (signedIn) UiAction.SignOut else UiAction.Leave) }
    }

    override fun render(facts: UiFacts) {
        // The signed-in fact is refreshed on every render, so agree() acts on the latest value.
        signedIn = facts.signedIn
        update()
    }

    private fun update() {
        // The sign-in button is only offered while signed out.
        visible(signIn, !signedIn)
        // All three buttons are disabled while registering, so sign-in or decline cannot run
        // alongside it.
        agree.isEnabled = !busy
        signIn.isEnabled = !busy
        decline.isEnabled = !busy
        agree.setText(
            if (busy) {
                R.string.disclosure_starting
            } else {
                R.string.disclosure_agree
            },
        )
    }

    private fun agree() {
        if (busy) return
        if (signedIn) {
            // Already signed in: accepting the disclosure just moves the flow
            // on, with no second registration.
            host.perform(UiAction.AcceptDisclosure)
            return
        }
        // Register now, and only advance once the phone is registered.
        busy = true
        // A stale error from an earlier attempt is hidden before retrying.
        visible(error, false)
        update()
        Background.run(context, { CloudAccount(context).registerThisPhone() }) { outcome ->
            busy = false
            // Buttons are re-enabled before the outcome is handled, so a failure leaves agree
            // available for another try.
            update()
            outcome.onSuccess { host.perform(UiAction.Registered) }
            outcome.onFailure {
                // On failure the screen stays and the mapped error is shown; the flow only
                // advances on success.
                error.text = registerErrorText(context, loginError(it))
                visible(error, true)
            }
        }
    }
}
