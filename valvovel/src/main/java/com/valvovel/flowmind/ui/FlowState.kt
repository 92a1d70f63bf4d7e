package com.valvovel.flowmind.ui

import com.valvovel.flowmind.CloudAccount

/** Per-process flow state, held in memory only. */
object FlowState {
    /** The code the phone is displaying. */
    var code: ConnectModel.IssuedCode? = null

    /** Elapsed-realtime time the code was issued. */
    var codeIssuedAtElapsed: Long = 0L

    /** The consent challenge and the email awaiting confirmation. */
    var challenge: CloudAccount.Challenge? = null
    /**
     * Cleared only by clearAll(), not by clearConnect().
     */
    var confirmation: ConfirmModel.Pending? = null

    /** The CLI request under review. */
    var request: ConnectModel.Request? = null

    /** The cached connections list and the time it was stored; 0 means it
     *  must be fetched again. */
    var connections: List<ConnectModel.Connection>? = null
    var connectionsAt: Long = 0L

    /** connected screen: the connection just created by confirm. */
    var connectedId: String? = null

    /**
     * Leaves the challenge, the confirmation and the cached connections in place.
     */
    fun clearConnect() {
        code = null
        codeIssuedAtElapsed = 0L
        request = null
        connectedId = null
    }

    /**
     * Also drops the connections cache, forcing a fresh fetch.
     */
    fun clearAll() {
        challenge = null
        confirmation = null
        clearConnect()
        connections = null
        connectionsAt = 0L
    }
}
