/*
 * Shows the signed-in user's pending confirmations as warning banners at the top of a shared
 * container. render decides whether to fetch again or just redraw. load hands the fetch to
 * Background.run and redraws when the outcome arrives. show rebuilds the banners from a list. The
 * fields items, loading and loadedAt carry the last list, the in-flight flag and the fetch time
 * between calls. When signed out, show receives an empty list and removes every banner.
 */
package com.valvovel.flowmind.ui

import android.text.BidiFormatter
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.valvovel.flowmind.ConfirmWatcher
import com.valvovel.flowmind.ConnectApi
import com.valvovel.flowmind.R

/**
 * Pending confirmations shown on the home screen as warning banners, each
 * with a button that opens the confirmation.
 */
class HomeConfirmations(
    private val host: ScreenHost,
    private val container: LinearLayout,
) {
    private val context = host.activity
    private val rows = mutableListOf<View>()
    /**
     * Last successful list, kept so a redraw or a failed fetch still has something to show.
     */
    private var items: List<ConfirmModel.Pending> = emptyList()
    private var loading = false
    private var loadedAt = 0L

    fun render(facts: UiFacts) {
        if (!facts.signedIn) {
            show(emptyList())
            return
        }
        val now = System.currentTimeMillis()
        // loadedAt starts at 0, so the first signed-in render fetches. A render 3,000 ms after a
        // fetch only redraws the cached items. While a fetch is running, renders also only redraw,
        // so no second request is started.
        if (!loading && now - loadedAt > REFRESH_MS) {
            load()
        } else {
            show(items)
        }
    }

    private fun load() {
        loading = true
        Background.run(context, { ConnectApi(context).pendingConfirmations() }) { outcome ->
            loading = false
            // Stamped on failure too, so a failing service is tried again at most every
            // REFRESH_MS.
            loadedAt = System.currentTimeMillis()
            outcome.onSuccess { items = it }
            // On failure the last loaded list is shown again.
            show(items)
        }
    }

    private fun show(list: List<ConfirmModel.Pending>) {
        val now = System.currentTimeMillis()
        // Only confirmations that are still open and have not already ended.
        val shown = list.filter { ConfirmModel.open(it, now) && ConfirmWatcher.endedFor(it.id) == null }
        // Only the banners this class added are removed; other children of the container stay.
        rows.forEach { container.removeView(it) }
        rows.clear()
        shown.forEach { item ->
            val row = LayoutInflater.from(context).inflate(R.layout.include_banner, container, false)
            styleBanner(
                row, BannerStyle.WARNING,
                context.getString(
                    R.string.home_pending_confirm,
                    // Someone else's agent name: wrap it so its text
                    // direction can't disturb the sentence around it.
                    BidiFormatter.getInstance().unicodeWrap(item.agent.ifBlank {
                        context.getString(R.string.pill_agent_default)
                    }),
                    context.getString(categoryText(ConfirmModel.category(item.riskClass))),
                ),
            )
            row.findViewById<View>(R.id.banner_actions).visible(true)
            row.findViewById<Button>(R.id.banner_action_1).apply {
                setText(R.string.home_pending_confirm_open)
                setOnClickListener { host.perform(UiAction.OpenConfirmation(item)) }
            }
            row.findViewById<View>(R.id.banner_action_2).visible(false)
            // Inserting at index rows.size keeps the banners in list order, ahead of any other
            // children.
            container.addView(row, rows.size)
            rows.add(row)
        }
    }

    companion object { private const val REFRESH_MS = 5_000L }
}
