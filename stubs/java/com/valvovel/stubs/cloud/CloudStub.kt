package com.valvovel.stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the VALVOVEL cloud, which can't be had here: one HTTPS server for the entry host
 * api.entry.example on 127.0.0.1:443 (certificate in stubs/cloud/server.p12), serving the entry
 * service, the console (email sign-in, binding codes, device registration) and the connect API
 * the app calls, with its state in memory and the device's ECDSA P-256 signatures checked.
 * The email sign-in service is stood in plainly: each code it would mail is printed. Under /stub/
 * it takes the other sides a run must play: an agent submitting a connect code, asking for or
 * ending a confirmation, the computer's "bind phone" page, the mailbox, and expiring things now.
 */
object CloudStub {
    const val HOST = "api.entry.example"
    private const val ORIGIN = "https://$HOST"
    private const val CONSOLE = "/api/console/v1"
    private const val CONNECT = "/api/v1/connect"
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val PASSWORD = "changeit".toCharArray()
    private val random = SecureRandom()
    private const val UP = "valvovel.cloud.stub"

    private class Fail(val status: Int, val code: String, val details: JSONObject? = null) : Exception(code)
    private class Reply(val status: Int, val json: JSONObject, val cookie: String? = null)
    private class Call(val method: String, val path: String, val body: JSONObject, val bearer: String?, val address: String)

    private class Challenge(val id: String, val email: String, val code: String, var expiresAt: Long) {
        var attemptsLeft = 5
        var used = false
    }
    private class Binding(val code: String, val accountId: String, var expiresAt: Long) { var used = false }
    private class Device(val id: String, val publicKey: String, var token: String, var accountId: String?)
    private class Code(val id: String, val digits: String, val deviceId: String, var expiresAt: Long) {
        var state = "showing"
        var request: Request? = null
    }
    private class Request(val id: String, val name: String, val address: String, val createdAt: Instant, val code: Code)
    private class Connection(val id: String, val deviceId: String, val name: String, val approvedAt: Instant) {
        var lastUsedAt: Instant? = null
    }
    private class Confirmation(val id: String, val deviceId: String, val agent: String, val json: JSONObject, var expiresAt: Long) {
        var state = "pending"
        var closeReason: String? = null
    }

    private val accounts = mutableMapOf<String, String>() // email -> account id
    private val challenges = mutableMapOf<String, Challenge>()
    private val sessions = mutableMapOf<String, String>() // session token -> account id
    private val bindings = mutableMapOf<String, Binding>()
    private val devices = mutableMapOf<String, Device>()
    private val codes = mutableMapOf<String, Code>()
    private val requests = mutableMapOf<String, Request>()
    private val connections = mutableMapOf<String, Connection>()
    private val confirmations = mutableMapOf<String, Confirmation>()
    private val nonces = mutableSetOf<String>()

    @JvmStatic
    fun main(args: Array<String>) {
        start(443)
        println("[cloud] serving $ORIGIN on 127.0.0.1:443")
    }

    /**
     * Starts the server once per JVM (a system property tells other class loaders, such as other
     * Robolectric sandboxes, that it is up), with the key store in stubs/cloud (the working
     * directory is the repository). While another process holds the port it waits, up to two minutes.
     */
    @Synchronized
    fun start(port: Int) {
        if (System.getProperty(UP) != null) return
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/cloud/server.p12").inputStream().use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, PASSWORD)
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        var waited = 0
        var bound: HttpsServer? = null
        while (bound == null) {
            try {
                bound = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            } catch (busy: BindException) {
                if (++waited > 120) throw busy
                Thread.sleep(1000)
            }
        }
        val https = bound
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newCachedThreadPool()
        https.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        https.start()
        System.setProperty(UP, "$port")
    }

    private fun serve(exchange: HttpExchange) {
        val raw = String(exchange.requestBody.readBytes())
        val reply = try {
            val body = when {
                raw.isBlank() -> JSONObject()
                raw.trimStart().startsWith("{") -> JSONObject(raw)
                else -> form(raw)
            }
            val bearer = exchange.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ") }?.substring(7)
            val call = Call(exchange.requestMethod, exchange.requestURI.path, body, bearer,
                exchange.remoteAddress.address.hostAddress)
            synchronized(this) { route(call) }
        } catch (fail: Fail) {
            Reply(fail.status, JSONObject().put("error",
                JSONObject().put("code", fail.code).put("details", fail.details ?: JSONObject())))
        } catch (bad: org.json.JSONException) {
            Reply(400, JSONObject().put("error", JSONObject().put("code", "common/validation_failed")))
        } catch (broken: Exception) {
            broken.printStackTrace()
            Reply(500, JSONObject().put("error", JSONObject().put("code", "common/internal")))
        }
        reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        val bytes = reply.json.toString().toByteArray()
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun form(raw: String): JSONObject = JSONObject().also { json ->
        raw.split('&').filter { it.isNotEmpty() }.forEach {
            val pair = it.split('=', limit = 2)
            json.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8"))
        }
    }

    private fun route(call: Call): Reply {
        val parts = call.path.trimEnd('/').split('/').drop(1)
        return when {
            call.path.startsWith("/stub/") -> stub(parts.getOrElse(1) { "" }, call)
            call.method == "GET" && call.path.startsWith("/api/v1/regions/") -> region(parts.getOrElse(3) { "" })
            call.path.startsWith("$CONSOLE/") -> console(call.method, parts.drop(3), call)
            call.path.startsWith("$CONNECT/") -> connect(call.method, parts.drop(3), call, device(call.bearer))
            else -> throw Fail(404, "common/not_found", JSONObject().put("path", "${call.method} ${call.path}"))
        }
    }

    private fun region(id: String): Reply {
        if (id != "cn" && id != "intl") throw Fail(404, "region/unknown")
        return Reply(200, JSONObject().put("v", 1).put("region_id", id).put("status", "active")
            .put("service_url", ORIGIN))
    }

    // ---------- console ----------

    private fun console(method: String, path: List<String>, call: Call): Reply {
        val body = call.body
        return when {
            method == "POST" && path == listOf("auth", "challenges") -> {
                val email = body.optString("subject").trim().lowercase()
                if (body.optString("kind") != "email" || !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                    throw Fail(400, "auth/identity_invalid")
                }
                val challenge = Challenge(id("ch"), email, digits(6), later(600))
                challenges[challenge.id] = challenge
                println("[cloud] mail to $email: sign-in code ${challenge.code} (challenge ${challenge.id})")
                Reply(201, JSONObject().put("id", challenge.id))
            }
            method == "POST" && path.size == 4 && path[0] == "auth" && path[3] == "verify" -> {
                val challenge = challenges[path[2]] ?: throw Fail(400, "auth/challenge_required")
                when {
                    challenge.used -> throw Fail(400, "auth/challenge_consumed")
                    now() >= challenge.expiresAt -> throw Fail(400, "auth/challenge_expired")
                    challenge.attemptsLeft == 0 -> throw Fail(429, "auth/challenge_attempts_exhausted")
                    body.optString("code") != challenge.code -> {
                        challenge.attemptsLeft--
                        if (challenge.attemptsLeft == 0) throw Fail(429, "auth/challenge_attempts_exhausted")
                        throw Fail(400, "auth/identity_invalid", JSONObject().put("attempts_left", challenge.attemptsLeft))
                    }
                }
                challenge.used = true
                val account = signIn(challenge.email)
                val session = id("s")
                sessions[session] = account
                Reply(200, JSONObject().put("account", JSONObject().put("id", account).put("email", challenge.email)),
                    "fm_session=$session; Path=/; Secure; HttpOnly")
            }
            method == "POST" && path == listOf("bindings") -> {
                val account = sessions[call.bearer] ?: throw Fail(401, "auth/unauthenticated")
                Reply(201, bindingCode(account, "intl", 600))
            }
            method == "POST" && path == listOf("bindings", "confirm") -> {
                val binding = bindings[body.optString("code")] ?: throw Fail(400, "device/binding_code_invalid")
                if (binding.used) throw Fail(409, "device/binding_conflict")
                if (now() >= binding.expiresAt) throw Fail(410, "device/binding_code_expired")
                val publicKey = publicKey(body)
                val device = devices.values.find { it.publicKey == publicKey }
                if (device?.accountId != null && device.accountId != binding.accountId) {
                    throw Fail(409, "device/binding_conflict")
                }
                binding.used = true
                val bound = device ?: Device(id("dev"), publicKey, "", null).also { devices[it.id] = it }
                bound.accountId = binding.accountId
                bound.token = id("dt")
                println("[cloud] device ${bound.id} bound to account ${binding.accountId} with code ${binding.code}")
                Reply(201, deviceJson(bound))
            }
            method == "POST" && path == listOf("devices", "register") -> register(body)
            else -> throw Fail(404, "common/not_found")
        }
    }

    private fun register(body: JSONObject): Reply {
        val publicKey = publicKey(body)
        val ts = body.optLong("timestamp")
        val nonce = body.optString("nonce")
        if (Math.abs(now() / 1000 - ts) > 300) throw Fail(401, "auth/unauthenticated", JSONObject().put("reason", "clock"))
        val message = "valvovel-device-register-v1\n$publicKey\n$ts\n$nonce"
        if (!nonce.matches(Regex("[0-9a-f]{32}")) || nonce in nonces || !signed(publicKey, message, body.optString("proof"))) {
            throw Fail(401, "auth/unauthenticated", JSONObject().put("reason", "proof"))
        }
        nonces.add(nonce)
        val device = devices.values.find { it.publicKey == publicKey }
        if (device == null && body.optBoolean("renew_only")) throw Fail(401, "device/revoked")
        val registered = device ?: Device(id("dev"), publicKey, "", null).also { devices[it.id] = it }
        registered.token = id("dt")
        println("[cloud] device ${registered.id} ${if (device == null) "registered" else "renewed its token"}")
        return Reply(if (device == null) 201 else 200, deviceJson(registered))
    }

    private fun deviceJson(device: Device) = JSONObject().put("device_token", device.token)
        .put("device", JSONObject().put("id", device.id).put("account_id", device.accountId))

    /** The standard-base64 X.509 key of the body, refused unless it is an EC P-256 key. */
    private fun publicKey(body: JSONObject): String {
        val text = body.optString("public_key")
        val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val ok = body.optString("public_key_alg") == "ecdsa-p256" && runCatching {
            (key(text) as ECPublicKey).params.order == p256.order
        }.getOrDefault(false)
        if (!ok) throw Fail(400, "common/validation_failed", JSONObject().put("field", "public_key"))
        return text
    }

    private fun key(text: String) =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text)))

    /** Whether the base64url proof is the key's SHA256withECDSA signature of the message. */
    private fun signed(publicKey: String, message: String, proof: String): Boolean = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key(publicKey))
            update(message.toByteArray())
            verify(Base64.getUrlDecoder().decode(proof))
        }
    }.getOrDefault(false)

    private fun signIn(email: String): String = accounts.getOrPut(email) { id("acct") }

    /** A one-time binding code as the computer's page shows it: the code, its text form and QR text. */
    private fun bindingCode(account: String, region: String, ttlSeconds: Long): JSONObject {
        val code = (1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        bindings[code] = Binding(code, account, later(ttlSeconds))
        val marker = if (region == "cn") "CN" else "WW"
        val text = "$marker-${code.take(4)}-${code.drop(4)}-${checkChar(marker + code)}"
        val qr = "VALVOVEL-BIND:1:${region.uppercase()}:$code"
        println("[cloud] binding code for account $account: $text   QR: $qr")
        return JSONObject().put("code", code).put("text", text).put("qr", qr).put("region", region)
            .put("expires_at", Instant.ofEpochMilli(later(ttlSeconds)).toString())
    }

    /** The GF(32) check glyph of the text code: glyph i weighted by 2^(i+1), modulo x^5 + x^2 + 1. */
    private fun checkChar(glyphs: String): Char {
        fun times(x: Int, y: Int): Int {
            var a = x
            var b = y
            var product = 0
            while (b != 0) {
                if (b and 1 != 0) product = product xor a
                a = a shl 1
                if (a and 0x20 != 0) a = a xor 0x25
                b = b shr 1
            }
            return product
        }
        var weight = 1
        var sum = 0
        for (glyph in glyphs) {
            weight = times(weight, 2)
            sum = sum xor times(ALPHABET.indexOf(glyph), weight)
        }
        return ALPHABET[sum]
    }

    // ---------- connect ----------

    private fun device(bearer: String?): Device =
        devices.values.find { bearer != null && it.token == bearer } ?: throw Fail(401, "auth/unauthenticated")

    private fun connect(method: String, path: List<String>, call: Call, device: Device): Reply {
        val target = path.getOrNull(1)
        when {
            method == "GET" && path == listOf("device") ->
                return Reply(200, JSONObject().put("id", device.id).put("account_id", device.accountId))
            method == "POST" && path == listOf("device", "unbind") -> {
                devices.remove(device.id)
                connections.values.removeIf { it.deviceId == device.id }
                println("[cloud] device ${device.id} unbound")
            }
            method == "POST" && path == listOf("codes") -> {
                if (connections.values.count { it.deviceId == device.id } >= 5) throw Fail(409, "connect/limit")
                var digits = digits(6)
                while (codes.values.any { it.digits == digits && it.state == "showing" }) digits = digits(6)
                val code = Code(id("code"), digits, device.id, later(300))
                codes[code.id] = code
                println("[cloud] connect code $digits issued (${code.id})")
                return Reply(201, JSONObject().put("code_id", code.id).put("code", digits)
                    .put("ttl_seconds", 300).put("policy", JSONObject().put("days", 7)))
            }
            path.firstOrNull() == "codes" && target != null -> {
                val code = codes[target]?.takeIf { it.deviceId == device.id } ?: throw Fail(404, "connect/code_not_found")
                expire(code)
                if (method == "DELETE") {
                    if (code.state == "showing" || code.state == "submitted") code.state = "voided"
                } else {
                    val json = JSONObject().put("state", code.state)
                    code.request?.let { json.put("request", requestJson(it)) }
                    return Reply(200, json)
                }
            }
            method == "POST" && path.size == 3 && path[0] == "requests" -> {
                val request = requests[target]?.takeIf { it.code.deviceId == device.id }
                    ?: throw Fail(404, "connect/request_not_found")
                expire(request.code)
                if (request.code.state != "submitted") throw Fail(409, "connect/request_closed")
                if (path[2] == "approve") {
                    request.code.state = "approved"
                    connections[request.id] = Connection(request.id, device.id, request.name, Instant.now())
                } else {
                    request.code.state = "rejected"
                }
                println("[cloud] request ${request.id} from ${request.name}: ${request.code.state}")
            }
            method == "GET" && path == listOf("connections") ->
                return Reply(200, JSONObject().put("connections", JSONArray(
                    connections.values.filter { it.deviceId == device.id }.map(::connectionJson))))
            method == "DELETE" && path.firstOrNull() == "connections" -> {
                val connection = connections[target]?.takeIf { it.deviceId == device.id }
                    ?: throw Fail(404, "connect/connection_not_found")
                connections.remove(connection.id)
                confirmations.values.filter { it.json.optString("connection") == connection.id && it.state == "pending" }
                    .forEach { it.state = "invalidated"; it.closeReason = "agent_disconnected" }
                println("[cloud] connection ${connection.id} revoked" + if (call.body.optBoolean("not_me")) " (not me)" else "")
            }
            method == "GET" && path == listOf("confirmations") -> {
                val pending = confirmations.values.filter { it.deviceId == device.id }.onEach(::expire)
                    .filter { it.state == "pending" }
                return Reply(200, JSONObject().put("confirmations", JSONArray(pending.map(::confirmationJson))))
            }
            path.firstOrNull() == "confirmations" && target != null -> {
                val item = confirmations[target]?.takeIf { it.deviceId == device.id }
                    ?: throw Fail(404, "confirm/not_found")
                expire(item)
                if (method == "GET") {
                    return Reply(200, JSONObject().put("id", item.id).put("state", item.state)
                        .put("close_reason", item.closeReason ?: JSONObject.NULL))
                }
                decide(item, device, call.body)
                return Reply(200, JSONObject().put("id", item.id).put("state", item.state))
            }
            else -> throw Fail(404, "common/not_found")
        }
        return Reply(200, JSONObject())
    }

    private fun decide(item: Confirmation, device: Device, body: JSONObject) {
        val ended = JSONObject().put("state", item.state).put("close_reason", item.closeReason ?: JSONObject.NULL)
        if (item.state == "expired") throw Fail(410, "confirm/expired", ended)
        if (item.state != "pending") throw Fail(409, "confirm/closed", ended)
        val decision = body.optString("decision")
        if (decision != "approve" && decision != "reject") throw Fail(400, "common/validation_failed")
        val expiresAt = body.optLong("expires_at")
        val nonce = body.optString("nonce")
        val message = "valvovel-device-confirm-v1\n${item.id}\n$decision\n${item.json.getString("action_digest")}\n" +
            "${item.json.getString("screen_digest")}\n$expiresAt\n$nonce"
        if (expiresAt < now() / 1000 || expiresAt > now() / 1000 + 600 || nonce in nonces ||
            !signed(device.publicKey, message, body.optString("proof"))) {
            throw Fail(403, "confirm/proof_invalid")
        }
        nonces.add(nonce)
        item.state = if (decision == "approve") "approved" else "rejected"
        item.closeReason = "decided"
        println("[cloud] confirmation ${item.id}: ${item.state} on the phone")
    }

    private fun expire(code: Code) {
        if ((code.state == "showing" || code.state == "submitted") && now() >= code.expiresAt) code.state = "expired"
    }

    private fun expire(item: Confirmation) {
        if (item.state == "pending" && now() >= item.expiresAt) {
            item.state = "expired"
            item.closeReason = "timeout"
        }
    }

    private fun requestJson(request: Request) = JSONObject().put("id", request.id).put("name", request.name)
        .put("source", JSONObject().put("channel", "cli").put("address", request.address))
        .put("created_at", request.createdAt.toString())

    private fun connectionJson(connection: Connection) = JSONObject().put("id", connection.id)
        .put("name", connection.name)
        .put("state", if (connection.lastUsedAt == null) "waiting_agent" else "active")
        .put("approved_at", connection.approvedAt.toString())
        .put("expires_at", connection.approvedAt.plusSeconds(7 * 86400L).toString())
        .put("last_used_at", connection.lastUsedAt?.toString() ?: JSONObject.NULL)

    private fun confirmationJson(item: Confirmation) = JSONObject(item.json.toString()).put("id", item.id)
        .put("agent", item.agent).put("expires_at", Instant.ofEpochMilli(item.expiresAt).toString())

    // ---------- the other sides ----------

    private fun stub(what: String, call: Call): Reply {
        val body = call.body
        return when (what) {
            "submit" -> {
                val code = codes.values.onEach(::expire)
                    .find { it.digits == body.optString("code") && it.state == "showing" }
                    ?: throw Fail(404, "connect/code_invalid")
                val request = Request(id("r"), body.optString("name", "Agent"), call.address, Instant.now(), code)
                requests[request.id] = request
                code.request = request
                code.state = "submitted"
                println("[cloud] agent \"${request.name}\" submitted code ${code.digits}: request ${request.id}")
                Reply(201, JSONObject().put("request_id", request.id))
            }
            "confirm" -> {
                val connection = connections[body.optString("connection")] ?: throw Fail(404, "connect/connection_not_found")
                connection.lastUsedAt = Instant.now()
                val action = JSONObject().put("kind", body.optString("kind", "tap"))
                    .put("target_text", body.optString("target", "发送")).put("input_text", body.optString("text"))
                    .put("key", body.optString("key")).put("launch_package", body.optString("launch_package"))
                val json = JSONObject().put("connection", connection.id)
                    .put("risk_class", body.optString("risk_class", "send")).put("app", body.optString("app", "com.android.mms"))
                    .put("action", action).put("intent", body.optString("intent"))
                    .put("action_digest", sha256(action.toString()))
                    .put("screen_digest", sha256(id("screen")))
                val item = Confirmation(id("cf"), connection.deviceId, connection.name, json,
                    later(body.optLong("ttl_seconds", 300)))
                confirmations[item.id] = item
                println("[cloud] agent \"${connection.name}\" asks to confirm ${item.id}")
                Reply(201, JSONObject().put("id", item.id))
            }
            "end" -> {
                val item = confirmations[body.optString("id")]?.takeIf { it.state == "pending" }
                    ?: throw Fail(404, "confirm/not_found")
                item.state = body.optString("state", "invalidated")
                item.closeReason = body.optString("close_reason").ifEmpty { null }
                println("[cloud] confirmation ${item.id} ended elsewhere: ${item.state} ${item.closeReason ?: ""}")
                Reply(200, JSONObject().put("id", item.id).put("state", item.state))
            }
            "bind" -> {
                val region = body.optString("region", "intl")
                if (region != "cn" && region != "intl") throw Fail(400, "region/unknown")
                val email = body.optString("email").trim().lowercase().ifEmpty { throw Fail(400, "auth/identity_invalid") }
                Reply(201, bindingCode(signIn(email), region, body.optLong("ttl_seconds", 600)))
            }
            // The mailbox holds each address's latest sign-in code.
            "mail" -> Reply(200, JSONObject().put("code", body.optString("email").trim().lowercase()
                .let { email -> challenges.values.lastOrNull { it.email == email }?.code } ?: throw Fail(404, "mail/none")))
            "expire" -> {
                val id = body.optString("id")
                val past = now() - 1
                challenges[id]?.expiresAt = past
                bindings[id]?.expiresAt = past
                confirmations[id]?.expiresAt = past
                codes.values.filter { it.id == id || it.digits == id }.forEach { it.expiresAt = past }
                println("[cloud] expired $id")
                Reply(200, JSONObject().put("id", id))
            }
            else -> throw Fail(404, "common/not_found")
        }
    }

    private fun now() = System.currentTimeMillis()
    private fun later(seconds: Long) = now() + seconds * 1000
    private fun id(prefix: String) = prefix + "-" + (1..8).joinToString("") { "%02x".format(random.nextInt(256)) }
    private fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
