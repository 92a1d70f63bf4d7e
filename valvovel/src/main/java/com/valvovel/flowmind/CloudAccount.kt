/*
 * Runs the phone's account sign-in and device enrollment against the console service. sendCode
 * opens an email challenge, and verify exchanges the emailed code for a session token read from
 * the Set-Cookie header. bindThisPhone, registerThisPhone and renewToken send the device's P-256
 * public key, get back a device token and store it through ConnectionConfig. Every request goes
 * through call, which resolves relative paths against the region cached by region() and turns I/O
 * failures and non-ok replies into CloudError. signOut unbinds through ConnectApi and then removes
 * the stored tokens.
 */
package com.valvovel.flowmind

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.security.SecureRandom
import org.json.JSONObject

class CloudAccount(private val context: Context) {
    private val entry = EntryConfig.fromBuild()
    /**
     * Set by the first successful region() call and reused after that. Failed resolutions are not
     * cached, so a later call tries again.
     */
    private var cachedRegion: RegionRecord? = null

    enum class Bound { ALREADY, NEW }

    data class Challenge(val id: String, val email: String, val sentAtMs: Long)
    class Session(val token: String, val accountId: String, val email: String)

    fun sendCode(email: String): Challenge {
        val response = call(
            "POST",
            "$PREFIX/auth/challenges",
            JSONObject()
                .put("region", "intl")
                .put("kind", "email")
                .put("subject", email)
        )
        val id = response.json().optString("id")
        /**
         * optString returns an empty string when "id" is missing, so a reply without an id is
         * reported as MALFORMED.
         */
        if (id.isEmpty()) throw CloudError(CloudError.MALFORMED)
        return Challenge(id, email, System.currentTimeMillis())
    }

    fun verify(challenge: Challenge, code: String): Session {
        val response = call(
            "POST",
            "$PREFIX/auth/challenges/${challenge.id}/verify",
            JSONObject().put("code", code)
        )
        // The session comes from the cookie, not the body. If the header is missing or does not
        // start with fm_session=, the token is empty and the call throws.
        val token = sessionToken(response.setCookie)
        val account = response.json().optJSONObject("account")?.optString("id").orEmpty()
        if (token.isEmpty() || account.isEmpty()) throw CloudError(CloudError.MALFORMED)
        return Session(token, account, challenge.email)
    }

    fun bindThisPhone(session: Session): Bound {
        val region = region()
        // No new binding is made when the stored binding uses this region and that device already
        // reports the same account id. A network failure during this check still throws NETWORK.
        if (alreadyBound(region, session)) return Bound.ALREADY
        val identity = runCatching { DeviceIdentity.loadOrCreate(context) }
            .getOrElse { throw CloudError(CloudError.MALFORMED) }

        // Request a one-time binding code with the account session
        val enroll = call(
            "POST",
            "${region.serviceUrl}$PREFIX/bindings",
            JSONObject().put("device_label", Build.MODEL.take(64)),
            session.token,
            absolute = true
        ).json().optString("code")
        if (enroll.isEmpty()) throw CloudError(CloudError.MALFORMED)

        // This request carries no bearer. Only the one-time code from the previous step ties it to
        // the account session.
        val confirm = call(
            "POST",
            "${region.serviceUrl}$PREFIX/bindings/confirm",
            JSONObject()
                .put("code", enroll)
                .put("public_key", identity.publicKeyBase64())
                .put("public_key_alg", "ecdsa-p256")
                .put("companion_version", "valvovel-android/0.2.1-alpha.15")
                .put("device_model", Build.MODEL.take(64))
                .put("os_version", Build.VERSION.RELEASE.take(32)),
            absolute = true
        ).json()
        val token = confirm.optString("device_token")
        val deviceId = confirm.optJSONObject("device")?.optString("id").orEmpty()
        if (token.isEmpty() || deviceId.isEmpty()) throw CloudError(CloudError.MALFORMED)
        // Storage failures while saving the binding or marking the identity are reported as
        // MALFORMED, the same code used for a bad reply.
        try {
            ConnectionConfig.saveBinding(context, region, deviceId, token)
            identity.markBound(context, Build.MODEL)
        } catch (_: Exception) {
            throw CloudError(CloudError.MALFORMED)
        }
        return Bound.NEW
    }

    fun registerThisPhone(): Boolean = register(region(), false)

    /** Re-registers with `renew_only` set, preferring the saved region. */
    fun renewToken() {
        // Falls back to a freshly resolved region when there is no saved config or its region
        // cannot be read.
        val region = runCatching { ConnectionConfig.load(context).region() }
            .getOrNull() ?: region()
        register(region, true)
    }

    private fun register(region: RegionRecord, renewOnly: Boolean): Boolean {
        val identity = runCatching { DeviceIdentity.loadOrCreate(context) }
            .getOrElse { throw CloudError(CloudError.MALFORMED) }
        // The timestamp is in seconds. The nonce is 16 random bytes, giving 32 hex characters, and
        // both go into the signed proof.
        val ts = System.currentTimeMillis() / 1000
        val nonce = randomHex(16)
        val proof = runCatching { identity.signRegistration(ts, nonce) }
            .getOrElse { throw CloudError(CloudError.MALFORMED) }
        val payload = JSONObject()
            .put("public_key", identity.publicKeyBase64())
            .put("public_key_alg", "ecdsa-p256")
            .put("proof", proof)
            .put("timestamp", ts)
            .put("nonce", nonce)
            .put("renew_only", renewOnly)
            .put("companion_version", "valvovel-android/0.2.1-alpha.15")
            .put("device_model", Build.MODEL.take(64))
            .put("os_version", Build.VERSION.RELEASE.take(32))
        // Optional device reference; omitted when unavailable.
        deviceRef()?.let { payload.put("device_ref", it) }
        val response = call("POST", "${region.serviceUrl}$PREFIX/devices/register", payload, absolute = true)
        val json = response.json()
        val token = json.optString("device_token")
        val deviceId = json.optJSONObject("device")?.optString("id").orEmpty()
        if (token.isEmpty() || deviceId.isEmpty()) throw CloudError(CloudError.MALFORMED)
        // A 201 counts as a first registration. Any other ok status updates an existing device.
        // The identity is marked bound when the registration is new or the identity is not yet
        // marked.
        val first = response.status == 201
        try {
            ConnectionConfig.saveBinding(context, region, deviceId, token)
            if (first || !identity.bound) identity.markBound(context, Build.MODEL)
        } catch (_: Exception) {
            throw CloudError(CloudError.MALFORMED)
        }
        return first
    }

    /** The Android ID when it is 4..64 letters or digits; otherwise null. */
    private fun deviceRef(): String? {
        val value = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull() ?: return null
        // For example, a 3-character value or one containing a dash returns null, while a
        // 16-character hex id passes.
        if (value.length !in 4..64 || !value.all { it.isLetterOrDigit() }) return null
        return value
    }

    fun signOut() {
        try {
            ConnectApi(context).unbindThisPhone()
        } catch (error: CloudError) {
            // A 401 or NOT_LINKED is tolerated so the local tokens are still cleared when the
            // server no longer knows this phone. Any other error stops sign-out before any local
            // change.
            if (error.status != 401 && error.code != CloudError.NOT_LINKED) throw error
        }
        // Only bridge_token and account_session are removed, and every other stored key is written
        // back unchanged.
        val root = ConnectionConfig.safeRaw(context)
        root.remove("bridge_token")
        root.remove("account_session")
        runCatching { ConnectionConfig.write(context, root) }
            .getOrElse { throw CloudError(CloudError.MALFORMED) }
    }

    private fun alreadyBound(region: RegionRecord, session: Session): Boolean {
        val current = runCatching { ConnectionConfig.load(context) }.getOrNull() ?: return false
        if (!current.isUsable || current.serviceUrl != region.serviceUrl) return false
        return try {
            val me = CloudHttp.send(
                "GET",
                "${current.serviceUrl}/api/v1/connect/device",
                bearer = current.token
            )
            // A non-ok reply yields false, which leads to a fresh binding, rather than an error.
            me.ok && me.json().optString("account_id") == session.accountId
        } catch (_: IOException) {
            throw CloudError(CloudError.NETWORK)
        }
    }

    private fun region(): RegionRecord {
        cachedRegion?.let { return it }
        // NOT_CONFIGURED falls back to devRegion only in dev builds. DISABLED and every other
        // outcome throw.
        val result = RegionResolver(entry, HttpJson()).resolve("intl")
        val region = when (result.kind) {
            RegionResolver.Kind.RESOLVED -> result.record
            RegionResolver.Kind.NOT_CONFIGURED -> devRegion()
                ?: throw CloudError(CloudError.NOT_CONFIGURED)
            RegionResolver.Kind.DISABLED -> throw CloudError("common/unavailable")
            else -> throw CloudError(CloudError.NETWORK)
        }
        return region.also { cachedRegion = it }!!
    }

    private fun devRegion(): RegionRecord? {
        if (!entry.dev) return null
        val origin = runCatching { ConnectionConfig.load(context).serviceUrl }
            .getOrNull().orEmpty()
        if (origin.isEmpty()) return null
        return runCatching {
            // Builds a region from the saved serviceUrl. If trusted(entry) throws, the result is
            // null and region() reports NOT_CONFIGURED.
            RegionRecord("intl", "active", origin, "").trusted(entry)
        }.getOrNull()
    }

    private fun call(
        method: String,
        pathOrUrl: String,
        body: JSONObject?,
        bearer: String? = null,
        absolute: Boolean = false
    ): CloudHttp.Reply {
        // With absolute false, the path is appended to the region URL. For example, sendCode posts
        // to serviceUrl + "/api/console/v1/auth/challenges".
        val url = if (absolute) pathOrUrl else region().serviceUrl + pathOrUrl
        val response = try {
            CloudHttp.send(method, url, body, bearer)
        } catch (_: IOException) {
            throw CloudError(CloudError.NETWORK)
        }
        // CloudError.from takes error.code from the body, or falls back to "http/<status>". For
        // example, a 503 with no JSON error becomes "http/503".
        if (!response.ok) throw CloudError.from(response)
        return response
    }

    companion object {
        const val PREFIX = "/api/console/v1"
        private const val COOKIE = "fm_session="
        private val random = SecureRandom()

        fun sessionToken(setCookie: String?): String {
            val header = setCookie ?: return ""
            if (!header.startsWith(COOKIE)) return ""
            // For example, "fm_session=abc; Path=/" gives "abc". The header must begin with this
            // cookie name, or the result is empty.
            return header.substring(COOKIE.length).substringBefore(';').trim()
        }

        /**
         * Each byte is masked to 0..255 and printed as two lowercase hex digits, so the string is
         * twice as long as bytes.
         */
        fun randomHex(bytes: Int): String = ByteArray(bytes)
            .also { random.nextBytes(it) }
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
