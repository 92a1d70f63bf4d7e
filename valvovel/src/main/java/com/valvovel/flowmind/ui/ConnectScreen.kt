/*
 * Builds the connect screen. The layout is inflated once at construction, and `render` refills the
 * prompt from the service URL in each `UiFacts`. The copy button copies whatever the prompt shows
 * at tap time, and the show-code button clears `FlowState` connect data before routing to the code
 * screen.
 */
package com.valvovel.flowmind.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.valvovel.flowmind.R

/**
 * `connect` — offers a copyable prompt that points an agent at
 * `<serviceUrl>/agents.md`, built from the current service URL.
 */
class ConnectScreen(private val host: ScreenHost) : Screen {

    private val context: Activity = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_connect)
    private val prompt: TextView = view.findViewById(R.id.connect_prompt)
    private val copy: Button = view.findViewById(R.id.connect_copy)

    init {
        bindToolbar(view, context.getString(R.string.connect_title), host)

        copy.setOnClickListener {
            val cm = context.getSystemService(ClipboardManager::class.java)
            // If no clipboard service is returned, nothing is copied, yet the label still switches
            // to the copied text.
            cm?.setPrimaryClip(ClipData.newPlainText("VALVOVEL", prompt.text))
            copy.setText(R.string.common_copied)
            // Reverts the label after 1500 ms; rapid taps queue several reverts.
            copy.postDelayed({ copy.setText(R.string.common_copy) }, 1500)
        }

        view.findViewById<View>(R.id.connect_show_code).setOnClickListener {
            FlowState.clearConnect()
            host.perform(UiAction.Go(Route.CODE))
        }
    }

    override fun render(facts: UiFacts) {
        // An empty URL keeps the previously set prompt, or the layout's own text.
        if (facts.serviceUrl.isNotEmpty()) {
            prompt.text = context.getString(
                R.string.connect_prompt_with_url,
                facts.serviceUrl.trimEnd(*charArrayOf()) + "/agents.md",
            )
        }
    }
}
