package com.valvovel.flowmind.ui

import android.content.Context
import com.valvovel.flowmind.R

/** The policy line shown before approval: the tier and how many days it lasts. */
internal fun policyText(context: Context, days: Int): String =
    context.getString(R.string.code_policy, context.getString(R.string.tier_operate), daysText(context, days))

/**
 * Days are both the plural quantity and the format argument, e.g. 1 picks the singular form, 7 the
 * plural.
 */
internal fun daysText(context: Context, days: Int): String =
    context.resources.getQuantityString(R.plurals.duration_days, days, days)

/** How long ago [thenMs] was, as a phrase; "never used" when there is no time. */
internal fun agoText(context: Context, thenMs: Long?): String {
    // Null means the request has no time at all, not zero.
    if (thenMs == null) return context.getString(R.string.agent_never_used)
    val (ago, value) = ConnectModel.ago(thenMs, System.currentTimeMillis())
    return when (ago) {
        ConnectModel.Ago.NOW -> context.getString(R.string.time_now)
        ConnectModel.Ago.MINUTES -> context.getString(R.string.time_minutes_ago, value)
        ConnectModel.Ago.HOURS -> context.getString(R.string.time_hours_ago, value)
        ConnectModel.Ago.DAYS -> context.getString(R.string.time_days_ago, value)
    }
}
