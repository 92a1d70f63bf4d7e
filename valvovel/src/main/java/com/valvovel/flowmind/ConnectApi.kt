/*
 * Wraps each Connect API endpoint in a method that sends a JSON body through the private call and
 * send pair, then maps the reply JSON into ConnectModel or ConfirmModel values. send reloads
 * ConnectionConfig for every request, builds the URL from serviceUrl, PREFIX and the path, and
 * turns IOException into a NETWORK CloudError. call retries once after a 401 when renewToken
 * succeeds, then throws CloudError for any reply that is not ok. The list methods skip bad
 * entries, while newCode throws MALFORMED. decide signs with the device key before it posts.
 */
package com.valvovel.flowmind

import android.content.Context
import com.valvovel.flowmind.ui.ConfirmModel
import com.valvovel.flowmind.ui.ConnectModel
import java.io.IOException
import org.json.JSONObject

/**
 * 手机连接控制面 Connect API 的客户端。
 *
 * 提供连接码的签发 / 查询 / 作废、申请审批、连接撤销以及确认队列的调用。
 */
class ConnectApi(private val context: Context) {

    /** 签发连接码，返回 code_id、码值与默认授权策略。 */
    fun newCode(): ConnectModel.IssuedCode {
        val json = call("POST", "/codes", JSONObject()).json()
        val policy = json.optJSONObject("policy")
        // code_id and code are required, and an absent or empty value raises MALFORMED.
        // ttl_seconds falls back to 300, and days falls back to 7 when either the policy object or
        // its days key is missing.
        val codeId = json.optString("code_id").ifEmpty { throw CloudError(CloudError.MALFORMED) }
        val code = json.optString("code").ifEmpty { throw CloudError(CloudError.MALFORMED) }
        return ConnectModel.IssuedCode(
            id = codeId,
            digits = code,
            ttlSeconds = json.optInt("ttl_seconds", 300),
            days = policy?.optInt("days", 7) ?: 7,
        )
    }

    /** 查码态；附带待审批请求。 */
    fun codeState(codeId: String): ConnectModel.CodeStatus {
        val json = call("GET", "/codes/$codeId", null).json()
        return ConnectModel.CodeStatus(
            state = ConnectModel.CodeState.parse(json.optString("state")),
            request = json.optJSONObject("request")?.let(::request),
        )
    }

    /** 作废连接码。 */
    fun voidCode(codeId: String, reason: String) {
        call("DELETE", "/codes/$codeId", JSONObject().put("reason", reason))
    }

    /** 批准申请。 */
    fun approve(requestId: String) {
        call("POST", "/requests/$requestId/approve", JSONObject())
    }

    /** 拒绝申请。 */
    fun reject(requestId: String) {
        call("POST", "/requests/$requestId/reject", JSONObject())
    }

    /** 列出授权设备（含待委派）。 */
    fun connections(): List<ConnectModel.Connection> {
        // A reply without a connections array gives an empty list, not an error.
        val array = call("GET", "/connections", null).json().optJSONArray("connections")
            ?: return emptyList()
        // Entries that are not objects, or that have an empty id, are dropped. waitingAgent is
        // true only for the exact state string "waiting_agent".
        return (0 until array.length()).mapNotNull { index ->
            val json = array.optJSONObject(index) ?: return@mapNotNull null
            val id = json.optString("id")
            if (id.isEmpty()) return@mapNotNull null
            ConnectModel.Connection(
                id = id,
                name = ConnectModel.cleanName(json.optString("name")),
                waitingAgent = json.optString("state") == "waiting_agent",
                approvedAt = ConnectModel.parseInstant(json.optString("approved_at")),
                expiresAt = ConnectModel.parseInstant(json.optString("expires_at")),
                lastUsedAt = ConnectModel.parseInstant(json.optString("last_used_at")),
            )
        }
    }

    /** 撤销连接；`notMe` 随请求一并上报。 */
    fun disconnect(connectionId: String, notMe: Boolean) {
        call("DELETE", "/connections/$connectionId", JSONObject().put("not_me", notMe))
    }

    // ---------- 确认队列 ----------

    /** 拉取待确认项；缺少 id 或摘要的项被跳过。 */
    fun pendingConfirmations(): List<ConfirmModel.Pending> {
        // JSON null 时 optString 会返回字面量 "null"，这里归为空串。
        fun field(obj: JSONObject, key: String): String = if (obj.isNull(key)) "" else obj.optString(key)

        val array = call("GET", "/confirmations", null).json().optJSONArray("confirmations")
            ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val json = array.optJSONObject(index) ?: return@mapNotNull null
            // A missing action object is replaced by an empty one, so every action field below
            // reads as "".
            val action = json.optJSONObject("action") ?: JSONObject()
            val id = json.optString("id")
            if (id.isEmpty()) return@mapNotNull null
            ConfirmModel.Pending(
                id = id,
                agent = ConnectModel.cleanName(field(json, "agent")),
                riskClass = json.optString("risk_class"),
                app = field(json, "app"),
                kind = field(action, "kind"),
                target = field(action, "target_text").ifEmpty { field(action, "target_description") },
                inputText = field(action, "input_text"),
                key = field(action, "key"),
                launchPackage = field(action, "launch_package"),
                intent = field(json, "intent"),
                actionDigest = json.optString("action_digest").ifEmpty { return@mapNotNull null },
                screenDigest = json.optString("screen_digest").ifEmpty { return@mapNotNull null },
                expiresAt = ConnectModel.parseInstant(json.optString("expires_at")),
            )
        }
    }

    /**
     * 对一个项用本机密钥签名并提交决定。
     * 签名报错也归到 `client/malformed`。
     */
    fun decide(item: ConfirmModel.Pending, approve: Boolean) {
        val decision = if (approve) "approve" else "reject"
        // expiresAt is in epoch seconds. For example, 1,700,000,000,500 ms becomes 1,700,000,000
        // s, and adding 120 gives 1,700,000,120.
        val expiresAt = System.currentTimeMillis() / 1000 + SIGNATURE_SECONDS
        val nonce = CloudAccount.randomHex(16)
        // If load returns null, the !! throws inside runCatching, so a missing identity also ends
        // up as MALFORMED, the same as a signing error.
        val proof = runCatching {
            DeviceIdentity.load(context)!!.signConfirmation(
                item.id, decision, item.actionDigest, item.screenDigest, expiresAt, nonce,
            )
        }.getOrElse { throw CloudError(CloudError.MALFORMED) }
        // The decision, expiresAt and nonce sent here are the same values that went into the
        // proof, so they travel together with it.
        call(
            "POST", "/confirmations/${item.id}/decision",
            JSONObject()
                .put("decision", decision)
                .put("expires_at", expiresAt)
                .put("nonce", nonce)
                .put("proof", proof),
        )
    }

    /**
     * 查某项最终结局；404/405 时两项均为 null。
     * 第二项是结局原因。
     */
    fun confirmationEnd(id: String): Pair<String?, String?> {
        // 只有 404/405 视为空白结局，其余错误继续抛出。
        val json = try {
            call("GET", "/confirmations/$id", null).json()
        } catch (e: CloudError) {
            // A 404 or 405 gives the pair (null, null). Every other CloudError, including NETWORK
            // and NOT_LINKED, propagates to the caller.
            if (e.status == 404 || e.status == 405) return null to null else throw e
        }
        // 可空字符串字段在 JSON 里是 null，optString 会把它解成字面量 "null"。
        fun field(key: String): String? = if (json.isNull(key)) null else json.optString(key).ifEmpty { null }
        // An empty string is also turned into null, so either half of the pair is either non-empty
        // or null.
        return field("state") to field("close_reason")
    }

    // ---------- 身份 ----------

    /** 在服务器上解除本机绑定。 */
    fun unbindThisPhone() {
        call("POST", "/device/unbind", JSONObject())
    }

    // ---------- 内部 ----------

    private fun request(json: JSONObject): ConnectModel.Request? {
        // A request without an id becomes null, which leaves CodeStatus.request empty.
        val id = json.optString("id").ifEmpty { return null }
        val source = json.optJSONObject("source")
        return ConnectModel.Request(
            id = id,
            name = ConnectModel.cleanName(json.optString("name")),
            channel = source?.optString("channel").orEmpty(),
            address = source?.optString("address").orEmpty(),
            createdAt = ConnectModel.parseInstant(json.optString("created_at")),
        )
    }

    private fun call(method: String, path: String, body: JSONObject?): CloudHttp.Reply {
        var reply = send(method, path, body)
        // There is at most one renewal and one retry. If renewToken throws, or the retry also
        // returns 401, the 401 reply reaches CloudError.from below.
        if (reply.status == 401) {
            // 401 时刷新一次令牌，成功则重试一次。
            if (runCatching { CloudAccount(context).renewToken() }.isSuccess) {
                reply = send(method, path, body)
            }
        }
        if (!reply.ok) {
            throw CloudError.from(reply)
        }
        return reply
    }

    private fun send(method: String, path: String, body: JSONObject?): CloudHttp.Reply {
        // The config is read again on every send, so the retry after a renewal reads it afresh. A
        // load failure and an unusable config both raise NOT_LINKED before any request is made.
        val config = runCatching { ConnectionConfig.load(context) }.getOrNull()
        if (config == null || !config.isUsable) {
            throw CloudError(CloudError.NOT_LINKED)
        }
        return try {
            CloudHttp.send(method, config.serviceUrl + PREFIX + path, body, config.token)
        } catch (e: IOException) {
            throw CloudError(CloudError.NETWORK)
        }
    }

    companion object {
        /**
         * PREFIX sits between serviceUrl and the path, so "/codes" becomes serviceUrl +
         * "/api/v1/connect/codes".
         */
        const val PREFIX = "/api/v1/connect"

        // 签名有效期（秒）。
        private const val SIGNATURE_SECONDS = 120L
    }
}
