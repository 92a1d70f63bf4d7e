package com.valvovel.flowmind

import org.json.JSONObject

/** Account-path failure carrying an error code, the HTTP status and
 * optional details from the error response. */
class CloudError(
    val code: String,
    val status: Int = 0,
    val details: JSONObject? = null
) : Exception(code) {
    companion object {
        // Client-side error codes
        const val NETWORK = "client/network"
        const val MALFORMED = "client/malformed"
        const val NOT_CONFIGURED = "client/not_configured"
        const val NOT_LINKED = "client/not_linked"

        /**
         * The server's error.code is used, else "http/<status>". For example, a 503 with no usable
         * body gives "http/503".
         */
        fun from(reply: CloudHttp.Reply): CloudError {
            val error = runCatching { reply.json().optJSONObject("error") }.getOrNull()
            val code = error?.optString("code").orEmpty()
                .ifEmpty { "http/${reply.status}" }
            return CloudError(code, reply.status, error?.optJSONObject("details"))
        }
    }
}
