/*
 * Builds JSON text by hand. Obj and Arr collect already-encoded member strings in insertion order
 * and join them in toString. value turns each Java value into its JSON form, and quote escapes
 * strings. A nested Obj or Arr is rendered when it is added, so later puts on it never reach the
 * parent.
 */
package com.valvovel.contract;

import java.util.ArrayList;
import java.util.List;

public final class Json {
    private Json() {}

    public static final class Obj {
        /**
         * Keys are not deduplicated, so putting one key twice writes it twice.
         */
        private final List<String> parts = new ArrayList<>();

        public Obj put(String key, Object value) {
            parts.add(quote(key) + ":" + value(value));
            return this;
        }

        public Obj raw(String key, String rawJson) {
            // The text is inserted verbatim, so the caller must pass valid JSON.
            parts.add(quote(key) + ":" + (rawJson == null ? "null" : rawJson));
            return this;
        }

        /**
         * Counts every put and raw call, duplicate keys included.
         */
        public int size() { return parts.size(); }

        @Override
        public String toString() {
            return "{" + String.join(",", parts) + "}";
        }
    }

    public static final class Arr {
        private final List<String> parts = new ArrayList<>();

        public Arr add(Object value) {
            parts.add(value(value));
            return this;
        }

        @Override
        public String toString() {
            return "[" + String.join(",", parts) + "]";
        }
    }

    public static String quote(String s) {
        if (s == null) return "null";
        StringBuilder out = new StringBuilder(s.length() + 2);
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
        return out.toString();
    }

    public static String value(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return quote((String) value);
        // Nested objects and arrays are already JSON.
        if (value instanceof Obj || value instanceof Arr) return value.toString();
        if (value instanceof Boolean) return ((Boolean) value) ? "true" : "false";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Whole-valued doubles and floats within the long range print with no fraction, so 3.0
            // prints as 3; 1e20 keeps its double form.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < Long.MAX_VALUE) return String.valueOf((long) d);
            return String.valueOf(d);
        }
        // Integers, longs and any other type are written by toString without quotes.
        return String.valueOf(value);
    }
}
