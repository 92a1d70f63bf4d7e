package com.valvovel.flowmind

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.valvovel.flowmind.ui.ConfirmModel
import com.valvovel.flowmind.ui.FlowState
import com.valvovel.flowmind.ui.MainActivity
import com.valvovel.flowmind.ui.ScreenHost
import com.valvovel.flowmind.ui.UiAction
import com.valvovel.flowmind.ui.categoryText
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Watches the confirmation queue: open ids, how ended ones ended. On [refreshNow], and every
 * few seconds while a confirmation is open, it reads the list, asks how the open ones that left
 * it ended, tells of new ones with a notification that opens CONFIRM, and has the attached host
 * re-render ([UiAction.Refresh]) so an open screen shows the outcome.
 */
object ConfirmWatcher {
    private const val POLL_MS = 3_000L
    private const val CHANNEL = "confirm"
    private const val NOTIFICATION = 1

    private val ended = mutableMapOf<String, ConfirmModel.Ended>()
    private val open = mutableSetOf<String>()
    /** The ids of the last read, so only new ones are told of. */
    private val seen = mutableSetOf<String>()
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "valvovel-confirm").apply { isDaemon = true } }
    private val poll = Runnable { refreshNow() }
    private var host = WeakReference<ScreenHost>(null)
    private var reading = false
    private var again = false

    /** The launcher activity attaches itself: the reads use its context and it re-renders on news. */
    fun attach(host: ScreenHost) {
        this.host = WeakReference(host)
    }

    @Synchronized fun opened(id: String) { open.add(id) }
    @Synchronized fun closed(id: String) { open.remove(id) }
    @Synchronized fun cancel(id: String) { open.remove(id) }
    @Synchronized fun markEnded(id: String, how: ConfirmModel.Ended) { ended[id] = how }
    @Synchronized fun endedFor(id: String): ConfirmModel.Ended? = ended[id]

    /** Reads the list now; a call during a read makes one more read follow it. */
    fun refreshNow() {
        val host = host.get() ?: return
        val context = host.activity.applicationContext
        synchronized(this) {
            if (reading) {
                again = true
                return
            }
            reading = true
        }
        main.removeCallbacks(poll)
        worker.execute {
            val result = runCatching { read(context) }
            val rerun = synchronized(this) {
                reading = false
                again.also { again = false }
            }
            main.post { done(host, context, result, rerun) }
        }
    }

    /** The listed items, and how each open id that left the list ended. */
    private fun read(context: Context): Pair<List<ConfirmModel.Pending>, Map<String, ConfirmModel.Ended>> {
        val api = ConnectApi(context)
        val items = api.pendingConfirmations()
        val vanished = synchronized(this) { ConfirmModel.toCheck(open, items, ended.keys) }
        return items to vanished.associateWith { id ->
            api.confirmationEnd(id).let { (state, reason) -> ConfirmModel.ended(state, reason) }
        }
    }

    private fun done(
        host: ScreenHost,
        context: Context,
        result: Result<Pair<List<ConfirmModel.Pending>, Map<String, ConfirmModel.Ended>>>,
        rerun: Boolean,
    ) {
        var changed = false
        result.onSuccess { (items, ends) ->
            ends.forEach { (id, how) -> markEnded(id, how) }
            val fresh = ConfirmModel.fresh(items, seen)
            val manager = context.getSystemService(NotificationManager::class.java)
            // An item that left the list takes its notification with it.
            seen.filter { id -> items.none { it.id == id } }.forEach { manager.cancel(it, NOTIFICATION) }
            seen.clear()
            items.mapTo(seen) { it.id }
            // The newest item is the one a notification opens; one still listed stays otherwise.
            FlowState.confirmation = fresh.lastOrNull()
                ?: items.find { it.id == FlowState.confirmation?.id } ?: items.firstOrNull()
            fresh.forEach { notify(context, manager, it) }
            changed = ends.isNotEmpty() || fresh.isNotEmpty()
        }
        val next = if (rerun) 0L else if (synchronized(this) { open.isNotEmpty() }) POLL_MS else -1L
        if (changed && !host.activity.isDestroyed) host.perform(UiAction.Refresh)
        if (next >= 0) main.postDelayed(poll, next)
    }

    private fun notify(context: Context, manager: NotificationManager, item: ConfirmModel.Pending) {
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL, context.getString(R.string.confirm_channel), NotificationManager.IMPORTANCE_HIGH))
        val open = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "CONFIRM")
        val text = context.getString(R.string.home_pending_confirm, item.agent,
            context.getString(categoryText(ConfirmModel.category(item.riskClass))))
        manager.notify(item.id, NOTIFICATION, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_fl_warning)
            .setContentTitle(text)
            .setContentIntent(PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build())
    }
}
