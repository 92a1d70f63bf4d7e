package com.valvovel.flowmind.diag;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.JSONObject;

/** The public face of the fault log. Every method is safe to call before/without {@link #init};
 *  before init, records only reach the test observer (if any). */
public final class FaultLog {

    private static final String TAG = "ValvovelFaultLog";
    private static final String DIR = "fault-log";
    /**
     * Each of the two files stays within 512 KiB unless one line alone is larger, so the log holds
     * about 1 MiB on disk.
     */
    static final long FILE_LIMIT = 512 * 1024L;
    /**
     * This one bound covers log lines and queued tasks alike. When it is reached, lines are
     * counted as dropped and summary requests are lost.
     */
    private static final int QUEUE = 512;
    private static final int RECENT = 128;
    private static final int SUMMARY_TAIL = 400;

    private static volatile FaultLog instance;
    /** Test hook: receives every encoded record even without init. */
    static volatile Consumer<String> testObserver;

    /**
     * Lines and Runnable tasks share one FIFO, so a task sees every line enqueued before it
     * already written.
     */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>(QUEUE);
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final FaultLogWriter writer;
    private final File summaryMarker;

    private FaultLog(File dir) {
        writer = new FaultLogWriter(dir, FILE_LIMIT);
        summaryMarker = new File(dir, "summary-sent");
        // This is the only thread that touches the writer. FaultLogWriter has no locking of its
        // own and relies on this.
        Thread thread = new Thread(this::drain, "valvovel-fault-log");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /** Idempotent and safe to race from several threads. */
    public static void init(Context context, long versionCode) {
        // Double-checked locking; it works because instance is volatile.
        if (instance != null) return;
        synchronized (FaultLog.class) {
            if (instance != null) return;
            instance = new FaultLog(new File(context.getApplicationContext().getNoBackupFilesDir(), DIR));
        }
        // Only the thread that created the instance reaches this, so process_start is logged once
        // per process.
        record(
                "process_start",
                "start_up",
                android.os.Process.getStartElapsedRealtime(),
                "vc",
                versionCode
        );
    }

    /** One fixed-schema event line. Best-effort: never throws, never blocks, callable from any thread. */
    public static void record(String category, Object... fields) {
        FaultLog log = instance;
        Consumer<String> observer = testObserver;
        // With neither sink present, encoding is skipped entirely.
        if (log == null && observer == null) return;
        // If the observer throws, the exception is swallowed and that line is never enqueued.
        try {
            String line = FaultLogWriter.encode(System.currentTimeMillis(),
                    SystemClock.elapsedRealtime(), category, fields);
            if (observer != null) observer.accept(line);
            if (log != null) log.enqueue(line);
        } catch (RuntimeException ignored) { }
    }

    /** The last (up to {@code max}) lines. Delivered on the logger thread, or from the in-memory
     *  copy on the caller thread when the queue is full. */
    public static void recent(int max, Consumer<List<String>> callback) {
        FaultLog log = instance;
        // Before init the callback runs at once, with an empty list.
        if (log == null) { callback.accept(new ArrayList<>()); return; }
        // The in-memory fallback holds at most RECENT lines and only from this process. Unlike the
        // file tail, it can include lines the queue rejected.
        if (!log.queue.offer((Runnable) () -> callback.accept(log.writer.tail(max)))) {
            callback.accept(log.memory(max));
        }
    }

    /** Builds the reconnect diagnostic summary on the logger thread, off the caller's thread.
     *  The callback never runs when there is nothing new to send. */
    public static void reconnectSummary(long currentGeneration,
                                        Consumer<JSONObject> sendAiSummary) {
        FaultLog log = instance;
        if (log == null) return;
        // The offer result is ignored: with a full queue the request vanishes and the callback
        // never runs.
        log.queue.offer((Runnable) () -> {
            long[] sent = log.summarySent();
            FaultTail tail = new FaultTail(SUMMARY_TAIL);
            log.writer.forEachLine(tail);
            FaultSummary.Result built = FaultSummary.build(
                    tail.lines(), currentGeneration, sent[0], sent[1],
                    System.currentTimeMillis());
            if (built == null) return;   // first run / nothing new / throttle dropped it
            // The marker is written before sending, so a failed send is not retried for that
            // generation.
            log.markSummarySent(built.forGeneration);
            sendAiSummary.accept(built.summary);
        });
    }

    private long[] summarySent() {
        try {
            String[] parts = new String(Files.readAllBytes(
                    summaryMarker.toPath()), StandardCharsets.US_ASCII).trim().split(" ");
            // The marker holds "<generation> <wall ms>", e.g. "7 125000" means generation 7 was
            // sent at 125000.
            return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
        } catch (Exception ignored) {
            // {0, 0} means nothing was sent. FaultSummary then skips the throttle.
            return new long[]{0, 0};   // first run, corrupt, or missing: fail open
        }
    }

    private void markSummarySent(long generation) {
        // The stream is opened without append, so each write replaces the marker.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(summaryMarker)) {
            out.write((generation + " " + System.currentTimeMillis())
                    .getBytes(StandardCharsets.US_ASCII));
        } catch (java.io.IOException e) {
            // On failure the old marker stays, so the same generation may be summarized again.
            failures.incrementAndGet();
        }
    }

    private void enqueue(String line) {
        // The compare-and-set lets only one thread claim the count. Drops that race in between
        // stay counted for a later line.
        long lost = dropped.get();
        boolean claimed = lost > 0 && dropped.compareAndSet(lost, 0);
        if (claimed) {
            // Patch the marker into the same record so loss is reported in order.
            line = line.substring(0, line.length() - 1) + ",\"dropped_before\":" + lost + "}";
        }
        synchronized (recent) {
            recent.addLast(line);
            // This ring holds the last RECENT lines.
            if (recent.size() > RECENT) recent.removeFirst();
        }
        // A rejected line gives back the drops it claimed, so they are reported by a later one.
        if (!queue.offer(line)) dropped.addAndGet(claimed ? lost + 1 : 1);
    }

    private List<String> memory(int max) {
        synchronized (recent) {
            List<String> copy = new ArrayList<>(recent);
            // subList is a view of a fresh copy, so it stays valid after the lock is released.
            return copy.subList(Math.max(0, copy.size() - max), copy.size());
        }
    }

    private void drain() {
        while (true) {
            Object item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                // An interrupt ends the only writer thread; anything queued afterwards is never
                // written.
                return;
            }
            try {
                if (item instanceof Runnable) {
                    ((Runnable) item).run();
                } else {
                    writer.append((String) item);
                }
            } catch (Throwable t) {
                // Warn once only; later failures are just counted.
                if (failures.incrementAndGet() == 1) {
                    Log.w(TAG, "fault log write failed: " + t.getClass().getSimpleName());
                }
            }
        }
    }
}
