package com.valvovel.flowmind;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

/** QR scanning for the binding panel. */
final class Capabilities {
    /** The text QrScanActivity last decoded, until takeScanned takes it. */
    private static volatile String lastScanned;
    /** Why the last taken text gave no code; empty when it parsed or nothing was taken. */
    private static String rejection = "";

    private Capabilities() {
    }

    static boolean scanAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }

    static void startScan(Activity activity, int requestCode) {
        lastScanned = null;
        activity.startActivityForResult(new Intent(activity, QrScanActivity.class), requestCode);
    }

    /** Called by the scanner with the decoded text before it returns RESULT_OK. */
    static void scanned(String text) {
        lastScanned = text;
    }

    static BindingCode takeScanned() {
        String text = lastScanned;
        lastScanned = null;
        rejection = "";
        if (text == null) {
            return null;
        }
        try {
            // A DEV origin in the QR is honoured only by a dev build.
            return BindingCode.parseQr(text, EntryConfig.fromBuild().dev);
        } catch (BindingCode.Rejected rejected) {
            rejection = rejected.getMessage();
            return null;
        }
    }

    /** The parse's reason for the last scan, else the scanner's, else a cancelled scan. */
    static String scanFailure(Intent data) {
        if (!rejection.isEmpty()) {
            return rejection;
        }
        String reason = data == null ? null : data.getStringExtra(QrScanActivity.EXTRA_FAILURE);
        return reason == null ? "已取消扫码，可以输入文字码" : reason;
    }
}
