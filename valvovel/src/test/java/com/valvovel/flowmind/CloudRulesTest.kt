package com.valvovel.flowmind

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the cloud jobs rest on: region trust, binding outcomes, error mapping. */
class CloudRulesTest {
    private val entry = EntryConfig.parse("a.example.com,b.example.com", "svc.example.com", false)

    /**
     * A version-1 active record. An empty tunnel URL means the record gives none.
     */
    private fun active(service: String, tunnel: String = "", region: String = "intl") =
        """{"v":1,"region_id":"$region","status":"active","service_url":"$service","tunnel_url":"$tunnel"}"""

    /** A resolver whose origins answer in turn: a Reply, or an IOException when null. */
    private fun resolver(vararg replies: RegionResolver.Reply?): RegionResolver {
        val queue = ArrayDeque(replies.toList())
        // Each origin call takes the next reply in order, and a null reply becomes a network
        // failure. A resolver that asks more origins than there are replies fails on the empty
        // queue.
        return RegionResolver(entry) { queue.removeFirst() ?: throw IOException("down") }
    }

    @Test
    fun resolverMovesPastRefusedOriginsAndStopsAtTheFirstAnswer() {
        // The first origin redirects and is refused. The second answers with an upper-case host
        // and a trailing slash, which must come back lower-cased and without the slash.
        val moved = resolver(RegionResolver.Reply(302, ""), RegionResolver.Reply(200, active("https://EU.svc.example.com/")))
            .resolve("intl")
        assertEquals(RegionResolver.Kind.RESOLVED, moved.kind)
        assertEquals("https://eu.svc.example.com", moved.record.serviceUrl)
        assertTrue(moved.attempts[0].endsWith("应答是重定向，已拒绝"))

        // A down origin followed by a disabled record gives DISABLED, with no record.
        val closed = resolver(null, RegionResolver.Reply(200, """{"v":1,"region_id":"intl","status":"disabled"}"""))
            .resolve("intl")
        assertEquals(RegionResolver.Kind.DISABLED, closed.kind)
        assertNull(closed.record)

        // A host outside the configured domains counts as a failed attempt, not an answer. Both
        // origins are therefore tried and both are recorded.
        val foreign = resolver(RegionResolver.Reply(200, active("https://evil.com")), RegionResolver.Reply(500, ""))
            .resolve("intl")
        assertEquals(RegionResolver.Kind.UNREACHABLE, foreign.kind)
        assertEquals(2, foreign.attempts.size)

        // The only host is ".invalid", so the config is a placeholder. Resolving must not fetch at
        // all, and the AssertionError fails the test if it does.
        val placeholder = RegionResolver(EntryConfig.parse("entry.invalid", "", false)) { throw AssertionError() }
        assertEquals(RegionResolver.Kind.NOT_CONFIGURED, placeholder.resolve("cn").kind)
    }

    @Test
    fun regionRecordIsRefusedWholeOnAnyDoubt() {
        fun refused(body: String, region: String = "intl") = assertThrows(RegionRecord.Untrusted::class.java) {
            RegionRecord.parse(body, region).trusted(entry)
        }.message
        assertEquals("区域应答版本不认识", refused(active("https://svc.example.com").replace("\"v\":1", "\"v\":2")))
        assertEquals("区域应答与所问区域不符", refused(active("https://svc.example.com"), "cn"))
        assertEquals("服务地址不在内置域名范围内", refused(active("http://svc.example.com")))
        assertEquals("服务地址不能带路径或参数", refused(active("https://svc.example.com/api")))
        assertEquals("服务地址不能带账号或片段", refused(active("https://u@svc.example.com")))
        // The suffix is matched against the end of the host, so a host that only starts with the
        // trusted domain is refused.
        assertEquals("服务地址不在内置域名范围内", refused(active("https://svc.example.com.evil.com")))
        assertEquals("通道地址不能带参数", refused(active("https://svc.example.com", "wss://t.svc.example.com/x?y")))
        val kept = RegionRecord.parse(active("https://svc.example.com", "wss://T.svc.example.com:8443/tun"), "intl")
            .trusted(entry)
        // The tunnel host is lower-cased, and its port and path are kept.
        assertEquals("wss://t.svc.example.com:8443/tun", kept.tunnelUrl)
        // With no tunnel URL, the effective tunnel is the service host under wss.
        assertEquals("wss://svc.example.com", RegionRecord.parse(active("https://svc.example.com"), "intl")
            .trusted(entry).effectiveTunnelUrl())
    }

    @Test
    fun bindingFlowAcceptsOnly2xxWithTokenAndNamesEachRejection() {
        val code = BindingCode.parseQr("VALVOVEL-BIND:1:INTL:ABCDEFGH", false)
        fun region() = resolver(RegionResolver.Reply(200, active("https://svc.example.com")))
        fun bind(status: Int, body: String, target: BindingCode = code): String = try {
            // Every request in the flow gets this one status and body.
            val flow = BindingFlow(entry, region()) { _, _ -> RegionResolver.Reply(status, body) }
            flow.bind(target, "key", "test", "").deviceToken
        } catch (failure: BindingFlow.Failure) {
            failure.message!!
        }
        assertEquals("t", bind(201, """{"device_token":"t","device":{"id":"d"}}"""))
        // A 2xx with a token but no device id is still refused.
        assertEquals("服务端没有返回设备编号或设备令牌", bind(200, """{"device_token":"t"}"""))
        assertEquals("服务端的绑定应答无法识别", bind(200, "ok"))
        assertEquals("绑定码无效，请在页面重新生成", bind(400, """{"error":{"code":"device/binding_code_invalid"}}"""))
        assertEquals("尝试次数过多，请稍后再试", bind(429, ""))
        assertEquals("服务应答是重定向，已拒绝", bind(302, ""))
        assertEquals("绑定被拒绝（HTTP 500）", bind(500, "<html>"))
        // Parsing allows the DEV origin, but the entry config is not dev. The bind refuses it
        // before the 201 with an empty body can be judged.
        val dev = BindingCode.parseQr("VALVOVEL-BIND:1:INTL:ABCDEFGH:DEV:http://10.0.0.2:8080", true)
        assertEquals(BindingCode.Reason.DEV_ORIGIN_NOT_ALLOWED.message, bind(201, "", dev))
        val down = BindingFlow(entry, region()) { _, _ ->
            throw IOException("down")
        }
        // Only the prefix is fixed, so the message may carry more after it.
        assertTrue(assertThrows(BindingFlow.Failure::class.java) { down.bind(code, "k", "t", "") }
            .message!!.startsWith("连接所在区域的服务失败"))
    }

    @Test
    fun cloudErrorTakesTheServersCodeElseTheStatus() {
        val coded = CloudError.from(CloudHttp.Reply(400,
            """{"error":{"code":"auth/identity_invalid","details":{"attempts_left":2}}}""", null))
        assertEquals("auth/identity_invalid", coded.code)
        assertEquals(400, coded.status)
        assertEquals(2, coded.details!!.getInt("attempts_left"))
        // A body that is not JSON, or an "error" that is a string rather than an object, falls
        // back to "http/<status>".
        assertEquals("http/503", CloudError.from(CloudHttp.Reply(503, "<html>", null)).code)
        assertEquals("http/404", CloudError.from(CloudHttp.Reply(404, """{"error":"gone"}""", null)).code)
    }
}
