package com.valvovel.flowmind.ui

import java.time.Instant

/**
 * The Connect flow's pure decisions — everything here turns inputs into viewstate
 * with no Android types.
 */
object ConnectModel {

    const val MAX_CONNECTIONS = 5
    const val MAX_NAME = 40

    /** Which state of an issued code the flow shows. */
    enum class CodeState { SHOWING, SUBMITTED, APPROVED, REJECTED, EXPIRED, VOIDED, VOIDED_DUP, UNKNOWN;
        companion object {
            fun parse(value: String): CodeState =
                entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }

    data class IssuedCode(val id: String, val digits: String, val ttlSeconds: Int, val days: Int)

    data class CodeStatus(val state: CodeState, val request: Request?)

    data class Request(
        val id: String,
        val name: String,
        val channel: String,
        val address: String,
        val createdAt: Long?,
    )

    /** A row on the Connections screen. */
    data class Connection(
        val id: String,
        val name: String,
        val waitingAgent: Boolean,
        val approvedAt: Long?,
        val expiresAt: Long?,
        val lastUsedAt: Long?,
    )

    /** Reasons Start-new can be blocked. */
    enum class Blocker { A11Y, LIMIT, NETWORK, NOT_LINKED }

    /** Can Start-new open Show-code at all, before any network call? */
    fun canStartNew(linked: Boolean, requiredSetupDone: Boolean): Boolean =
        linked && requiredSetupDone

    /** The local blockers that apply — not linked first, then a11y. */
    fun localBlockers(engineAvailable: Boolean, linked: Boolean): List<Blocker> = buildList {
        if (!linked) add(Blocker.NOT_LINKED)
        if (!engineAvailable) add(Blocker.A11Y)
    }

    /** Map a server error code to a blocker. */
    fun serverBlocker(code: String): Blocker = when (code) {
        "connect/limit" -> Blocker.LIMIT
        "auth/unauthenticated", "auth/session_revoked", "device/revoked", "client/not_linked" ->
            Blocker.NOT_LINKED
        else -> Blocker.NETWORK
    }

    /**
     * The countdown, from the issue time and an elapsed-time clock.
     * Negative elapsed clamps to the full window; never goes above it.
     */
    fun secondsLeft(issuedAtElapsedMs: Long, ttlSeconds: Int, nowElapsedMs: Long): Int {
        val elapsed = ((nowElapsedMs - issuedAtElapsedMs) / 1000L).toInt()
        return (ttlSeconds - elapsed).coerceIn(0, ttlSeconds)
    }

    fun timerText(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

    /** `XXX XXX` display grouping. */
    fun groups(digits: String): Pair<String, String> = digits.take(3) to digits.drop(3)

    /**
     * Sanitize a name for display: no control or format characters,
     * single-line, bounded.
     */
    fun cleanName(raw: String): String {
        val kept = raw.map { ch ->
            when {
                ch.isWhitespace() -> ' '  // includes \n \r \t
                ch.isISOControl() -> null
                Character.getType(ch) == Character.FORMAT.toInt() -> null
                else -> ch
            }
        }.filterNotNull().joinToString("")
        val collapsed = kept.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ")
        return collapsed.take(MAX_NAME).ifEmpty { "Agent" }
    }

    fun initial(name: String): String = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: ""

    /**
     * Parse an ISO-8601 instant leniently. Missing or unparseable returns null.
     */
    fun parseInstant(value: String?): Long? {
        if (value.isNullOrBlank() || value == "null") return null
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    /** Approximate-relative string parts, from elapsed minutes. */
    fun ago(thenMs: Long, nowMs: Long): Pair<Ago, Int> {
        val mins = ((nowMs - thenMs) / 60000L).coerceAtLeast(0)
        return when {
            mins < 1 -> Ago.NOW to 0
            mins < 60 -> Ago.MINUTES to mins.toInt()
            mins < 24 * 60 -> Ago.HOURS to (mins / 60).toInt()
            else -> Ago.DAYS to (mins / (24 * 60)).toInt()
        }
    }

    enum class Ago { NOW, MINUTES, HOURS, DAYS }
}
