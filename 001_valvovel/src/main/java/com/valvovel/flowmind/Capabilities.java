package com.valvovel.flowmind;

import android.app.Activity;
import android.content.Intent;

/** QR scanning for the binding panel. */
final class Capabilities {
    private Capabilities() {
    }

    static boolean scanAvailable() {
        return false;
    }

    static void startScan(Activity activity, int requestCode) {
    }

    static BindingCode takeScanned() {
        return null;
    }

    static String scanFailure(Intent data) {
        return "";
    }
}
