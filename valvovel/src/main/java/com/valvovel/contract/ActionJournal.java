/*
 * Keeps an append-only text log of action phases that is synced to disk, so each action's recorded
 * phase can be read back after a restart. record validates an action's identity, hashes its scope
 * and appends one tab-separated "v2" line. load parses complete lines into a map keyed by action
 * id. A file that does not end in a newline sets tornTail, and record then fails until a later
 * load finds the file whole.
 */
package com.valvovel.contract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ActionJournal {
    /**
     * 16 MiB (16,777,216 bytes), checked before each append and again on load.
     */
    private static final long MAX_BYTES = 16L * 1024 * 1024;
    private final File file;
    /**
     * Only load sets this; it starts false, so record works before any load.
     */
    private boolean tornTail;

    public static final class Entry {
        public final String scopeHash, fingerprint, phase;
        public Entry(String scopeHash, String fingerprint, String phase) {
            this.scopeHash = scopeHash;
            this.fingerprint = fingerprint;
            this.phase = phase;
        }
    }

    public ActionJournal(File file) { this.file = file; }

    public static String scopeHash(String scopeId) {
        try {
            byte[] value = MessageDigest.getInstance("SHA-256").digest(scopeId.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte b : value) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException("journal hash unavailable", e); }
    }

    public static String fingerprint(Map<String, String> canonical) {
        List<String> keys = new ArrayList<>(canonical.keySet());
        Collections.sort(keys);
        // Sorted keys make the result independent of map order, and the three skipped keys never
        // affect it. Length prefixes keep the encoding unambiguous: key "a" with value "bc" gives
        // "1:a2:bc", while key "ab" with value "c" gives "2:ab1:c".
        StringBuilder material = new StringBuilder("valvovel-action-v2:");
        for (String key : keys) {
            if ("action_id".equals(key) || "op".equals(key) || "request_id".equals(key)) continue;
            String value = canonical.get(key);
            if (value == null) throw new IllegalArgumentException("null action field");
            material.append(key.length()).append(':').append(key)
                .append(value.length()).append(':').append(value);
        }
        return scopeHash(material.toString());
    }

    private static void validate(String actionId, String fingerprint, String phase) throws IOException {
        // None of these character sets allows tab or newline, so validated fields can never split
        // a journal line.
        if (!actionId.matches("[A-Za-z0-9_.:-]{1,64}") || !fingerprint.matches("[a-f0-9]{64}")
                || !phase.matches("[a-z_]{1,32}")) throw new IOException("invalid journal identity");
    }

    public synchronized void record(String actionId, String scopeId, String fingerprint, String phase) throws IOException {
        if (tornTail) throw new IOException("journal has an incomplete tail");
        validate(actionId, fingerprint, phase);
        String line = "v2\t" + actionId + "\t" + scopeHash(scopeId) + "\t" + fingerprint + "\t" + phase + "\n";
        byte[] data = line.getBytes(StandardCharsets.US_ASCII);
        // File.length() is 0 for a missing file, so the first record creates it.
        if (file.length() + data.length > MAX_BYTES) throw new IOException("journal capacity reached");
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
            // A crash during the write can leave a line without its newline, which load reports as
            // a torn tail.
            out.getFD().sync();
        }
    }

    public synchronized Map<String, Entry> load() throws IOException {
        tornTail = false;
        if (!file.exists()) return Collections.emptyMap();
        if (file.length() > MAX_BYTES) throw new IOException("journal capacity reached");
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length > MAX_BYTES) throw new IOException("journal capacity reached");
        String text = new String(bytes, StandardCharsets.US_ASCII);
        int cut = text.lastIndexOf('\n');
        // For example, "v2\t...\tdone\nv2\ta" gives tornTail true, and only the first line is
        // parsed.
        tornTail = bytes.length > 0 && cut != text.length() - 1;
        // A non-empty file with no newline has no complete record. An empty file goes on to return
        // an empty mutable map.
        if (cut < 0 && bytes.length > 0) return Collections.emptyMap();
        Map<String, Entry> result = new LinkedHashMap<>();
        if (cut < 0) return result;
        for (String line : text.substring(0, cut).split("\n")) {
            String[] record = line.split("\t", -1);
            if (record.length != 5 || !"v2".equals(record[0])
                    || !record[2].matches("[a-f0-9]{64}")) throw new IOException("journal record invalid");
            validate(record[1], record[3], record[4]);
            // A repeated action id must keep its scope hash and fingerprint; only the phase may
            // change. LinkedHashMap keeps the entry at its first position.
            Entry previous = result.get(record[1]);
            if (previous != null && (!previous.scopeHash.equals(record[2])
                    || !previous.fingerprint.equals(record[3]))) throw new IOException("journal action identity conflict");
            result.put(record[1], new Entry(record[2], record[3], record[4]));
        }
        return result;
    }

    public synchronized boolean hasTornTail() { return tornTail; }
}
