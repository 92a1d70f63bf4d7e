/*
 * Defines a closed set of action values: the objects carry no data and each exists only once,
 * while the data classes hold one value and compare equal when that value matches. Because the
 * type is sealed, a `when` over UiAction can cover every case without an else branch.
 */
package com.valvovel.flowmind.ui

/** Navigation and intent actions. */
sealed class UiAction {
    /**
     * Go, Reset and Replace each hold only a Route, so the type alone tells them apart.
     */
    data class Go(val route: Route) : UiAction()

    data class Reset(val route: Route) : UiAction()

    data class Replace(val route: Route) : UiAction()

    object Back : UiAction()

    object Leave : UiAction()

    object FinishSetup : UiAction()

    object AcceptDisclosure : UiAction()

    object Registered : UiAction()

    data class SignedInAs(val email: String) : UiAction()

    object SignOut : UiAction()

    data class OpenConfirmation(val item: ConfirmModel.Pending) : UiAction()

    object OpenOem : UiAction()

    object ConfirmOem : UiAction()

    object OpenA11ySettings : UiAction()

    data class ChooseMode(val mode: SetupChecklist.UsageMode) : UiAction()

    object OpenAppInfo : UiAction()

    object Battery : UiAction()

    object Notifications : UiAction()

    object DeveloperPanel : UiAction()

    object ResumeAll : UiAction()

    object StopAll : UiAction()

    data class Adb(val action: AdvancedMode.Action) : UiAction()

    /**
     * One type carries both settings of the flag as a Boolean value.
     */
    data class SetAdvanced(val enabled: Boolean) : UiAction()

    object Refresh : UiAction()
}
