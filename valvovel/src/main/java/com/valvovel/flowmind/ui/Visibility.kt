package com.valvovel.flowmind.ui

import android.view.View

/** Show or hide [view] by state; the two-argument spelling of [View.visible]. */
internal fun visible(view: View, show: Boolean) = view.visible(show)
