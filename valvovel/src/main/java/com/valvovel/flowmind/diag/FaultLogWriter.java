/*
 * Persists already-encoded event lines to two rolling files in one directory, reads them back, and
 * holds the encoder that turns a category plus key/value pairs into one JSON line. Appends go to
 * the current file until the next line would push it past the limit; then the current file
 * replaces the previous one and writing starts fresh. Readers walk the previous file and then the
 * current one, so lines come out oldest first. The byte count of the current file is read from
 * disk once, on the first append, and tracked in memory after that.
 */
package com.valvovel.flowmind.diag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Rolling two-file writer plus the closed-schema encoder. No Android dependency (File only). */
public final class FaultLogWriter {

    public static final String CURRENT = "faults-current.jsonl";
    public static final String PREVIOUS = "faults-previous.jsonl";

    /**
     * Category names and string values must be a letter followed by up to 39 letters, digits,
     * underscores or hyphens. Nothing written between quotes therefore ever needs escaping.
     */
    static final Pattern CATEGORY = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,39}");
    /**
     * Used with lookingAt, the leading non-digit runs let this match any string holding five or
     * more digits anywhere, not just at the start.
     */
    private static final Pattern MANY_DIGITS = Pattern.compile("(?:[^0-9]*[0-9]){5}");
    private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_]{0,31}");

    private final File current;
    private final File previous;
    private final long fileLimit;
    /**
     * Cached byte length of the current file, or -1 until the first append loads it.
     */
    private long size = -1;

    public FaultLogWriter(File dir, long fileLimit) {
        this.current = new File(dir, CURRENT);
        this.previous = new File(dir, PREVIOUS);
        this.fileLimit = fileLimit;
    }

    /** Append one already-encoded line, rotating first when the current file is full. */
    public void append(String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        if (size < 0) {
            File parent = current.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("fault log directory");
            }
            size = current.length();
        }
        // A non-empty file rotates when the new line would overflow it: with size 500, a 30-byte
        // line and a limit of 512, it rotates first. An empty file accepts any line, even one
        // longer than the limit.
        if (size > 0 && size + bytes.length > fileLimit) rotate();
        try (FileOutputStream out = new FileOutputStream(current, true)) {
            out.write(bytes);
        }
        size += bytes.length;
    }

    private void rotate() throws IOException {
        // If the delete or rename fails, the exception leaves size unchanged and the line
        // unwritten, so the next append tries to rotate again.
        if (previous.exists() && !previous.delete()) throw new IOException("fault log rotate");
        if (!current.renameTo(previous)) throw new IOException("fault log rotate");
        size = 0;
    }

    /** The last {@code max} complete records, previous file first. */
    public List<String> tail(int max) {
        ArrayDeque<String> window = new ArrayDeque<>();
        forEachLine(line -> {
            window.addLast(line);
            // Keeps a sliding window of the newest max lines; a max of zero or less leaves it
            // empty.
            if (window.size() > max) window.removeFirst();
        });
        return new ArrayList<>(window);
    }

    /** Walks every non-empty record, PREVIOUS file first, without loading the files whole. */
    public void forEachLine(Consumer<String> lineConsumer) {
        for (File file : new File[]{previous, current}) {
            if (!file.isFile()) continue;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) lineConsumer.accept(line);
                }
            } catch (IOException ignored) {
                // An unreadable archive must not hide the other one.
            }
        }
    }

    /** Encode one event. The writer owns the schema: every field name and string value must
     *  match the closed vocabulary; anything else becomes "?" / is refused. */
    public static String encode(long wallMs, long elapsedMs, String category, Object... kv) {
        StringBuilder line = new StringBuilder(96)
                .append("{\"t\":").append(wallMs)
                .append(",\"up\":").append(elapsedMs)
                .append(",\"k\":\"").append(category(category)).append('"');
        // Elements are read as pairs. A trailing unpaired element is ignored, and any pair with a
        // null or empty value or a key outside KEY is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object name = kv[i];
            Object value = kv[i + 1];
            if (value == null || value instanceof String && ((String) value).isEmpty()) continue;
            if (!(name instanceof String) || !KEY.matcher((String) name).matches()) continue;
            line.append(",\"").append(name).append("\":");
            // Integral boxed types are written as bare numbers. Floating-point numbers and any
            // other objects fall through to the quoted "?".
            if (value instanceof Long || value instanceof Integer
                    || value instanceof Short || value instanceof Byte) {
                line.append(((Number) value).longValue());
            } else if (value instanceof Boolean) {
                line.append(value.toString());
            } else {
                String string = value instanceof String ? category((String) value) : "?";
                line.append('"').append(string).append('"');
            }
        }
        return line.append('}').toString();
    }

    static String category(String raw) {
        // Null, anything outside CATEGORY, or a value holding five or more digits maps to "?":
        // "wifi" is kept, while "id12345" becomes "?".
        if (raw == null || !CATEGORY.matcher(raw).matches() || MANY_DIGITS.matcher(raw).lookingAt()) {
            return "?";
        }
        return raw;
    }
}
