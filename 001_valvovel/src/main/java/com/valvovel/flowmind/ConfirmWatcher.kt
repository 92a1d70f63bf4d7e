package com.valvovel.flowmind

import com.valvovel.flowmind.ui.ConfirmModel

/** Watches the confirmation queue: open ids, how ended ones ended. */
object ConfirmWatcher {
    private val ended = mutableMapOf<String, ConfirmModel.Ended>()
    private val open = mutableSetOf<String>()

    @Synchronized fun opened(id: String) { open.add(id) }
    @Synchronized fun closed(id: String) { open.remove(id) }
    @Synchronized fun cancel(id: String) { open.remove(id) }
    fun refreshNow() = Unit
    @Synchronized fun markEnded(id: String, how: ConfirmModel.Ended) { ended[id] = how }
    @Synchronized fun endedFor(id: String): ConfirmModel.Ended? = ended[id]
}
