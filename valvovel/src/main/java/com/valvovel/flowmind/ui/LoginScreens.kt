package com.valvovel.flowmind.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import com.valvovel.flowmind.CloudError
import com.valvovel.flowmind.R

/** Owner-facing text for a cloud-registration error. Any error outside the
 * registration set falls back to the generic failure text naming its type. */
internal fun registerErrorText(context: Context, problem: LoginModel.Error): String = when (problem) {
    // Cases not listed here, such as InvalidEmail, fall to the else branch and show the error's
    // class simple name, e.g. "InvalidEmail".
    LoginModel.Error.Network -> context.getString(R.string.register_failed_network)
    LoginModel.Error.ClockOrKey -> context.getString(R.string.register_failed_clock)
    LoginModel.Error.BetaFull -> context.getString(R.string.register_beta_full)
    is LoginModel.Error.RateLimited ->
        context.getString(
            R.string.register_rate_limited,
            LoginModel.waitText(
                problem.seconds,
                { context.getString(R.string.login_wait_seconds, it) },
                { context.getString(R.string.login_wait_minutes, it) }
            )
        )
    LoginModel.Error.NotConfigured -> context.getString(R.string.login_not_configured)
    is LoginModel.Error.Other -> context.getString(R.string.register_failed_other, problem.code)
    else -> context.getString(R.string.register_failed_other, problem.javaClass.simpleName)
}

/** Maps a thrown [Throwable] to a [LoginModel.Error]. For a [CloudError] only its
 * [CloudError.code] and the structured `retry_after_seconds` / `attempts_left`
 * details (ignored when negative or absent) are read; any other Throwable maps to
 * [LoginModel.Error.Other] carrying its class's simple name. */
internal fun loginError(failure: Throwable): LoginModel.Error {
    // Only the class simple name is kept from a non-cloud failure, never its message.
    val cloud = failure as? CloudError ?: return LoginModel.Error.Other(failure.javaClass.simpleName)
    // A missing or non-numeric key yields the -1 fallback, and takeIf turns that or any negative
    // into null. Zero is kept, so "0 attempts left" stays distinct from "unknown".
    val retryAfter = cloud.details
        ?.optInt("retry_after_seconds", -1)
        ?.takeIf { it >= 0 }
    val attemptsLeft = cloud.details
        ?.optInt("attempts_left", -1)
        ?.takeIf { it >= 0 }
    return LoginModel.error(cloud.code, retryAfter, attemptsLeft)
}

/** Owner-facing text for a cloud-login error. [LoginModel.Error.Other] is shown
 * through its code only. */
internal fun loginErrorText(context: Context, problem: LoginModel.Error): String = when (problem) {
    LoginModel.Error.InvalidEmail -> context.getString(R.string.login_email_invalid)
    is LoginModel.Error.RateLimited ->
        context.getString(
            R.string.login_rate_limited,
            LoginModel.waitText(
                problem.seconds,
                { context.getString(R.string.login_wait_seconds, it) },
                { context.getString(R.string.login_wait_minutes, it) }
            )
        )
    LoginModel.Error.Network -> context.getString(R.string.common_network_error)
    is LoginModel.Error.WrongCode -> context.getString(R.string.login_code_wrong, problem.attemptsLeft)
    LoginModel.Error.Expired -> context.getString(R.string.login_code_expired)
    LoginModel.Error.Locked -> context.getString(R.string.login_code_locked)
    // Title and body are joined into one string with a newline, because the caller receives a
    // single String.
    LoginModel.Error.DeviceLimit ->
        context.getString(R.string.login_device_limit_title) + "\n" +
            context.getString(R.string.login_device_limit_body)
    LoginModel.Error.KeyInUse -> context.getString(R.string.login_key_in_use)
    LoginModel.Error.NotConfigured -> context.getString(R.string.login_not_configured)
    // At login, a clock-or-key failure shows the generic failure text with a fixed code, not the
    // clock text used at registration.
    LoginModel.Error.ClockOrKey ->
        context.getString(R.string.login_failed_other, "auth/unauthenticated")
    LoginModel.Error.BetaFull -> context.getString(R.string.register_beta_full)
    is LoginModel.Error.Other -> context.getString(R.string.login_failed_other, problem.code)
}

/** A [TextWatcher] that runs [block] after every text change. */
internal fun afterChange(block: () -> Unit): TextWatcher = object : TextWatcher {
    // Runs after the Editable has already changed. The block receives no text, so it must read the
    // field itself.
    override fun afterTextChanged(s: Editable?) {
        block()
    }

    // Only afterTextChanged acts; the other two callbacks do nothing.
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
