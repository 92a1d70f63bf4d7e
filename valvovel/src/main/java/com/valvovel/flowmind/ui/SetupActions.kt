package com.valvovel.flowmind.ui

import java.util.Locale

/**
 * Setup decisions: which notification permission action to offer, and which
 * known vendor a device belongs to.
 */
object SetupActions {

    /** The vendor skin families the app recognises. */
    enum class OemFamily { XIAOMI, OPPO, VIVO, HONOR, TRANSSION, SAMSUNG }

    /** A vendor worth naming, and the skin it runs. */
    data class Oem(val family: OemFamily, val displayName: String)

    // Keyed by the lowercase brand name. Lookups are trimmed and lowercased,
    // by brand first and then by manufacturer; anything else is unknown.
    private val BRANDS = linkedMapOf(
        "xiaomi" to Oem(OemFamily.XIAOMI, "Xiaomi"),
        "redmi" to Oem(OemFamily.XIAOMI, "Redmi"),
        "poco" to Oem(OemFamily.XIAOMI, "POCO"),
        "oppo" to Oem(OemFamily.OPPO, "OPPO"),
        "realme" to Oem(OemFamily.OPPO, "realme"),
        "oneplus" to Oem(OemFamily.OPPO, "OnePlus"),
        "vivo" to Oem(OemFamily.VIVO, "vivo"),
        "iqoo" to Oem(OemFamily.VIVO, "iQOO"),
        "honor" to Oem(OemFamily.HONOR, "HONOR"),
        "tecno" to Oem(OemFamily.TRANSSION, "TECNO"),
        "infinix" to Oem(OemFamily.TRANSSION, "Infinix"),
        "itel" to Oem(OemFamily.TRANSSION, "itel"),
        "samsung" to Oem(OemFamily.SAMSUNG, "Samsung"),
    )

    /**
     * Returns null when neither name is in BRANDS; null inputs count as empty strings.
     */
    fun oem(manufacturer: String?, brand: String?): Oem? {
        /**
         * Locale.ROOT keeps the keys stable: under a Turkish default locale, "INFINIX" would
         * lowercase with a dotless i and miss its key.
         */
        val brandKey = brand.orEmpty().trim().lowercase(Locale.ROOT)
        /**
         * Brand wins over manufacturer, so brand "POCO" maps to POCO even when the manufacturer is
         * "Xiaomi".
         */
        return BRANDS[brandKey] ?: BRANDS[manufacturer.orEmpty().trim().lowercase(Locale.ROOT)]
    }

    /** The two actions the notification permission row can take. */
    enum class NotificationAction { REQUEST, OPEN_SETTINGS }

    /**
     * Request the runtime permission on SDK 33 and above while it has been
     * denied fewer than two times; otherwise open the settings screen.
     */
    fun notification(sdk: Int, denials: Int): NotificationAction =
        if (sdk < 33 || denials >= 2) NotificationAction.OPEN_SETTINGS
        else NotificationAction.REQUEST
}
