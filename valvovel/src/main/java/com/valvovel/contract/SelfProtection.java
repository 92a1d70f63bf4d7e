package com.valvovel.contract;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps agents away from Valvovel's own app, where their actions are approved, and from the
 * packages the user protects.
 */
public final class SelfProtection {
    /** The Valvovel app's package. */
    private static final String APP_PACKAGE = "com.valvovel.flowmind";

    private SelfProtection() {}

    /** The protected packages, given by package name; blank entries are left out. */
    public static Set<String> protectedPackages(Set<String> packageNames) {
        Set<String> packages = new LinkedHashSet<>();
        for (String name : packageNames) {
            // Names are trimmed first, so " a" and "a" give one entry.
            if (name != null && !name.trim().isEmpty()) packages.add(name.trim());
        }
        return Collections.unmodifiableSet(packages);
    }

    /** The Valvovel app's package and, when it differs, the companion package in use. */
    public static Set<String> valvovelPackages(String selfPkg) {
        Set<String> packages = new LinkedHashSet<>();
        // The app package is always present and comes first in iteration order.
        packages.add(APP_PACKAGE);
        // A null or empty selfPkg adds nothing. One equal to the app package collapses into it.
        if (selfPkg != null && !selfPkg.isEmpty()) packages.add(selfPkg);
        return Collections.unmodifiableSet(packages);
    }

    /**
     * Why an action is refused, or null when it may run. The device's block reason comes first,
     * then a restricted screen (its reason in capitals), then a target that is Valvovel's own
     * (VALVOVEL_TARGET) or protected (PROTECTED_TARGET). A non-empty detail is appended after
     * ": ".
     */
    public static String actionDenial(String detail, String gateTarget, String blockReason,
                                      String selfPkg, WindowJudge.Verdict verdict,
                                      Set<String> protectedPkgs) {
        String code = null;
        // The block reason is used as given, without upper-casing.
        if (blockReason != null) code = blockReason;
        else if (verdict.restricted()) code = verdict.restrictedReason.toUpperCase(Locale.ROOT);
        else if (gateTarget != null && valvovelPackages(selfPkg).contains(gateTarget)) code = "VALVOVEL_TARGET";
        else if (gateTarget != null && protectedPkgs.contains(gateTarget)) code = "PROTECTED_TARGET";
        // For example, the detail "tap" gives "PROTECTED_TARGET: tap". An empty detail gives the
        // bare code.
        if (code == null || detail == null || detail.isEmpty()) return code;
        return code + ": " + detail;
    }
}
