package com.valvovel.contract;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Screens that launch apps from their labels: launchers and the system's app choosers. A tap on
 * such a screen that lands on the label of a guarded app would open that app.
 */
public final class LaunchSurfaces {
    private LaunchSurfaces() {}

    /**
     * Packages of the system chooser and resolver ("Open with", "Share"): the framework itself
     * before Android 14 and the IntentResolver module after it.
     */
    public static final Set<String> CHOOSERS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("android", "com.android.intentresolver")));

    /**
     * The guarded package whose label is on an element under x,y, or null. Only snapshots of a
     * package in surfaces are checked, and labels must come from labelIndex.
     */
    public static String protectedAt(DeviceDriver.Snapshot snapshot, int x, int y,
                                     Set<String> surfaces, Map<String, String> labels) {
        // On any other screen, a matching label never counts, even under the tap.
        if (!surfaces.contains(snapshot.packageName)) return null;
        for (DeviceDriver.Element element : snapshot.elements) {
            // For example, bounds 0,0,100,50 contain 99,49 but not 100,49.
            int[] b = element.bounds;
            // Bounds are left, top, right, bottom; right and bottom are exclusive.
            if (b == null || x < b[0] || y < b[1] || x >= b[2] || y >= b[3]) continue;
            // Text is tried before description. Both are normalized like the index keys, so " Maps
            // " matches "maps".
            String pkg = labels.get(key(element.text));
            if (pkg == null) pkg = labels.get(key(element.description));
            if (pkg != null) return pkg;
        }
        return null;
    }

    /**
     * Turns package-to-label into label-to-package, with labels trimmed and lower-cased. Empty
     * labels are left out; when two packages share a label, the index keeps one of them.
     */
    public static Map<String, String> labelIndex(Map<String, String> labels) {
        Map<String, String> index = new HashMap<>();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            String key = key(entry.getValue());
            // Labels that are blank after trimming are dropped. For a shared label, the entry put
            // last in map iteration order wins.
            if (key != null && !key.isEmpty()) index.put(key, entry.getKey());
        }
        return Collections.unmodifiableMap(index);
    }

    private static String key(String label) {
        // Locale.ROOT keeps keys independent of the device locale.
        return label == null ? null : label.trim().toLowerCase(Locale.ROOT);
    }
}
