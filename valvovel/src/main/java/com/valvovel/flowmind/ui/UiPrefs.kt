/*
 * Keeps UI choices and setup progress in a private SharedPreferences file. Each property reads the
 * stored value on every get and writes it asynchronously with apply() on every set. Missing keys
 * read as null, false or 0. A stored usage mode that no longer matches an enum constant reads as
 * null. a11yGuideActive combines the stored start time with a fixed ten-minute window.
 */
package com.valvovel.flowmind.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Small UI-local persistence.
 */
internal class UiPrefs(context: Context) {
    /**
     * Uses the application context so that holding this object does not keep an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Stored as the enum name; valueOf failures are caught and turned into null.
     */
    var usageMode: SetupChecklist.UsageMode?
        get() = prefs.getString(KEY_MODE, null)?.let { runCatching { SetupChecklist.UsageMode.valueOf(it) }.getOrNull() }
        set(value) = prefs.edit().putString(KEY_MODE, value?.name).apply()

    var oemConfirmed: Boolean
        get() = prefs.getBoolean(KEY_OEM, false)
        set(value) = prefs.edit().putBoolean(KEY_OEM, value).apply()

    var setupSeen: Boolean
        get() = prefs.getBoolean(KEY_SETUP_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_SETUP_SEEN, value).apply()

    var notificationDenials: Int
        get() = prefs.getInt(KEY_NOTIF_DENIALS, 0)
        set(value) = prefs.edit().putInt(KEY_NOTIF_DENIALS, value).apply()

    /** Start time of the guided-setup window (0 = not started). */
    var a11yGuideStartedAt: Long
        get() = prefs.getLong(KEY_A11Y_GUIDE, 0L)
        set(value) = prefs.edit().putLong(KEY_A11Y_GUIDE, value).apply()

    /** Whether the user has ever attempted this step; persists past the 10-min guide window. */
    var a11yAttempted: Boolean
        get() = prefs.getBoolean(KEY_A11Y_ATTEMPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_A11Y_ATTEMPTED, value).apply()

    /** Stored account email (null if none). */
    var accountEmail: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    /** Accepted disclosure version (0 = not accepted). */
    var disclosureVersion: Int
        get() = prefs.getInt(KEY_DISCLOSURE, 0)
        set(value) = prefs.edit().putInt(KEY_DISCLOSURE, value).apply()

    /**
     * Active from the start time through exactly A11Y_GUIDE_WINDOW_MS later, both ends included.
     * For example, with a start of 1_000, a now of 601_000 is active and 601_001 is not. A now
     * earlier than the start gives a negative difference and reads as inactive, and a start of 0
     * means the guide never started.
     */
    fun a11yGuideActive(nowMs: Long): Boolean {
        val started = a11yGuideStartedAt
        return started > 0 && nowMs - started in 0..A11Y_GUIDE_WINDOW_MS
    }

    companion object {
        private const val FILE = "ui"
        private const val KEY_MODE = "usage_mode"
        private const val KEY_OEM = "oem_confirmed"
        private const val KEY_NOTIF_DENIALS = "notification_denials"
        private const val KEY_A11Y_GUIDE = "a11y_guide_started_at"
        private const val KEY_A11Y_ATTEMPTED = "a11y_attempted"
        private const val KEY_SETUP_SEEN = "setup_seen"
        private const val KEY_EMAIL = "account_email"
        private const val KEY_DISCLOSURE = "disclosure_version"

        /**
         * Ten minutes in milliseconds.
         */
        const val A11Y_GUIDE_WINDOW_MS = 600_000L

        /** Current disclosure version. */
        const val DISCLOSURE_VERSION = 3
    }
}
