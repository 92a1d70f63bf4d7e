package com.valvovel.flowmind.ui

/** Navigation routes; each name is a [Screen] that may be shown. */
enum class Route {
    // First-run onboarding steps.
    SETUP,
    STEP_A11Y,
    STEP_NOTIFICATIONS,
    STEP_BATTERY,
    STEP_OEM,

    // First-run mode choice.
    MODE,

    HOME,
    SETTINGS,
    // Secondary configuration.
    ADVANCED,
    // ADB self-connect.
    ADB_SETUP,
    // Cloud sign-in: enter email, then code.
    LOGIN_EMAIL,
    /**
     * LOGIN_CODE, CODE, APPROVE, CONNECTED and CONFIRM are the routes needsFlow reports. A new
     * route that depends on a live flow must be added there too.
     */
    LOGIN_CODE,

    // Disclosure shown before linking.
    DISCLOSURE,
    // Pairing QR
    CONNECT,
    // Pairing code
    CODE,
    // Browser found, verifying
    APPROVE,
    CONNECTED,
    // Scam Mode
    SCAM,
    // Confirm an action
    CONFIRM;

    /** Whether this route needs a live flow. */
    val needsFlow: Boolean
        get() = this == LOGIN_CODE || this == CODE || this == APPROVE ||
            this == CONNECTED || this == CONFIRM
}
