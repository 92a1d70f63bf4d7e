package com.valvovel.flowmind.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.valvovel.flowmind.R
import java.util.Locale

/** Inflates [layout] against the host's content view with `attachToRoot = false`, so
 * the root gets that parent's LayoutParams without being attached. */
internal fun inflateScreen(host: ScreenHost, layout: Int): View {
    val activity = host.activity
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    return LayoutInflater.from(activity).inflate(layout, content, false)
}

/** A zero-based position rendered one-based for the owner — "step 1", never "step 0". */
internal fun stepNumber(zeroBased: Int): String = String.format(Locale.getDefault(), "%d", zeroBased + 1)

/** Binds the top app bar (title + back button) into [root], when present. The nav
 * button dispatches [UiAction.Back]. */
internal fun bindToolbar(root: View, title: CharSequence?, host: ScreenHost) {
    // Safe calls leave a root without these views untouched. A null title clears the title text.
    root.findViewById<TextView>(R.id.toolbar_title)?.text = title
    root.findViewById<ImageButton>(R.id.toolbar_nav)?.setOnClickListener { host.perform(UiAction.Back) }
}

/** Show or hide a view by state, the single spelling of `visibility = VISIBLE/GONE`. */
internal fun View.visible(show: Boolean) {
    // GONE, not INVISIBLE, so a hidden view also gives up its layout space.
    visibility = if (show) View.VISIBLE else View.GONE
}

/** Apply [style] and [text] to a banner include and show it. The icon and text tint
 * match the background's role. */
internal fun styleBanner(banner: View, style: BannerStyle, text: CharSequence) {
    // DANGER and WARNING share the warning icon and differ in background and tint. Each style uses
    // one tint for both icon and text.
    val (bgRes, iconRes, tintRes) = when (style) {
        BannerStyle.DANGER -> Triple(R.drawable.fl_banner_danger_bg, R.drawable.ic_fl_warning, R.color.fl_on_danger_container)
        BannerStyle.WARNING -> Triple(R.drawable.fl_banner_warning_bg, R.drawable.ic_fl_warning, R.color.fl_on_warning_container)
        BannerStyle.INFO -> Triple(R.drawable.fl_banner_info_bg, R.drawable.ic_fl_info, R.color.fl_on_brand_container)
    }
    val context = banner.context
    banner.setBackgroundResource(bgRes)
    // A banner lacking the icon or text child still gets its background and is shown.
    banner.findViewById<ImageView>(R.id.banner_icon)?.apply {
        setImageResource(iconRes)
        imageTintList = context.getColorStateList(tintRes)
    }
    banner.findViewById<TextView>(R.id.banner_text)?.apply {
        setText(text)
        setTextColor(context.getColor(tintRes))
    }
    // The banner is shown even if it was GONE before, so callers need not set visibility first.
    banner.visible(true)
}
