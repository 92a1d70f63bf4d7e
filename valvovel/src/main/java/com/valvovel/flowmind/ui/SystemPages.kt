package com.valvovel.flowmind.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/**
 * Deep links into Settings.
 */
object SystemPages {

    // Extras that make a Settings page highlight one preference.
    private const val FRAGMENT_ARGS = ":settings:show_fragment_args"
    /**
     * The key is sent both as a top-level extra and inside the args bundle, so the page can read
     * it from either place.
     */
    private const val FRAGMENT_KEY = ":settings:fragment_args_key"

    /**
     * Tries each candidate in order. Returns false only when none of them could
     * be started.
     */
    fun open(activity: Activity, vararg candidates: Intent): Boolean {
        // Order matters: the first candidate that starts wins. An empty list returns false.
        for (candidate in candidates) {
            try {
                // Throws ActivityNotFoundException when nothing on the device resolves the intent.
                activity.startActivity(candidate)
                return true
            } catch (_: ActivityNotFoundException) {
                // No provider for this action on this device. Try the next.
            } catch (_: SecurityException) {
                // The page refused our caller. Fall through.
            }
        }
        return false
    }

    /**
     * With a key of "toggle_adb_wireless", both the extra and the bundle carry that same string.
     */
    private fun appFragment(action: String, component: String): Intent =
        Intent(action)
            .putExtra(FRAGMENT_KEY, component)
            .putExtra(FRAGMENT_ARGS, Bundle().apply { putString(FRAGMENT_KEY, component) })

    /**
     * The accessibility page with the given service highlighted, then the
     * Settings root.
     */
    fun accessibility(component: ComponentName): Array<Intent> = arrayOf(
        appFragment(Settings.ACTION_ACCESSIBILITY_SETTINGS, component.flattenToString()),
        Intent(Settings.ACTION_SETTINGS),
    )

    /**
     * Builds the URI "package:<this app's package>", which the details page needs to know which
     * app to show.
     */
    fun appDetails(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    /**
     * The notification page needs the package extra. The details page is the fallback when that
     * action is missing.
     */
    fun appNotifications(context: Context): Array<Intent> = arrayOf(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
        appDetails(context),
    )

    /**
     * The one-tap request first, the exemption list second, the app's details
     * page third.
     */
    fun battery(context: Context): Array<Intent> = arrayOf(
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        appDetails(context),
    )

    // --- Device info, developer options and Wi-Fi --------------------------

    fun deviceInfo(): Array<Intent> = arrayOf(
        Intent(Settings.ACTION_DEVICE_INFO_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )

    /**
     * Highlights the wireless debugging toggle on developer options.
     */
    fun developer(): Array<Intent> = arrayOf(
        appFragment(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, "toggle_adb_wireless"),
        Intent(Settings.ACTION_SETTINGS),
    )

    fun wifi(): Array<Intent> = arrayOf(
        Intent(Settings.ACTION_WIFI_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )

    // --- OEM-specific ------------------------------------------------------

    fun oem(context: Context, family: SetupActions.OemFamily): Array<Intent> {
        // The when has no else, so every OemFamily must have an entry here or the code will not
        // compile.
        val components = when (family) {
            SetupActions.OemFamily.XIAOMI ->
                listOf("com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity")
            // Two package names are listed for this family and tried in the order shown.
            SetupActions.OemFamily.OPPO ->
                listOf(
                    "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    "com.oplus.safecenter/com.oplus.safecenter.permission.startup.StartupAppListActivity",
                )
            SetupActions.OemFamily.VIVO ->
                listOf(
                    "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                )
            SetupActions.OemFamily.HONOR ->
                listOf("com.hihonor.systemmanager/com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            SetupActions.OemFamily.TRANSSION ->
                listOf("com.transsion.phonemaster/com.cyin.himgr.autostart.AutoStartActivity")
            SetupActions.OemFamily.SAMSUNG ->
                listOf("com.samsung.android.lool/com.samsung.android.sm.battery.ui.BatteryActivity")
        }

        // Strings that do not parse as "package/class" are dropped. The remaining intents target
        // an explicit activity and carry no action.
        val direct = components.mapNotNull { ComponentName.unflattenFromString(it) }
            .map { Intent().setComponent(it) }

        // The app's details page last, as a fallback.
        return (direct + appDetails(context)).toTypedArray()
    }
}
