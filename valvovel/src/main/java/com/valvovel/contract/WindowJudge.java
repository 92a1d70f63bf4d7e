package com.valvovel.contract;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Decides from the visible windows whether the screen may be shown to or controlled by an agent.
 * Valvovel's own windows and those of protected packages restrict the whole screen.
 */
public final class WindowJudge {
    private WindowJudge() {}

    public static final class Window {
        /** Package that owns the window's content; may be null when it cannot be read. */
        public final String packageName;
        /** The window the user is interacting with. */
        public final boolean active;
        /** A keyboard window. */
        public final boolean inputMethod;

        public Window(String packageName, boolean active, boolean inputMethod) {
            this.packageName = packageName;
            this.active = active;
            this.inputMethod = inputMethod;
        }
    }

    public static final class Verdict {
        public final String foregroundPackage;
        /** Null when the screen is not restricted. */
        public final String restrictedReason;
        public final Set<String> visiblePackages;

        public Verdict(String foregroundPackage, String restrictedReason, Set<String> visiblePackages) {
            this.foregroundPackage = foregroundPackage;
            this.restrictedReason = restrictedReason;
            this.visiblePackages = visiblePackages;
        }

        public boolean restricted() { return restrictedReason != null; }
    }

    public static Verdict judge(List<Window> windows, Set<String> valvovelPkgs, Set<String> protectedPkgs) {
        // Without a window list nothing can be ruled out, so the screen counts as restricted.
        if (windows == null || windows.isEmpty()) {
            // There is no foreground package and no visible packages in this case.
            return new Verdict(null, "windows_unavailable", Collections.emptySet());
        }
        String foreground = null;
        // Null until a restricting window is seen. valvovel_visible may overwrite
        // protected_visible, never the reverse.
        String reason = null;
        Set<String> visible = new LinkedHashSet<>();
        for (Window window : windows) {
            // Windows whose content cannot be read name no package and are left out.
            if (window.packageName == null) continue;
            // Keyboard packages are still listed as visible. The set keeps window order and drops
            // repeats.
            visible.add(window.packageName);
            // The first active window with a readable package is the foreground. Later active
            // windows are ignored.
            if (window.active && foreground == null) foreground = window.packageName;
            // A keyboard shows no app content, and Valvovel's own keyboard is the one that types
            // for the agent, so keyboards never restrict.
            if (window.inputMethod) continue;
            // Valvovel's own windows take priority over protected ones in the reason.
            if (valvovelPkgs.contains(window.packageName)) reason = "valvovel_visible";
            else if (reason == null && protectedPkgs.contains(window.packageName)) reason = "protected_visible";
        }
        // The visible set is read-only for callers.
        return new Verdict(foreground, reason, Collections.unmodifiableSet(visible));
    }
}
