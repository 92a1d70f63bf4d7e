package com.valvovel.contract;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Judges the visible windows and guards taps on launch surfaces of
 * Valvovel's own and protected packages.
 */
public final class ScreenGuard {
    private final DeviceDriver driver;
    private final String selfPackage;
    private final Set<String> protectedPackages;
    private final LongSupplier clock;

    private Map<String, String> labelIndex = Collections.emptyMap();
    /**
     * Until the first refresh succeeds, only the chooser packages count as launch surfaces.
     */
    private Set<String> launchSurfaces = LaunchSurfaces.CHOOSERS;
    /**
     * Long.MIN_VALUE means never loaded. Checking it first also avoids the overflow in now -
     * labelsAt.
     */
    private long labelsAt = Long.MIN_VALUE;
    private static final long LABEL_CACHE_MS = 60_000;

    public ScreenGuard(DeviceDriver driver, String selfPackage,
                       Set<String> protectedPackageNames, LongSupplier clock) {
        this.driver = driver;
        this.selfPackage = selfPackage;
        this.protectedPackages = SelfProtection.protectedPackages(protectedPackageNames);
        this.clock = clock;
    }

    ScreenGuard(DeviceDriver driver, String selfPackage) {
        this(driver, selfPackage, Collections.emptySet(), System::currentTimeMillis);
    }

    /** Verdict for the current windows. */
    public WindowJudge.Verdict judge() {
        return WindowJudge.judge(driver.windowsForJudge(),
            SelfProtection.valvovelPackages(selfPackage), protectedPackages);
    }

    /** A restricting verdict for the screen or the target package, or null when neither restricts. */
    WindowJudge.Verdict recheck(String target) {
        WindowJudge.Verdict verdict = judge();
        // A restriction on the whole screen takes priority over the target check.
        if (verdict.restricted()) return verdict;
        // A null target is mapped to "", which matches neither set unless "" is in one of them.
        String packageName = target == null ? "" : target;
        if (SelfProtection.valvovelPackages(selfPackage).contains(packageName)) {
            return new WindowJudge.Verdict(packageName, "valvovel_visible", verdict.visiblePackages);
        }
        if (protectedPackages.contains(packageName)) {
            return new WindowJudge.Verdict(packageName, "protected_visible", verdict.visiblePackages);
        }
        return null;
    }

    /** Response for a restricted screen. */
    public Response restricted(String op, String idKey, String rid, WindowJudge.Verdict verdict) {
        // A restricted screen still answers ok, but reports zero size and no tree or screenshot.
        return new Response(new Json.Obj()
            .put("ok", true).put("op", op).put(idKey, rid).put("package", verdict.foregroundPackage)
            .put("model_time_ms", System.currentTimeMillis())
            .put("driver", "uiautomation").put("width", 0).put("height", 0)
            .put("ui_tree_available", false).put("screenshot_available", false)
            .put("restricted", true).put("restricted_reason", verdict.restrictedReason)
            .toString());
    }

    /** Delegates to SelfProtection.actionDenial with the current verdict. */
    String actionDenial(String detail, String gateTarget, String blockReason) {
        return SelfProtection.actionDenial(detail, gateTarget, blockReason,
            selfPackage, judge(), protectedPackages);
    }

    /** PROTECTED_LAUNCH when the tap hits a protected launch surface, otherwise null. */
    public String tapDenial(DeviceDriver.Snapshot snapshot, int x, int y) {
        if (snapshot == null) return null;
        refreshLabels();
        Map<String, String> labels;
        Set<String> surfaces;
        // Both fields are read under one lock, so a refresh cannot pair new labels with old
        // surfaces.
        synchronized (this) { labels = labelIndex; surfaces = launchSurfaces; }
        return LaunchSurfaces.protectedAt(snapshot, x, y, surfaces, labels)
            == null ? null : "PROTECTED_LAUNCH";
    }

    public int knownLabels() { refreshLabels(); synchronized (this) { return labelIndex.size(); } }

    private void refreshLabels() {
        long now = clock.getAsLong();
        synchronized (this) {
            // The driver is queried at most once per LABEL_CACHE_MS, 60 seconds, for all callers
            // together.
            if (labelsAt != Long.MIN_VALUE && now - labelsAt < LABEL_CACHE_MS) return;
            // A failed refresh keeps this stamp, so the next attempt also waits a full period, and
            // the labels and launch surfaces of the last good refresh stay in use meanwhile.
            labelsAt = now; // stamp before the IPC: concurrent callers reuse stale data
        }
        // Labels cover Valvovel's own packages as well as the protected ones.
        Set<String> scope = new HashSet<>(protectedPackages);
        scope.addAll(SelfProtection.valvovelPackages(selfPackage));
        Map<String, String> labels;
        Set<String> launchers;
        try {
            labels = driver.appLabels(scope);
            launchers = driver.launcherPackages();
        } catch (RuntimeException e) {
            return;
        }
        Set<String> surfaces = new HashSet<>(LaunchSurfaces.CHOOSERS);
        if (launchers != null) surfaces.addAll(launchers);
        // A null result from the driver is treated as an empty label map.
        Map<String, String> index = LaunchSurfaces.labelIndex(labels == null ? new HashMap<>() : labels);
        synchronized (this) {
            labelIndex = index;
            launchSurfaces = Collections.unmodifiableSet(surfaces);
        }
    }
}
