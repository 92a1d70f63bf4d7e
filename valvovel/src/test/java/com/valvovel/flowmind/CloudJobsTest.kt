package com.valvovel.flowmind

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import com.valvovel.flowmind.ui.ConfirmModel
import com.valvovel.flowmind.ui.ConnectModel.CodeState
import com.valvovel.flowmind.ui.FlowState
import com.valvovel.flowmind.ui.LoginModel
import com.valvovel.flowmind.ui.MainActivity
import com.valvovel.flowmind.ui.ScreenHost
import com.valvovel.flowmind.ui.UiAction
import com.valvovel.flowmind.CloudPhone.stub
import com.valvovel.flowmind.ui.loginError
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The cloud jobs through the app's own classes against the cloud stand-in (stubs/cloud). */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The service URL that registration is expected to store.
     */
    private val origin = "https://api.entry.example"

    @Before
    fun freshPhone() {
        // Both are reset so state from one test cannot leak into the next.
        CloudPhone.fresh()
        FlowState.clearAll()
    }

    /** A registered phone with one approved agent; gives the connection id. */
    private fun connectAgent(): String {
        CloudAccount(context).registerThisPhone()
        val api = ConnectApi(context)
        val code = api.newCode()
        stub("submit", "code" to code.digits, "name" to "Claude")
        // The approved request's id doubles as the connection id.
        return api.codeState(code.id).request!!.id.also(api::approve)
    }

    private fun until(what: () -> Boolean) {
        // Up to 200 tries at 25 ms, about five seconds. The main looper is idled each time so
        // posted work can run.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(25)
        }
        throw AssertionError("never happened")
    }

    @Test
    fun registerSavesTheBindingAndRenewsOnTheSecondCall() {
        // The first call registers and returns true. A second returns false but still renews the
        // token.
        assertTrue(CloudAccount(context).registerThisPhone())
        val first = ConnectionConfig.load(context)
        assertEquals(origin, first.serviceUrl)
        assertTrue(DeviceIdentity.load(context)!!.bound)
        assertFalse(CloudAccount(context).registerThisPhone())
        assertNotEquals(first.token, ConnectionConfig.load(context).token)
        assertTrue(ConnectApi(context).connections().isEmpty())
    }

    @Test
    fun emailSignInWithTheMailedCodeBindsThisPhone() {
        val account = CloudAccount(context)
        val challenge = account.sendCode("owner@example.com")
        val code = stub("mail", "email" to "owner@example.com").getString("code")
        val wrong = assertThrows(CloudError::class.java) {
            // Chooses a code sure to differ from the mailed one.
            account.verify(challenge, if (code == "000000") "111111" else "000000")
        }
        assertEquals(LoginModel.Error.WrongCode(4), loginError(wrong))
        // A wrong try does not spend the challenge. The right code still verifies afterwards.
        val session = account.verify(challenge, code)
        assertEquals(CloudAccount.Bound.NEW, account.bindThisPhone(session))
        // Binding again with the same session, even through a new CloudAccount, reports ALREADY.
        assertEquals(CloudAccount.Bound.ALREADY, CloudAccount(context).bindThisPhone(session))
        // The challenge is single use. Verifying it again after success reads as Expired.
        assertEquals(LoginModel.Error.Expired, loginError(assertThrows(CloudError::class.java) {
            account.verify(challenge, code)
        }))
    }

    @Test
    fun submittedCodeIsApprovedListedAndDisconnected() {
        CloudAccount(context).registerThisPhone()
        val api = ConnectApi(context)
        val code = api.newCode()
        assertEquals(CodeState.SHOWING, api.codeState(code.id).state)
        // The newline in the submitted name comes back as a space.
        stub("submit", "code" to code.digits, "name" to "Claude\nCode")
        val status = api.codeState(code.id)
        assertEquals(CodeState.SUBMITTED, status.state)
        assertEquals("Claude Code", status.request!!.name)
        assertEquals("cli", status.request!!.channel)
        api.approve(status.request!!.id)
        val connection = api.connections().single()
        assertEquals(status.request!!.id, connection.id)
        // A connection approved a moment ago is still waiting for its agent.
        assertTrue(connection.waitingAgent)
        api.disconnect(connection.id, notMe = true)
        assertTrue(api.connections().isEmpty())
    }

    @Test
    fun rejectedRequestIsClosedAndALeftCodeIsVoided() {
        CloudAccount(context).registerThisPhone()
        val api = ConnectApi(context)
        val code = api.newCode()
        stub("submit", "code" to code.digits, "name" to "Claude")
        val request = api.codeState(code.id).request!!.id
        api.reject(request)
        assertEquals(CodeState.REJECTED, api.codeState(code.id).state)
        // Once a request is rejected, approving it fails with connect/request_closed.
        assertEquals("connect/request_closed",
            assertThrows(CloudError::class.java) { api.approve(request) }.code)
        val left = api.newCode()
        api.voidCode(left.id, "left")
        assertEquals(CodeState.VOIDED, api.codeState(left.id).state)
    }

    @Test
    fun confirmationsAreDecidedWithCheckedSignatures() {
        val connection = connectAgent()
        val pay = stub("confirm", "connection" to connection, "risk_class" to "pay").getString("id")
        val send = stub("confirm", "connection" to connection).getString("id")
        val api = ConnectApi(context)
        val items = api.pendingConfirmations()
        // Pending confirmations come back in the order they were created.
        assertEquals(listOf(pay, send), items.map { it.id })
        val forged = assertThrows(CloudError::class.java) {
            // Any change to actionDigest must make decide fail with confirm/proof_invalid.
            api.decide(items[0].copy(actionDigest = "0".repeat(64)), true)
        }
        assertEquals("confirm/proof_invalid", forged.code)
        api.decide(items[0], true)
        api.decide(items[1], false)
        // The pair is the decision and the way the confirmation closed.
        assertEquals("approved" to "decided", api.confirmationEnd(pay))
        assertEquals("rejected", api.confirmationEnd(send).first)
        assertTrue(api.pendingConfirmations().isEmpty())
        val late = assertThrows(CloudError::class.java) { api.decide(items[0], false) }
        // Deciding an already decided item fails with an error that ConfirmModel treats as closed.
        assertTrue(ConfirmModel.closedError(late.code, late.status))
    }

    @Test
    fun watcherTellsOfNewOnesAndHowAnOpenOneEndedElsewhere() {
        val connection = connectAgent()
        val actions = mutableListOf<UiAction>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ConfirmWatcher.attach(object : ScreenHost {
            override val activity: Activity = activity
            override fun perform(action: UiAction) { actions += action }
        })
        val id = stub("confirm", "connection" to connection).getString("id")
        ConfirmWatcher.opened(id) // as the confirm screen does, which keeps the watcher polling
        ConfirmWatcher.refreshNow()
        until { FlowState.confirmation?.id == id }
        val manager = context.getSystemService(NotificationManager::class.java)
        // The notification opens MainActivity on the CONFIRM route.
        val opens = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        assertEquals("com.valvovel.flowmind.ui.MainActivity", opens.component!!.className)
        assertEquals("CONFIRM", opens.getStringExtra("route"))
        assertTrue(UiAction.Refresh in actions)

        stub("end", "id" to id, "close_reason" to "agent_disconnected")
        // Moves the main looper clock ahead so the watcher's scheduled polls can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        until { ConfirmWatcher.endedFor(id) != null }
        assertEquals(ConfirmModel.Ended.AGENT_GONE, ConfirmWatcher.endedFor(id))
        // An item ended elsewhere also loses its notification.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // Pairs with opened above.
        ConfirmWatcher.closed(id)
    }

    @Test
    fun agreeRegistersThroughTheActivityAndANewConfirmationsNotificationOpensIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Agreeing to the disclosure is what registers the phone. The finish view shows once that
        // is done.
        activity.findViewById<View>(R.id.disclosure_agree).performClick()
        until { activity.findViewById<View>(R.id.setup_finish)?.isShown == true }
        assertTrue(ConnectionConfig.load(context).isUsable)
        stub("confirm", "connection" to connectAgent())
        controller.pause().resume() // the owner comes back to the app
        val manager = context.getSystemService(NotificationManager::class.java)
        until { shadowOf(manager).allNotifications.isNotEmpty() }
        // Delivers the notification's intent to the running activity, as tapping it would.
        controller.newIntent(shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<View>(R.id.confirm_allow)?.isShown == true)
        controller.pause().stop().destroy()
    }

    @Test
    fun signOutUnbindsAndDropsOnlyTheCredentials() {
        CloudAccount(context).registerThisPhone()
        val token = ConnectionConfig.load(context).token
        CloudAccount(context).signOut()
        val config = ConnectionConfig.load(context)
        assertFalse(config.isUsable)
        // The service URL survives sign-out. Only the credentials are dropped.
        assertEquals(origin, config.serviceUrl)
        // The old token now gets 401, so sign-out also unbinds this phone on the cloud side.
        assertEquals(401, CloudHttp.send("GET", "$origin/api/v1/connect/device", bearer = token).status)
        assertEquals(CloudError.NOT_LINKED,
            assertThrows(CloudError::class.java) { ConnectApi(context).connections() }.code)
    }

    @Test
    fun staleTokenIsRenewedOnceAndAFailedRenewalSurfacesTheFirst401() {
        CloudAccount(context).registerThisPhone()
        // Replaces only the stored token and keeps the rest of the config.
        ConnectionConfig.write(context, ConnectionConfig.safeRaw(context).put("bridge_token", "stale"))
        // A single 401 leads to a renewal and a retry, which succeeds with a new token.
        assertTrue(ConnectApi(context).connections().isEmpty())
        assertNotEquals("stale", ConnectionConfig.load(context).token)

        // After unbinding, renewal fails too, so the first 401 is the error that surfaces.
        ConnectApi(context).unbindThisPhone()
        ConnectionConfig.write(context, ConnectionConfig.safeRaw(context).put("bridge_token", "stale"))
        val error = assertThrows(CloudError::class.java) { ConnectApi(context).connections() }
        assertEquals(401, error.status)
        assertEquals("auth/unauthenticated", error.code)
    }
}
