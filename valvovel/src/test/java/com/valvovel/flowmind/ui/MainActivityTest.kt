package com.valvovel.flowmind.ui

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.valvovel.flowmind.A11yService
import com.valvovel.flowmind.BridgeState
import com.valvovel.flowmind.R
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = UiPrefs(app)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * This is a getter, so after launch() it always reads the controller's current activity rather
     * than one captured earlier.
     */
    private val activity get() = controller.get()

    @Before
    fun clean() {
        // Process-wide state outlives a test in the sandbox.
        FlowState.clearAll()
        // Unbinding a fresh instance runs the service's disconnect path, so no test starts with a
        // binding that connectA11y left behind.
        Robolectric.buildService(A11yService::class.java).create().get().onUnbind(null)
    }

    private fun launch(route: Route? = null) {
        val intent = Intent(app, MainActivity::class.java)
        route?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it.name) }
        // setup() drives the activity through create, start, resume and visible, so views can be
        // found and tapped right away.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A registered phone whose service cannot be reached. */
    private fun linked(disclosure: Boolean = true, setupSeen: Boolean = true) {
        // Nothing answers on loopback port 9 here, so every service call fails; the sign-out test
        // expects the resulting "client/network" error.
        File(app.filesDir, "connection.json").writeText(
            JSONObject().put("service_url", "http://127.0.0.1:9").put("bridge_token", "t").toString())
        if (disclosure) prefs.disclosureVersion = UiPrefs.DISCLOSURE_VERSION
        prefs.setupSeen = setupSeen
    }

    private fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row holding [text], as a touch on it would. */
    private fun tap(text: String) {
        var view: View? = find(activity.window.decorView, text) ?: error("no $text")
        // Climbs from the matched text to its nearest clickable ancestor. If none exists, the cast
        // fails once it passes the decor view, whose parent is not a View.
        while (!view!!.isClickable) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(view: View, text: String): View? = when {
        // Hidden views and their subtrees are skipped, so text on a screen lying beneath the
        // current one never matches.
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Polls for up to 10 s, idling the main looper every 20 ms so results posted from background
     * work get delivered. It throws "timed out" when the time runs out.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Each call consumes one started activity and returns null when none is pending, so every
     * assertion sees only the start caused by the tap just before it.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    private fun secure() = (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
    private fun overlaysHidden() = (activity.window.attributes.privateFlags and
        WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS) != 0

    /**
     * The service must be both listed in the secure setting and connected. onServiceConnected is
     * protected, hence the reflective call.
     */
    private fun connectA11y() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.valvovel.flowmind/com.valvovel.flowmind.A11yService")
        val service = Robolectric.buildService(A11yService::class.java).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    // ---- Start route, disclosure ----

    @Test
    fun freshInstallOpensTheDisclosureAndDeclineLeaves() {
        launch()
        assertTrue(shown(R.id.disclosure_agree))
        tap(R.id.disclosure_decline)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreeingWhileLinkedStoresTheDisclosureAndOpensFirstRunSetup() {
        linked(disclosure = false, setupSeen = false)
        launch()
        tap(R.id.disclosure_agree)
        assertEquals(UiPrefs.DISCLOSURE_VERSION, prefs.disclosureVersion)
        assertTrue(shown(R.id.setup_finish))
        assertFalse(shown(R.id.setup_toolbar))
    }

    // ---- Setup checklist and its steps ----

    @Test
    fun setupStepsReadTheRealStateAndFinishingGoesHome() {
        linked(setupSeen = false)
        launch()
        // Rows are matched by their exact visible label, so any change to these strings must be
        // made here too.
        tap("开启无障碍服务“VALVOVEL 控制”")
        tap(R.id.step_primary)
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", nextStarted().action)
        assertTrue(prefs.a11yAttempted)
        // Listed as enabled but not bound: the guide asks to switch it off and on.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.valvovel.flowmind/.A11yService")
        tap(R.id.step_check)
        assertEquals(app.getString(R.string.setup_a11y_reconnect), text(R.id.banner_text))
        connectA11y()
        tap(R.id.step_check)
        assertEquals(app.getString(R.string.setup_a11y_done), text(R.id.banner_text))
        tap(R.id.toolbar_nav)
        tap("不限制后台耗电")
        tap(R.id.step_primary)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().action)
        tap(R.id.toolbar_nav)
        assertFalse(activity.findViewById<View>(R.id.setup_finish).isEnabled)
        tap("使用方式")
        tap(R.id.mode_main)
        tap(R.id.setup_finish)
        assertTrue(prefs.setupSeen)
        assertTrue(shown(R.id.home_status_title))
    }

    @Test
    fun aRestrictedInstallIsLedThroughAppInfoOnceTried() {
        linked(setupSeen = false)
        prefs.a11yAttempted = true
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:access_restricted_settings", Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        launch(Route.STEP_A11Y)
        assertEquals(app.getString(R.string.setup_a11y_body), text(R.id.step_body))
        tap(R.id.step_secondary)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
    }

    @Test
    fun notificationsAreRequestedUntilDeniedTwiceThenOpenSettings() {
        linked(setupSeen = false)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch()
        tap("允许通知")
        // Each -1 result is a denial. After two, the step stops asking and the next tap opens
        // notification settings instead.
        repeat(2) {
            tap(R.id.step_primary)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        }
        assertEquals(2, prefs.notificationDenials)
        tap(R.id.step_primary)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().action)
    }

    @Test
    fun vendorAutostartOpensTheVendorPageAndIsConfirmedByHand() {
        // The brand is set before launch so the checklist includes the vendor autostart row named
        // after it.
        ShadowBuild.setBrand("Redmi")
        linked(setupSeen = false)
        launch()
        tap("开启 Redmi 自启动")
        tap(R.id.step_primary)
        assertEquals("com.miui.securitycenter", nextStarted().component!!.packageName)
        tap(R.id.step_secondary)
        assertTrue(prefs.oemConfirmed)
        assertFalse(shown(R.id.step_secondary))
    }

    // ---- Mode choice, settings ----

    @Test
    fun choosingAModeStoresItAndReturns() {
        linked()
        launch(Route.SETTINGS)
        tap(R.id.settings_mode_row)
        tap(R.id.mode_dedicated)
        assertEquals(SetupChecklist.UsageMode.DEDICATED, prefs.usageMode)
        assertEquals(app.getString(R.string.settings_mode_dedicated), text(R.id.settings_mode_value))
    }

    @Test
    fun settingsRowsOpenTheirScreensAndAFailedSignOutIsShown() {
        linked()
        prefs.accountEmail = "owner@example.com"
        launch()
        tap(R.id.home_settings)
        assertTrue(find(activity.window.decorView, "owner@example.com") != null)
        tap(R.id.settings_setup_row)
        // Opened from elsewhere, setup has its top bar.
        assertTrue(shown(R.id.setup_toolbar))
        tap(R.id.toolbar_nav)
        tap(R.id.settings_advanced_row)
        assertTrue(shown(R.id.advanced_switch))
        tap(R.id.toolbar_nav)
        tap(R.id.settings_sign_out_row)
        until { ShadowToast.shownToastCount() > 0 }
        assertEquals(app.getString(R.string.toast_action_failed, "client/network"), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(R.id.settings_sign_out_row))
    }

    // ---- Home ----

    @Test
    fun homeStopsAllAndResumes() {
        linked()
        launch()
        assertEquals(app.getString(R.string.home_stop_all), text(R.id.home_status_action))
        tap(R.id.home_status_action)
        assertTrue(BridgeState.isStopped(app))
        assertEquals(app.getString(R.string.home_status_stopped), text(R.id.home_status_title))
        tap(R.id.home_status_action)
        assertFalse(BridgeState.isStopped(app))
    }

    // ---- Advanced mode ----

    @Test
    fun advancedToggleAndGuideTakeEachStep() {
        val network = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, wifi)
        // Developer options start off, so the guide opens at device info. Enabling them and
        // rechecking moves it on to developer settings.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        launch(Route.ADVANCED)
        tap(R.id.advanced_switch)
        assertTrue(BridgeState.isAdvancedMode(app))
        tap(R.id.advanced_setup)
        tap(R.id.step_primary)
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, nextStarted().action)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        tap(R.id.step_check)
        tap(R.id.step_primary)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, nextStarted().action)
        // Once WRITE_SECURE_SETTINGS is granted, the app turns on wireless debugging itself, and
        // the next tap starts pairing in BridgeService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        tap(R.id.step_check)
        tap(R.id.step_primary)
        assertEquals(1, Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled"))
        tap(R.id.step_primary)
        val service = shadowOf(app).nextStartedService
        assertEquals("com.valvovel.flowmind.START_PAIRING", service.action)
        assertEquals("com.valvovel.flowmind.BridgeService", service.component!!.className)
    }

    // ---- Scam, intent routes, back stack, secure screens ----

    @Test
    fun scamOpensFromItsIntentAndBackResetsToHome() {
        launch(Route.SCAM)
        assertTrue(shown(R.id.scam_back))
        activity.onBackPressed()
        assertTrue(shown(R.id.home_status_title))
        // Home is the only screen left, so back leaves.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backPopsToTheScreenBelowAndItIsShownAgain() {
        launch()
        tap(R.id.disclosure_sign_in)
        assertTrue(shown(R.id.login_send))
        activity.onBackPressed()
        assertTrue(shown(R.id.disclosure_agree))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aFlowRouteWithoutItsFlowOpensHomeAndASecureScreenStaysOutOfScreenshotsUntilLeft() {
        linked()
        // A normal permission, granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        // FlowState holds no confirmation yet, so this route has to fall back to home without the
        // secure flags.
        launch(Route.CONFIRM)
        assertTrue(shown(R.id.home_status_title))
        assertFalse(secure())
        FlowState.confirmation = ConfirmModel.Pending("c1", "agent", "send", "com.example", "tap", "Send",
            "", "", "", "", "a", "s", System.currentTimeMillis() + 60_000)
        // The route travels as the enum's name string and reaches the running activity through
        // onNewIntent rather than a new launch.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "CONFIRM"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(R.id.confirm_reject))
        assertTrue(secure() && overlaysHidden())
        activity.onBackPressed()
        assertTrue(shown(R.id.home_status_title))
        // Leaving, the confirmation was hidden(): other apps' overlays may show again.
        assertFalse(secure() || overlaysHidden())
    }

    @Test
    fun codeSaysWhyItCannotShowACodeAndOffersAnotherAfterAFailedIssue() {
        linked()
        launch(Route.CONNECT)
        tap(R.id.connect_show_code)
        assertTrue(secure())
        assertEquals(app.getString(R.string.code_blocked_a11y), text(R.id.code_notice))
        connectA11y()
        // Pausing and resuming makes the code screen read the accessibility state again after
        // connectA11y.
        controller.pause().resume()
        // The new code request goes to the unreachable service, so the notice only changes after
        // that call fails in the background.
        until { shown(R.id.code_new) }
        assertEquals(app.getString(R.string.common_network_error), text(R.id.code_notice))
    }
}
