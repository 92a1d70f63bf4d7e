package com.valvovel.flowmind.ui

import android.app.Activity
import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal

/**
 * Confirms the owner for sensitive actions. A device without screen lock passes
 * through (nothing to match against).
 */
object IdentityCheck {
    /** Strong biometrics or the device credential; an error or cancel counts as failure. */
    fun confirm(
        activity: Activity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit,
    ) {
        val km = activity.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager is treated like an unsecured device and also passes.
        if (km?.isDeviceSecure != true) {
            onSuccess()
            return
        }
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
        try {
            prompt.authenticate(
                CancellationSignal(),
                activity.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                        onSuccess()
                    // Only errors, including a user cancel, end in failure. A rejected biometric
                    // goes to onAuthenticationFailed, left at its default, so the prompt stays up
                    // for another try.
                    override fun onAuthenticationError(code: Int, msg: CharSequence) = onFailure()
                },
            )
        } catch (_: RuntimeException) {
            // The prompt could not be started: fail closed for the action.
            onFailure()
        }
    }
}
