package com.valvovel.flowmind.ui

// Pure logic for the two sign-in screens, kept free of Android types.
object LoginModel {
    const val MAX_CODE_LENGTH = 12
    const val CODE_LENGTH = 6
    /**
     * Example for resendLeft: sent 15.5 s ago gives 45 s left; a clock set back before the send
     * time clamps to 60.
     */
    const val COOLDOWN_SECONDS = 60

    // something@dotted.host, no spaces; the length is capped at 254 below.
    private val EMAIL = Regex("""^[^@\s]+@[^@\s.]+\.[^@\s]+$""")

    /**
     * lowercase() is locale-independent, so an address normalizes the same under every device
     * locale.
     */
    fun normalizeEmail(raw: String): String = raw.trim().lowercase()

    /**
     * Normalizes first, so a padded or capitalized address still validates.
     */
    fun validEmail(raw: String): Boolean {
        val email = normalizeEmail(raw)
        return email.length <= 254 && EMAIL.matches(email)
    }

    // Seconds left before another code may be requested, based on the wall
    // clock of this device.
    fun resendLeft(sentAtMs: Long, nowMs: Long): Int =
        (COOLDOWN_SECONDS - ((nowMs - sentAtMs) / 1000).toInt()).coerceIn(0, COOLDOWN_SECONDS)

    // Keeps only the digits of the field, capped at MAX_CODE_LENGTH.
    fun cleanCode(raw: String): String = raw.filter { it in '0'..'9' }.take(MAX_CODE_LENGTH)
    /**
     * Only an exact six-digit code auto-submits; 7 to 12 digits need Verify or Done.
     */
    fun autoSubmit(code: String): Boolean = code.length == CODE_LENGTH
    fun canSubmit(code: String): Boolean = code.length >= CODE_LENGTH

    /**
     * Unknown server codes keep their text in Other. A missing retry-after falls back to 60 s for
     * resends and one hour for general limits.
     */
    fun error(code: String, retryAfterSeconds: Int?, attemptsLeft: Int?): Error = when (code) {
        // An invalid identity and a bad code share one error; an attempt count
        // marks it as a wrong code.
        "auth/identity_invalid", "common/validation_failed" ->
            if (attemptsLeft != null) Error.WrongCode(attemptsLeft) else Error.InvalidEmail
        "auth/challenge_expired", "auth/challenge_required", "auth/challenge_consumed" -> Error.Expired
        "auth/challenge_attempts_exhausted" -> Error.Locked
        "auth/resend_too_soon" -> Error.RateLimited(retryAfterSeconds ?: COOLDOWN_SECONDS)
        "common/rate_limited" -> Error.RateLimited(retryAfterSeconds ?: 3600)
        "device/quota_exceeded" -> Error.DeviceLimit
        "register/beta_full" -> Error.BetaFull
        "device/binding_conflict" -> Error.KeyInUse
        "auth/unauthenticated" -> Error.ClockOrKey
        "client/not_configured" -> Error.NotConfigured
        "client/network" -> Error.Network
        else -> Error.Other(code)
    }

    // One source of truth for the start route: the disclosure until signed in
    // with the current disclosure, then setup until it has been seen, then home.
    fun startRoute(signedIn: Boolean, disclosureVersion: Int, currentDisclosure: Int, setupSeen: Boolean): Route = when {
        // Example: signed in with disclosure 2 while 3 is current goes back to the disclosure.
        !signedIn || disclosureVersion < currentDisclosure -> Route.DISCLOSURE
        !setupSeen -> Route.SETUP
        else -> Route.HOME
    }

    // User-facing wait time. The caller supplies the unit formatters so this
    // object stays Android-free.
    fun waitText(
        seconds: Int,
        secondsUnit: (Int) -> String,
        minutesUnit: (Int) -> String
    ): String =
        if (seconds < 120) secondsUnit(seconds.coerceAtLeast(1)) else minutesUnit((seconds + 59) / 60)

    /**
     * Sealed, so a when over Error must cover every case or add else.
     */
    sealed class Error {
        object InvalidEmail : Error()
        object Expired : Error()
        object Locked : Error()
        object BetaFull : Error()
        object DeviceLimit : Error()
        object KeyInUse : Error()
        object ClockOrKey : Error()
        object NotConfigured : Error()
        object Network : Error()
        data class RateLimited(val seconds: Int) : Error()
        data class WrongCode(val attemptsLeft: Int) : Error()
        data class Other(val code: String) : Error()
    }
}
