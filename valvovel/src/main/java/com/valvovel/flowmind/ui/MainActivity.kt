package com.valvovel.flowmind.ui

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import com.valvovel.flowmind.A11yService
import com.valvovel.flowmind.BridgeService
import com.valvovel.flowmind.BridgeState
import com.valvovel.flowmind.CloudAccount
import com.valvovel.flowmind.CloudError
import com.valvovel.flowmind.ConfirmWatcher
import com.valvovel.flowmind.ConnectionConfig
import com.valvovel.flowmind.DeveloperPanelActivity
import com.valvovel.flowmind.PairOutcome
import com.valvovel.flowmind.R

/**
 * The launcher activity: hosts one [Screen] per [Route] on a back stack, performs every
 * [UiAction] and builds the [UiFacts] the screens render from.
 */
class MainActivity : Activity(), ScreenHost {
    /**
     * The screens receive this activity through the host, for inflation and resources.
     */
    override val activity: Activity get() = this

    private lateinit var prefs: UiPrefs
    /**
     * The back stack, with the current screen last. Every screen below the top has already had
     * hidden() called, and only the top screen's view is on display.
     */
    private val stack = ArrayList<Pair<Route, Screen>>()
    /**
     * Screens are only rendered while this is true. onResume renders the top screen to catch up on
     * anything skipped while paused.
     */
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = UiPrefs(this)
        SystemInsets.apply(this)
        ConfirmWatcher.attach(this)
        // The start route goes on the stack first and the intent's route is pushed over it, so
        // Back from the intent's route lands on the start route.
        perform(UiAction.Reset(startRoute()))
        intentRoute(intent)?.let(::open)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of intent see it rather than the launch
        // intent.
        setIntent(intent)
        intentRoute(intent)?.let(::open)
    }

    /** Opens [route] over the current screen, unless that screen already shows it (for a
     *  confirmation: the same request, still open). */
    private fun open(route: Route) {
        // A route matches the top screen when it is the same route. For a confirmation it must
        // also still be open and showing the request now in FlowState. A closed screen or a
        // different request pushes a fresh screen instead.
        val top = stack.lastOrNull()
        val same = top?.first == route &&
            (top.second as? ConfirmScreen)?.let { !it.isClosed() && it.confirmationId == FlowState.confirmation?.id } ?: true
        if (same) render() else perform(UiAction.Go(route))
    }

    override fun onResume() {
        super.onResume()
        // Set before render(), which does nothing while this is false.
        resumed = true
        render()
        ConfirmWatcher.refreshNow()
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        // Every screen leaves the stack here, so each ConfirmScreen gets to release what it holds
        // before the activity goes.
        clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = perform(UiAction.Back)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only a denial counts. A cancelled request can arrive with empty results, and then
        // firstOrNull() is null and nothing is counted.
        if (requestCode == REQUEST_NOTIFICATIONS && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            prefs.notificationDenials += 1
        }
        render()
    }

    override fun perform(action: UiAction) {
        when (action) {
            is UiAction.Go -> {
                // Go keeps the current screen on the stack, hidden, so Back can show it again.
                stack.lastOrNull()?.second?.hidden()
                push(action.route)
            }
            is UiAction.Replace -> {
                // Replace drops the current screen for good before the new one is pushed.
                pop()
                push(action.route)
            }
            is UiAction.Reset -> {
                clear()
                push(action.route)
            }
            UiAction.Back -> when {
                // A screen that handles Back consumes it. Otherwise the top is popped, and Back on
                // the last screen finishes the activity.
                stack.lastOrNull()?.second?.onBack() == true -> Unit
                stack.size > 1 -> {
                    pop()
                    show()
                }
                else -> finish()
            }
            UiAction.Leave -> finish()
            UiAction.FinishSetup -> {
                prefs.setupSeen = true
                // The start route is worked out again after the pref changes, so the reset lands
                // on the next step.
                perform(UiAction.Reset(startRoute()))
            }
            UiAction.AcceptDisclosure, UiAction.Registered -> {
                prefs.disclosureVersion = UiPrefs.DISCLOSURE_VERSION
                perform(UiAction.Reset(startRoute()))
            }
            is UiAction.SignedInAs -> {
                prefs.accountEmail = action.email
                perform(UiAction.Reset(startRoute()))
            }
            UiAction.SignOut -> Background.run(this, { CloudAccount(this).signOut() }) { result ->
                result.onSuccess {
                    FlowState.clearAll()
                    prefs.accountEmail = null
                    perform(UiAction.Reset(startRoute()))
                }
                result.onFailure { toast(getString(R.string.toast_action_failed, (it as? CloudError)?.code ?: it.javaClass.simpleName)) }
            }
            is UiAction.OpenConfirmation -> {
                // The confirmation screen is built from the route alone, so the item reaches it
                // through FlowState. It must be stored before the push.
                FlowState.confirmation = action.item
                perform(UiAction.Go(Route.CONFIRM))
            }
            // Does nothing when the device's brand and manufacturer are both unknown.
            UiAction.OpenOem -> oem()?.let { SystemPages.open(this, *SystemPages.oem(this, it.family)) }
            UiAction.ConfirmOem -> {
                prefs.oemConfirmed = true
                render()
            }
            UiAction.OpenA11ySettings -> {
                // Recorded before leaving for Settings, so the guide knows an attempt was made
                // when the user returns.
                prefs.a11yGuideStartedAt = System.currentTimeMillis()
                prefs.a11yAttempted = true
                SystemPages.open(this, *SystemPages.accessibility(ComponentName(this, A11yService::class.java)))
            }
            is UiAction.ChooseMode -> {
                prefs.usageMode = action.mode
                perform(UiAction.Back)
            }
            UiAction.OpenAppInfo -> SystemPages.open(this, SystemPages.appDetails(this))
            UiAction.Battery -> SystemPages.open(this, *SystemPages.battery(this))
            UiAction.Notifications -> when (SetupActions.notification(Build.VERSION.SDK_INT, prefs.notificationDenials)) {
                SetupActions.NotificationAction.REQUEST ->
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
                SetupActions.NotificationAction.OPEN_SETTINGS -> SystemPages.open(this, *SystemPages.appNotifications(this))
            }
            UiAction.DeveloperPanel -> startActivity(Intent(this, DeveloperPanelActivity::class.java))
            UiAction.StopAll, UiAction.ResumeAll -> {
                // One branch serves both actions. The stopped flag is true only for StopAll.
                BridgeState.setStopped(this, action == UiAction.StopAll)
                render()
            }
            is UiAction.Adb -> adb(action.action)
            is UiAction.SetAdvanced -> {
                BridgeState.setAdvancedMode(this, action.enabled)
                render()
            }
            UiAction.Refresh -> render()
        }
    }

    private fun adb(action: AdvancedMode.Action) {
        when (action) {
            AdvancedMode.Action.OPEN_WIFI -> SystemPages.open(this, *SystemPages.wifi())
            AdvancedMode.Action.OPEN_DEVICE_INFO -> SystemPages.open(this, *SystemPages.deviceInfo())
            AdvancedMode.Action.OPEN_DEVELOPER -> SystemPages.open(this, *SystemPages.developer())
            AdvancedMode.Action.TURN_ON_WIRELESS -> {
                if (canWriteSecureSettings()) {
                    // The write is only tried with WRITE_SECURE_SETTINGS and any failure is
                    // ignored. The render below reads the setting back either way.
                    runCatching { Settings.Global.putInt(contentResolver, ADB_WIFI, 1) }
                }
                render()
            }
            AdvancedMode.Action.START_PAIRING ->
                startForegroundService(Intent(this, BridgeService::class.java).setAction(START_PAIRING))
            AdvancedMode.Action.DONE -> perform(UiAction.Back)
        }
    }

    /** Makes [route] current; the screen below it, if any, was already hidden. */
    private fun push(route: Route) {
        // Every push builds a new screen, so a route visited twice has two independent instances.
        stack.add(route to build(route))
        show()
    }

    /** Removes the current screen, hiding it first. */
    private fun pop() {
        // Does nothing on an empty stack.
        val top = stack.removeLastOrNull() ?: return
        top.second.hidden()
        discard(top.second)
    }

    /** Empties the stack: the current screen is hidden, and every screen gives up what it holds. */
    private fun clear() {
        // Only the top screen is visible, so only it gets hidden(). The rest are just discarded.
        pop()
        stack.forEach { discard(it.second) }
        stack.clear()
    }

    /** A screen leaving the stack for good gives up what it holds beyond [Screen.hidden]. */
    private fun discard(screen: Screen) {
        if (screen is ConfirmScreen) screen.release()
    }

    private fun show() {
        val screen = stack.lastOrNull()?.second ?: return
        // FLAG_SECURE is set or cleared on every show, so one screen's setting never carries over
        // to the next.
        setContentView(screen.view)
        if (screen.secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A screen may navigate from render, so this stays the last step.
        if (resumed) screen.render(facts())
    }

    private fun render() {
        if (resumed) stack.lastOrNull()?.second?.render(facts())
    }

    private fun build(route: Route): Screen = when (route) {
        Route.SETUP -> SetupScreen(this, fromElsewhere = prefs.setupSeen)
        Route.STEP_A11Y, Route.STEP_NOTIFICATIONS, Route.STEP_BATTERY, Route.STEP_OEM -> StepScreen(this, route)
        Route.MODE -> ModeScreen(this)
        Route.HOME -> HomeScreen(this)
        Route.SETTINGS -> SettingsScreen(this)
        Route.ADVANCED -> AdvancedScreen(this)
        Route.ADB_SETUP -> AdbSetupScreen(this)
        Route.LOGIN_EMAIL -> LoginEmailScreen(this)
        Route.LOGIN_CODE -> LoginCodeScreen(this)
        Route.DISCLOSURE -> DisclosureScreen(this)
        Route.CONNECT -> ConnectScreen(this)
        Route.CODE -> CodeScreen(this)
        Route.APPROVE -> ApproveScreen(this)
        Route.CONNECTED -> ConnectedScreen(this)
        Route.SCAM -> ScamScreen(this)
        Route.CONFIRM -> ConfirmScreen(this)
    }

    /**
     * Recomputed on every reset, so it follows the current link state, accepted disclosure version
     * and setup flag.
     */
    private fun startRoute(): Route =
        LoginModel.startRoute(config()?.isUsable == true, prefs.disclosureVersion, UiPrefs.DISCLOSURE_VERSION, prefs.setupSeen)

    /** The route the intent names; one that needs a flow no longer held in memory opens home. */
    private fun intentRoute(intent: Intent?): Route? {
        val name = intent?.getStringExtra(EXTRA_ROUTE) ?: return null
        // An unknown name opens nothing. Matching is exact against the enum name.
        val route = Route.entries.firstOrNull { it.name == name } ?: return null
        val held = when (route) {
            Route.LOGIN_CODE -> FlowState.challenge != null
            Route.CODE -> FlowState.code != null
            Route.APPROVE, Route.CONNECTED -> FlowState.request != null
            Route.CONFIRM -> FlowState.confirmation != null
            else -> true
        }
        return if (route.needsFlow && !held) Route.HOME else route
    }

    /**
     * A config that fails to load is treated the same as no config, meaning not linked.
     */
    private fun config(): ConnectionConfig? = runCatching { ConnectionConfig.load(this) }.getOrNull()

    private fun oem(): SetupActions.Oem? = SetupActions.oem(Build.MANUFACTURER, Build.BRAND)

    private fun canWriteSecureSettings() =
        checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    private fun facts(): UiFacts {
        val config = config()
        // Null when there is no active network. Wi-Fi and online then both read false.
        val caps = getSystemService(ConnectivityManager::class.java)?.let { it.getNetworkCapabilities(it.activeNetwork) }
        val audioMode = getSystemService(AudioManager::class.java)?.mode
        // Communication mode is counted too, so calls made through a calling app also count as in
        // call.
        val inCall = audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION
        val a11y = A11yGuide.Facts(
            enabled = a11yEnabled(),
            connected = A11yService.connected,
            restricted = restrictedSettings(),
            attempted = prefs.a11yAttempted,
            inCall = inCall,
            // Advanced Protection arrives with Android 16; this build's SDK has no way to read it.
            advancedProtection = false,
        )
        // paired holds only when a last pairing outcome exists and it did not fail.
        val lastPair = PairOutcome.parse(BridgeState.lastPair(this))
        val advanced = AdvancedMode.Facts(
            enabled = BridgeState.isAdvancedMode(this),
            wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            developer = global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
            wireless = global(ADB_WIFI),
            paired = lastPair != null && !lastPair.failed(),
            recentStartFailure = false,
            canWriteSecureSettings = canWriteSecureSettings(),
            lastPair = lastPair,
        )
        // A missing service counts as notifications off.
        val notifications = getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
        val oem = oem()
        val a11yStatus = A11yGuide.status(a11y)
        val advancedStatus = AdvancedMode.status(advanced)
        // Either engine being usable is enough to show one as active.
        val engineAvailable = a11yStatus == A11yGuide.Status.ON || advancedStatus == AdvancedMode.Status.READY
        return UiFacts(
            sdk = Build.VERSION.SDK_INT,
            a11y = a11y,
            advanced = advanced,
            setupFacts = SetupChecklist.Facts(
                advancedEnabled = advanced.enabled,
                advanced = advancedStatus,
                a11y = a11yStatus,
                notifications = notifications,
                battery = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true,
                oemBrand = oem?.displayName,
                oemConfirmed = prefs.oemConfirmed,
                usageMode = prefs.usageMode,
            ),
            oem = oem,
            stopped = BridgeState.isStopped(this),
            linked = config?.isUsable == true,
            online = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            // Only an engine that can run is shown as the active one.
            activeEngine = if (engineAvailable) {
                EngineSelector.preferred(advanced.enabled, advancedStatus == AdvancedMode.Status.READY, a11yStatus == A11yGuide.Status.ON)
            } else null,
            // No controller in this app moves the indicator yet.
            control = ControlIndicator.Phase.NONE,
            controlNoticeBlocked = !notifications,
            serviceLabel = getString(R.string.a11y_service_label),
            versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
            debugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            deviceModel = Build.MODEL,
            androidRelease = Build.VERSION.RELEASE,
            accountEmail = prefs.accountEmail,
            serviceUrl = config?.serviceUrl.orEmpty(),
            inCall = inCall,
        )
    }

    /** Whether the system lists this app's service among the enabled accessibility services. */
    private fun a11yEnabled(): Boolean {
        val mine = ComponentName(this, A11yService::class.java)
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        // The setting lists flattened component names separated by ':'. Comparing them as
        // ComponentName matches both the short and the full class form. An empty setting yields no
        // match.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == mine }
    }

    /** Restricted settings hold this install back until the owner allows them in App info. */
    private fun restrictedSettings(): Boolean {
        // Before Android 13 this always reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val ops = getSystemService(AppOpsManager::class.java) ?: return false
        return runCatching {
            // Only MODE_ERRORED counts as restricted. Any exception from the check also reads as
            // not restricted.
            ops.unsafeCheckOpNoThrow(OP_RESTRICTED_SETTINGS, Process.myUid(), packageName) == AppOpsManager.MODE_ERRORED
        }.getOrDefault(false)
    }

    /** A global setting as on/off; null when the system has no value for it. */
    private fun global(name: String): Boolean? =
        Settings.Global.getString(contentResolver, name)?.let { it == "1" }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        /** The intent extra naming the [Route] to open. */
        const val EXTRA_ROUTE = "route"
        // Matched in onRequestPermissionsResult to recognise the notification request.
        private const val REQUEST_NOTIFICATIONS = 1
        // The global setting for wireless debugging, both read and written here.
        private const val ADB_WIFI = "adb_wifi_enabled"
        // The intent action BridgeService receives to begin pairing.
        private const val START_PAIRING = "com.valvovel.flowmind.START_PAIRING"
        private const val OP_RESTRICTED_SETTINGS = "android:access_restricted_settings"
    }
}
