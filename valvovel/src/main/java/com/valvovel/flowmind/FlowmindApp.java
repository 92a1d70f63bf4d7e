package com.valvovel.flowmind;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valvovel.flowmind.diag.FaultLog;

/** The app's process: the fault log starts with it. */
public final class FlowmindApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        long versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28 and also carries versionCodeMajor in its upper
            // 32 bits. Older releases expose only the int versionCode.
            versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Our own package is always installed; 0 is never logged in practice.
        }
        // Application.onCreate runs before any activity starts, so the fault log is ready for
        // every screen.
        FaultLog.init(this, versionCode);
    }
}
