package com.valvovel.flowmind

import com.valvovel.stubs.cloud.CloudStub
import com.valvovel.stubs.keystore.SoftKeyStore
import java.security.KeyStore
import org.json.JSONObject

/** The phone against the cloud stand-in (stubs/cloud), for the tests that reach the cloud. */
object CloudPhone {
    /** A fresh install: the stand-in serving, the key store stand-in installed and empty. */
    @JvmStatic
    fun fresh() {
        CloudStub.start(443)
        SoftKeyStore.install()
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Deletes every alias, so no key from an earlier test carries over into this one.
        keys.aliases().toList().forEach(keys::deleteEntry)
    }

    /** Plays the other side (agent, computer page, mailbox) through the stand-in's /stub/ calls. */
    @JvmStatic
    fun stub(what: String, vararg pairs: Pair<String, Any>): JSONObject =
        CloudHttp.send("POST", "https://api.entry.example/stub/$what", JSONObject(mapOf(*pairs))).json()
}
