package com.valvovel.flowmind

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** One HTTP request to the cloud, with an optional JSON body and bearer token. */
object CloudHttp {
    private const val TIMEOUT_MS = 15_000

    class Reply(val status: Int, val body: String, val setCookie: String?) {
        val ok: Boolean get() = status in 200..299

        /** The body as JSON; an unparseable body fails as MALFORMED. */
        fun json(): JSONObject = runCatching { JSONObject(body) }
            .getOrElse { throw CloudError(CloudError.MALFORMED, status) }
    }

    /** Redirects are not followed; they come back as their own reply. */
    @JvmStatic
    @Throws(IOException::class)
    fun send(method: String, url: String, body: JSONObject? = null, bearer: String? = null): Reply {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.use { String(it.readBytes()) }.orEmpty()
            return Reply(status, text, connection.getHeaderField("Set-Cookie"))
        } finally {
            connection.disconnect()
        }
    }
}
