package com.valvovel.flowmind.ui

import android.app.Activity

/** The narrow surface a [Screen] may touch on its host: its foreground Activity and
 * the dispatch of navigation actions. */
interface ScreenHost {
    /** The foreground Activity, used for inflation and resources. */
    val activity: Activity

    /** Route a [UiAction] through the host. */
    fun perform(action: UiAction)
}
