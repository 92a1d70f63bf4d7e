/*
 * Bundles device, build, account and setup state into one value that the UI reads its decisions
 * from. It also derives the setup result, the sign-in and claim flags, engine availability and the
 * home-screen view. The a11y and advanced statuses are recomputed on every read. The setup result
 * is computed once and reused, including by home().
 */
package com.valvovel.flowmind.ui

/**
 * Snapshot of the inputs UI decisions are made from; `setup` is evaluated lazily, once.
 */
data class UiFacts(
    val sdk: Int,
    val a11y: A11yGuide.Facts,
    val advanced: AdvancedMode.Facts,
    val setupFacts: SetupChecklist.Facts,
    val oem: SetupActions.Oem?,
    val stopped: Boolean,
    val linked: Boolean,
    val online: Boolean,
    val activeEngine: String?,
    val control: ControlIndicator.Phase,
    val controlNoticeBlocked: Boolean,
    val serviceLabel: String,
    val versionName: String,
    val debugBuild: Boolean,
    val deviceModel: String,
    val androidRelease: String,
    val accountEmail: String? = null,      // null = not claimed
    val serviceUrl: String = "",
    val inCall: Boolean = false,
) {
    /**
     * Declared in the body, so it is outside equals and copy(); a copied instance evaluates its
     * own result from its setupFacts.
     */
    val setup: SetupChecklist.Result by lazy { SetupChecklist.evaluate(setupFacts) }
    val signedIn get() = linked
    /**
     * A linked account whose email is null or empty counts as signed in but not claimed.
     */
    val claimed get() = linked && !accountEmail.isNullOrEmpty()
    /**
     * Either path is enough: accessibility ON or advanced mode READY.
     */
    val engineAvailable get() = a11yStatus == A11yGuide.Status.ON ||
        advancedStatus == AdvancedMode.Status.READY
    val a11yStatus get() = A11yGuide.status(a11y)
    val advancedStatus get() = AdvancedMode.status(advanced)
    /**
     * Builds a new view on each call, and derives operating from the control phase.
     */
    fun home(): HomeStatus.View = HomeStatus.view(
        HomeStatus.Facts(
            stopped = stopped,
            operating = ControlIndicator.operating(control),
            linked = linked,
            online = online,
            setup = setup,
            activeEngine = activeEngine,
            advanced = advancedStatus,
            controlNoticeBlocked = controlNoticeBlocked,
        )
    )
}
