package com.valvovel.flowmind.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valvovel.flowmind.R

/** The usage-mode choice: a dedicated phone or the owner's main phone. A tap performs
 *  [UiAction.ChooseMode]; the chosen row is checked. */
internal class ModeScreen(private val host: ScreenHost) : Screen {
    private val context = host.activity
    override val view: View = inflateScreen(host, R.layout.screen_mode)
    /**
     * Both setup in init and render walk this map, so each mode has exactly one row.
     */
    private val rows = mapOf(
        SetupChecklist.UsageMode.DEDICATED to view.findViewById<View>(R.id.mode_dedicated),
        SetupChecklist.UsageMode.MAIN to view.findViewById<View>(R.id.mode_main),
    )

    init {
        bindToolbar(view, context.getString(R.string.setup_step_mode), host)
        rows.forEach { (mode, row) ->
            val (title, desc) = when (mode) {
                SetupChecklist.UsageMode.DEDICATED -> R.string.settings_mode_dedicated to R.string.mode_dedicated_desc
                SetupChecklist.UsageMode.MAIN -> R.string.settings_mode_main to R.string.mode_main_desc
            }
            row.findViewById<TextView>(R.id.setup_item_title).setText(title)
            row.findViewById<TextView>(R.id.setup_item_desc).setText(desc)
            row.setOnClickListener { host.perform(UiAction.ChooseMode(mode)) }
        }
    }

    override fun render(facts: UiFacts) {
        rows.forEach { (mode, row) ->
            val chosen = facts.setupFacts.usageMode == mode
            row.findViewById<TextView>(R.id.setup_item_status).text =
                if (chosen) context.getString(R.string.mode_selected) else ""
            row.findViewById<ImageView>(R.id.setup_item_state).apply {
                setImageResource(if (chosen) R.drawable.ic_fl_check_circle else R.drawable.ic_fl_circle)
                imageTintList = context.getColorStateList(if (chosen) R.color.fl_brand else R.color.fl_text_tertiary)
            }
        }
    }
}
