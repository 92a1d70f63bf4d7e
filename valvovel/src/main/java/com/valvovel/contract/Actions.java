package com.valvovel.contract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Conditions, key names and element matching for the actions an agent asks for. */
public final class Actions {
    private Actions() {}

    /**
     * A condition on the screen, written as pipe-separated parts (the value of expect=):
     * "foreground|package" holds while that package is in front, "exists|type|value" while an
     * element matches the selector, and "text|type|value|expected" while a matching element's text
     * equals expected. Selector types name an Element field: rid (resource id), id, text, desc
     * (description) and class (class name).
     */
    public static final class Condition {
        private static final List<String> SELECTOR_TYPES = Arrays.asList("rid", "id", "text", "desc", "class");

        public final String kind;
        /** Null for foreground. */
        public final String selectorType;
        /** The package for foreground. */
        public final String selectorValue;
        /** Null unless kind is text. */
        public final String expected;

        private Condition(String kind, String selectorType, String selectorValue, String expected) {
            this.kind = kind;
            this.selectorType = selectorType;
            this.selectorValue = selectorValue;
            this.expected = expected;
        }

        /**
         * Null for an empty spec, which means no condition. Throws IllegalArgumentException for an
         * unknown kind or selector type, a wrong number of parts or an empty package or selector
         * value. The expected text is the rest of the spec, so it may contain '|'.
         */
        public static Condition parse(String spec) {
            if (spec == null || spec.isEmpty()) return null;
            // The limit of 4 keeps any further '|' inside the fourth part, and trailing empty
            // parts are kept. So "foreground|" splits into two parts and then fails on its empty
            // package.
            String[] parts = spec.split("\\|", 4);
            String kind = parts[0];
            // The number of parts each kind needs, or -1 for an unknown kind.
            int size = "foreground".equals(kind) ? 2 : "exists".equals(kind) ? 3 : "text".equals(kind) ? 4 : -1;
            if (size < 0) throw new IllegalArgumentException("unknown condition: " + kind);
            // For example "exists|rid" has two parts, and "foreground|a|b" has three; both fail.
            if (parts.length != size) throw new IllegalArgumentException(kind + " needs " + size + " parts");
            if (size == 2) {
                if (parts[1].isEmpty()) throw new IllegalArgumentException("foreground needs a package");
                return new Condition(kind, null, parts[1], null);
            }
            if (!SELECTOR_TYPES.contains(parts[1])) throw new IllegalArgumentException("unknown selector: " + parts[1]);
            if (parts[2].isEmpty()) throw new IllegalArgumentException("empty selector value");
            // Only the selector value must be non-empty. An empty expected text is accepted and
            // matches empty text.
            return new Condition(kind, parts[1], parts[2], size == 4 ? parts[3] : null);
        }

        /** For example "exists rid=com.example:id/ok" or "text rid=com.example:id/box is 579". */
        public String describe() {
            // A foreground condition has no selector, so only the kind and the package are
            // printed.
            if (selectorType == null) return kind + " " + selectorValue;
            String selector = kind + " " + selectorType + "=" + selectorValue;
            return expected == null ? selector : selector + " is " + expected;
        }
    }

    /**
     * The Android key code for a key name, as in KeyEvent without its KEYCODE_ prefix and in any
     * case; 0 (KEYCODE_UNKNOWN) for names the driver does not support.
     */
    public static int keyCode(String name) {
        // Locale.ROOT keeps the upper-casing the same on every device locale. A null name throws
        // NullPointerException.
        switch (name.toUpperCase(Locale.ROOT)) {
            case "BACK": return DeviceDriver.KEYCODE_BACK;
            case "HOME": return DeviceDriver.KEYCODE_HOME;
            case "ENTER": return DeviceDriver.KEYCODE_ENTER;
            case "WAKEUP": return DeviceDriver.KEYCODE_WAKEUP;
            case "SLEEP": return DeviceDriver.KEYCODE_SLEEP;
            case "DEL": return DeviceDriver.KEYCODE_DEL;
            case "FORWARD_DEL": return DeviceDriver.KEYCODE_FORWARD_DEL;
            case "APP_SWITCH": return DeviceDriver.KEYCODE_APP_SWITCH;
            default: return 0;
        }
    }

    /**
     * Every snapshot element with the same selector key as the given one, in snapshot order. More
     * than one match means the element is ambiguous; that is left to the caller.
     */
    public static List<DeviceDriver.Element> match(DeviceDriver.Snapshot snapshot, DeviceDriver.Element element) {
        // Elements are compared by selectorKey alone. The given element need not come from this
        // snapshot.
        String key = element.selectorKey();
        List<DeviceDriver.Element> found = new ArrayList<>();
        for (DeviceDriver.Element candidate : snapshot.elements) {
            if (candidate.selectorKey().equals(key)) found.add(candidate);
        }
        return found;
    }
}
