package com.valvovel.flowmind.diag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Compacts the on-device fault-log tail into the summary message sent on reconnect. */
public final class FaultSummary {

    static final int MAX_RECORDS = 40;
    static final int MAX_BYTES = 3400;
    static final long MIN_INTERVAL_MS = 60_000;

    private FaultSummary() { }

    public static final class Result {
        public final JSONObject summary;
        public final long forGeneration;
        Result(JSONObject summary, long forGeneration) {
            this.summary = summary;
            this.forGeneration = forGeneration;
        }
    }

    /** @return a summary covering the newest generation above {@code lastSentGeneration}
     *  (and below {@code openGeneration}; reading stops at that generation's own channel_open),
     *  or null when there is nothing new or the throttle window has not elapsed. Records start
     *  at the first pending channel_open when there is one. */
    public static Result build(List<String> recentLines, long openGeneration,
                               long lastSentGeneration, long lastSentAtMs, long nowMs) {
        // A marker generation at or above the open one means the counter restarted. Treating it as
        // nothing sent also bypasses the throttle.
        if (lastSentGeneration >= openGeneration) lastSentGeneration = 0;   // counter reset
        // The throttle only applies once something has been sent: sent at 1000 with now at 30000
        // returns null.
        if (lastSentGeneration > 0 && nowMs - lastSentAtMs < MIN_INTERVAL_MS) return null;

        List<JSONObject> records = new ArrayList<>();
        // Reading stops at the first channel_open of the open generation. Anything logged after it
        // is never read.
        for (String line : recentLines) {
            try {
                JSONObject record = new JSONObject(line);
                if ("channel_open".equals(record.optString("k"))
                        && record.optLong("gen", -1) == openGeneration) {
                    break;
                }
                // Records without gen (optLong gives -1) are kept as context but never select a
                // generation.
                records.add(record);
            } catch (JSONException ignored) {
                // A partial tail line (cut mid-write at a threshold) is simply skipped.
            }
        }
        int firstPending = -1;
        long selected = 0;
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.get(i);
            long generation = record.optLong("gen", -1);
            // The window is exclusive at both ends: lastSent < gen < open.
            if (generation <= lastSentGeneration || generation >= openGeneration) continue;
            selected = Math.max(selected, generation);
            // Records before the first pending channel_open are dropped. Without one, the summary
            // starts at the oldest record.
            if (firstPending < 0 && "channel_open".equals(record.optString("k"))) {
                firstPending = i;
            }
        }
        // Selected is 0 only when no record fell inside the window, since gen must exceed
        // lastSent, which is at least 0.
        if (selected == 0) return null;

        // This copy lets trim remove elements without touching records.
        ArrayList<JSONObject> bounded = new ArrayList<>(
                records.subList(Math.max(firstPending, 0), records.size()));
        boolean truncated = trim(bounded);
        try {
            JSONObject summary = new JSONObject()
                    .put("v", 1)
                    .put("for_generation", selected)
                    .put("truncated", truncated)
                    .put("records", new JSONArray(bounded));
            // The newest pending generation is reported. Older pending generations ride along and
            // count as sent too.
            return new Result(summary, selected);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Drop routine records first (oldest first), otherwise the oldest record, until the list
     *  fits the record and byte limits. Returns whether anything was dropped. */
    static boolean trim(List<JSONObject> records) {
        boolean truncated = false;
        while (records.size() > MAX_RECORDS || bytes(records) > MAX_BYTES) {
            // When no routine record exists, index 0, the oldest record, goes.
            int victim = 0;
            for (int i = 0; i < records.size(); i++) {
                if (routine(records.get(i))) {
                    victim = i;
                    break;
                }
            }
            records.remove(victim);
            truncated = true;
        }
        return truncated;
    }

    static boolean routine(JSONObject record) {
        switch (record.optString("k")) {
            case "act_start": return true;
            // A media record is routine only when it succeeded.
            case "media": return record.optBoolean("ok", false);
            case "permit_granted": return true;
            case "act_end": {
                String status = record.optString("status", "");
                return record.optBoolean("ok", false)
                        && !record.optBoolean("late", false)
                        && ("executed".equals(status) || "verified".equals(status)
                        || "already_satisfied".equals(status));
            }
            default: return false;
        }
    }

    private static int bytes(List<JSONObject> records) {
        // This estimates the JSONArray size as brackets plus one separator per record. Two
        // 100-byte records count 2 + 101 + 101 = 204.
        int total = 2;   // []
        for (JSONObject record : records) {
            total += record.toString().getBytes(StandardCharsets.UTF_8).length + 1;
        }
        return total;
    }
}
