/*
 * Holds the package name used to build the IME component string, replaceable at runtime through a
 * validated setter; readers see whichever value was last accepted.
 */
package com.valvovel.flowd;

/** Runtime-selectable Android package used by IME-dependent tools. */
final class CompanionPackage {
    static final String IME_CLASS = "com.valvovel.flowmind.ValvovelIme";
    static final String INPUT_ACTION = "com.valvovel.flowmind.INPUT_TEXT";
    private static volatile String name = "com.valvovel.flowmind";

    private CompanionPackage() {}

    /**
     * Requires two or more lowercase dot-separated segments; a rejected value leaves the name
     * unchanged.
     */
    static boolean set(String value) {
        if (value == null || !value.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+")) return false;
        name = value;
        return true;
    }

    static String name() { return name; }

    static String imeComponent() { return shortComponent(name, IME_CLASS); }

    static String shortComponent(String pkg, String component) {
        // For example, the IME component becomes "com.valvovel.flowmind/.ValvovelIme".
        return pkg + "/" + (component.startsWith(pkg + ".") ? component.substring(pkg.length()) : component);
    }
}
