package com.valvovel.flowmind.ui

/**
 * ConfirmModel — the pure decision logic of the confirm UI.
 *
 * It has no Android dependency, so it can be tested as plain Kotlin.
 *
 * A displayed string is never trusted to decide a category: [category] and [kind] map wire
 * values into closed sets, and anything unrecognised falls back to UNCLEAR / OTHER.
 */
object ConfirmModel {

    /** The risk category a Pending is badged as — see [category]. */
    enum class Category {
        /** `send` — a message/post goes out. */
        SEND,
        /** `delete` — destructive. */
        DELETE,
        /** `pay` — money moves. */
        PAYMENT,
        /** `settings` — a system setting changes. */
        SETTINGS,
        /** `call` — something is called/dialled. */
        CALL,
        /** `authorize` — a consent/permission grant. */
        CONSENT,
        /** `install` — software is installed. */
        INSTALL,
        /** Anything unrecognised — the conservative fallback. */
        UNCLEAR,
    }

    /** The closed set of wire verbs the kind badge is allowed to name. */
    enum class Kind { TAP, TEXT, KEY, LAUNCH, SWIPE, OTHER }

    /** How a Step ended — see [ended]. */
    enum class Ended { AGENT_GONE, HANDLED, EXPIRED }

    /**
     * One confirmable Step as the phone receives it.
     */
    data class Pending(
        val id: String,
        val agent: String,
        /** The wire risk class (`send`/`delete`/`pay`/...). */
        val riskClass: String,
        val app: String,
        /** The wire action verb — mapped into a closed set by [kind]. */
        val kind: String,
        val target: String,
        val inputText: String,
        val key: String,
        val launchPackage: String,
        val intent: String,
        val actionDigest: String,
        val screenDigest: String,
        /** Epoch-ms after which the item is no longer open, or null. */
        val expiresAt: Long?,
    )

    /** Maps the wire risk class to a category; anything unrecognised is UNCLEAR. */
    fun category(riskClass: String): Category = when (riskClass) {
        "send" -> Category.SEND
        "delete" -> Category.DELETE
        "pay" -> Category.PAYMENT
        "settings" -> Category.SETTINGS
        "call" -> Category.CALL
        "authorize" -> Category.CONSENT
        "install" -> Category.INSTALL
        else -> Category.UNCLEAR
    }

    /** Maps the wire verb to a kind; anything unrecognised is OTHER. */
    fun kind(value: String): Kind = when (value) {
        "tap" -> Kind.TAP
        "text" -> Kind.TEXT
        "key" -> Kind.KEY
        "launch" -> Kind.LAUNCH
        "swipe" -> Kind.SWIPE
        else -> Kind.OTHER
    }

    /**
     * The structured task fields, in display order. Blank optional fields are left out.
     */
    fun fields(item: Pending): List<Pair<Field, String>> = buildList {
        add(Field.APP to item.app)
        // The raw wire verb is shown here, not the mapped [kind]. APP and ACTION are always added,
        // even when blank.
        add(Field.ACTION to item.kind)
        if (item.target.isNotBlank()) add(Field.BUTTON to item.target)
        if (item.inputText.isNotBlank()) add(Field.TEXT to item.inputText)
        if (item.key.isNotBlank()) add(Field.KEY to item.key)
        if (item.launchPackage.isNotBlank()) add(Field.LAUNCH to item.launchPackage)
    }

    enum class Field { APP, ACTION, BUTTON, TEXT, KEY, LAUNCH }

    /** Open unless it has an expiry that has been reached. */
    fun open(item: Pending, nowMs: Long): Boolean {
        val exp = item.expiresAt
        // Reaching the expiry exactly counts as closed: with expiresAt 1000, nowMs 999 is open and
        // nowMs 1000 is not.
        return exp == null || nowMs < exp
    }

    /**
     * Whether an error means the Pending is closed or gone: the `confirm/expired` and
     * `confirm/closed` codes, or a 404/410 status.
     */
    fun closedError(code: String, status: Int): Boolean =
        code == "confirm/expired" || code == "confirm/closed" || status == 404 || status == 410

    /** How a Step ended, judged from its final state and [closeReason]. */
    fun ended(state: String?, closeReason: String?): Ended = when {
        // The disconnect reason is checked before the state, so a Step that was "approved" but
        // closed by "agent_disconnected" still counts as AGENT_GONE.
        closeReason == "agent_disconnected" -> Ended.AGENT_GONE
        state in HANDLED_STATES -> Ended.HANDLED
        else -> Ended.EXPIRED
    }

    /**
     * Any other state, including null, falls through to EXPIRED.
     */
    private val HANDLED_STATES = setOf("approved", "rejected", "consumed", "invalidated")

    /**
     * Whether the item the sheet is open on is no longer listed.
     */
    fun vanished(openId: String?, items: List<Pending>): Boolean =
        openId != null && items.none { it.id == openId }

    /**
     * The item a fresh read should open, if any.
     *
     * The preferred item is taken wherever it is; otherwise, only when nothing is showing or the
     * showing sheet is closed, the first item other than the showing one.
     */
    fun toOpen(items: List<Pending>, preferred: String?, showingId: String?, showingClosed: Boolean): Pending? {
        // Null showingId also covers "nothing showing", so any listed id counts as "other".
        val nothingOpen = showingId == null || showingClosed
        // The preferred id is searched first and wins even when it is the showing item. Otherwise,
        // with a sheet still open, nothing new is chosen. For items [a, b] with a showing and
        // closed and no preference, the result is b; with a still open, it is null.
        val wanted = items.find { it.id == preferred } ?: if (nothingOpen) items.find { it.id != showingId } else null
        return when {
            wanted == null -> null
            // A preferred item that is already showing and open yields null. The same item is
            // returned again only once its sheet is closed.
            wanted.id == showingId && !showingClosed -> null // never re-open what is already showing
            else -> wanted
        }
    }

    /**
     * The items whose ids are not in [seen].
     */
    fun fresh(items: List<Pending>, seen: Set<String>): List<Pending> = items.filter { it.id !in seen }

    /**
     * The open ids that have left the list and are not yet in [known].
     */
    fun toCheck(open: Collection<String>, items: List<Pending>, known: Set<String>): List<String> =
        open.distinct().filter { vanished(it, items) && it !in known }
}
