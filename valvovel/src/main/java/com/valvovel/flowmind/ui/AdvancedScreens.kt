package com.valvovel.flowmind.ui

import com.valvovel.flowmind.R

// The string resource that says why advanced mode is not ready.
internal fun reasonText(reason: AdvancedMode.Reason): Int = when (reason) {
    // START_FAILED, and NONE as well, fall to the else branch and both get the start-failed text.
    AdvancedMode.Reason.NO_WIFI -> R.string.advanced_reason_no_wifi
    AdvancedMode.Reason.DEVELOPER_OFF -> R.string.advanced_reason_developer_off
    AdvancedMode.Reason.WIRELESS_OFF -> R.string.advanced_reason_wireless_off
    AdvancedMode.Reason.NOT_PAIRED -> R.string.advanced_reason_not_paired
    else -> R.string.advanced_reason_start_failed
}
