package com.valvovel.flowmind

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** The app's accessibility service (the "a11y" engine's way onto the screen). It records
 *  whether the system has it bound and running, which the setup guide reads. */
class A11yService : AccessibilityService() {
    override fun onServiceConnected() {
        connected = true
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        // The flag drops before the system finishes the unbind.
        return super.onUnbind(intent)
    }

    /**
     * Events are ignored. The service only records that it is connected.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        /** True between the system binding the service and unbinding it. */
        @Volatile
        var connected = false
            private set
    }
}
