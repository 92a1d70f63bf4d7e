package com.valvovel.flowmind.diag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Compacts a fault-log line stream into a bounded tail: lines of a repeatable category
 *  ({@link #REPEATABLE}) whose text from the category on is identical merge into the still
 *  buffered record with that signature, which then carries {@code n} (count) and
 *  {@code span_ms}. Other lines are kept verbatim; process_start, channel_open and
 *  channel_close end all open repeat chains. */
final class FaultTail implements Consumer<String> {

    private static final Set<String> REPEATABLE = new HashSet<>(Arrays.asList(
            "session_failed", "net", "screen", "a11y_service"));

    /**
     * This must match encode's ",\"k\":\"" exactly, or no line is recognized.
     */
    private static final String KIND = ",\"k\":\"";

    private final int max;
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    // Entries that can still accept a repeat, keyed by the line suffix from the category on.
    private final Map<String, Entry> open = new HashMap<>();

    FaultTail(int max) {
        this.max = max;
    }

    @Override
    public void accept(String line) {
        if (line == null || line.isEmpty()) return;
        String k = kind(line);
        int suffix = line.indexOf(KIND);
        // suffix > 0 ensures t and up precede the category and are left out of the signature.
        if (k != null && REPEATABLE.contains(k) && suffix > 0) {
            // Lines differing only in t and up merge. The first line's t is kept and later lines
            // are discarded.
            String signature = line.substring(suffix);   // everything from "k" on
            Entry open = this.open.get(signature);
            if (open != null) {
                open.count++;
                // The max keeps span_ms from going backwards when up is out of order.
                open.lastUp = Math.max(open.lastUp, up(line));
                return;
            }
            Entry entry = new Entry(line, signature, up(line));
            this.open.put(signature, entry);
            add(entry);
            return;
        }
        // Generation boundary: repeats must not merge with records from an earlier generation.
        if ("process_start".equals(k) || "channel_open".equals(k) || "channel_close".equals(k)) {
            // Only the merge chains close here; buffered entries stay in the tail.
            open.clear();
        }
        add(new Entry(line, null, 0));
    }

    private void add(Entry entry) {
        entries.addLast(entry);
        if (entries.size() > max) {
            Entry evicted = entries.removeFirst();
            // The two-argument remove leaves a newer entry that reuses the signature after a
            // clear() mapped.
            if (evicted.signature != null) open.remove(evicted.signature, evicted);
        }
    }

    List<String> lines() {
        List<String> out = new ArrayList<>(entries.size());
        for (Entry entry : entries) out.add(entry.render());
        return out;
    }

    static List<String> compact(Iterable<String> lines, int max) {
        FaultTail tail = new FaultTail(max);
        for (String line : lines) tail.accept(line);
        return tail.lines();
    }

    private static String kind(String line) {
        int begin = line.indexOf(KIND);
        if (begin < 0) return null;
        begin += KIND.length();
        int end = line.indexOf('"', begin);
        // An empty category yields null.
        return end > begin ? line.substring(begin, end) : null;
    }

    private static long up(String line) {
        int field = line.indexOf(",\"up\":");
        if (field < 0) return 0;
        // 6 is the length of ",\"up\":". A missing or unparsable value reads as 0.
        int begin = field + 6;
        int end = begin;
        while (end < line.length() && (Character.isDigit(line.charAt(end))
                || line.charAt(end) == '-')) end++;
        try {
            return Long.parseLong(line.substring(begin, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final class Entry {
        final String line;
        final String signature;   // null = not dedup-eligible
        final long firstUp;
        long lastUp;
        long count = 1;

        Entry(String line, String signature, long firstUp) {
            this.line = line;
            this.signature = signature;
            this.firstUp = firstUp;
            this.lastUp = firstUp;
        }

        String render() {
            // Three merged lines seen at up 1000..4000 render as ...,"n":3,"span_ms":3000}.
            if (count == 1 || !line.endsWith("}")) return line;
            return line.substring(0, line.length() - 1)
                    + ",\"n\":" + count + ",\"span_ms\":" + Math.max(0, lastUp - firstUp) + "}";
        }
    }
}
