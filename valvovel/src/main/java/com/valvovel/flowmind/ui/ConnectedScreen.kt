/*
 * Shows the outcome of approving a connection request, and lets the user revoke it or report that
 * it was not them. `render` reads the request and policy from `FlowState`. If there is no request,
 * it leaves the screen. Both revoke buttons send one `ConnectApi` call through `Background.run`,
 * guarded by `busy`. Success, a null `connectedId`, or the OK button all go through `finish`,
 * which clears the connect state and resets to home.
 */
package com.valvovel.flowmind.ui

import android.text.BidiFormatter
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.valvovel.flowmind.CloudError
import com.valvovel.flowmind.ConnectApi
import com.valvovel.flowmind.R

/** connected: the confirm result for the request just approved, with the
 *  options to disconnect it again or report that it was not the person. */
class ConnectedScreen(private val host: ScreenHost) : Screen {
    private val context = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_connected)
    /**
     * Set while a revoke call is running, so repeated taps start only one call; it is cleared in
     * the callback whatever the outcome.
     */
    private var busy = false

    init {
        visible(view.findViewById(R.id.connected_protect), false)
        visible(view.findViewById(R.id.connected_grok_banner), false)
        view.findViewById<View>(R.id.connected_ok).setOnClickListener { finish() }
        view.findViewById<View>(R.id.connected_disconnect).setOnClickListener { disconnect(notMe = false) }
        view.findViewById<View>(R.id.connected_not_me).setOnClickListener { disconnect(notMe = true) }
    }

    override fun render(facts: UiFacts) {
        val request = FlowState.request
        // The request is gone once `FlowState.clearConnect` has run, so there is nothing to show
        // and the screen leaves.
        if (request == null) {
            finish()
            return
        }
        view.findViewById<TextView>(R.id.connected_headline).text =
            context.getString(
                R.string.connected_headline,
                BidiFormatter.getInstance().unicodeWrap(request.name),
            )
        view.findViewById<TextView>(R.id.connected_from).text =
            context.getString(
                R.string.connected_from,
                request.address.ifEmpty { "?" },
                context.getString(
                    if (request.channel == "cli") {
                        R.string.channel_cli
                    } else {
                        R.string.channel_unknown
                    },
                ),
            )
        view.findViewById<TextView>(R.id.connected_policy).text =
            policyText(context, FlowState.code?.days ?: 7)
    }

    /** Revokes the connection just created, from this phone. */
    private fun disconnect(notMe: Boolean) {
        val connectedId = FlowState.connectedId
        if (connectedId == null) {
            finish()
            return
        }
        // This check comes after the null check, so a missing id still leaves the screen even
        // while a call is running.
        if (busy) return
        busy = true
        Background.run(context, { ConnectApi(context).disconnect(connectedId, notMe) }) { outcome ->
            busy = false
            outcome.onSuccess {
                Toast.makeText(
                    context,
                    if (notMe) R.string.not_me_done_title else R.string.toast_disconnected,
                    Toast.LENGTH_LONG,
                ).show()
                finish()
            }
            outcome.onFailure {
                // Shows the cloud error code, or else the exception's class name, for example
                // "IOException".
                val code = (it as? CloudError)?.code ?: it.javaClass.simpleName
                Toast.makeText(
                    context,
                    context.getString(R.string.toast_action_failed, code),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun finish() {
        FlowState.clearConnect()
        // Forces the connections list to be fetched again on the next visit.
        FlowState.connectionsAt = 0L
        host.perform(UiAction.Reset(Route.HOME))
    }
}
