package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.valvovel.stubs.pairing.PhonePairingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The jobs as the app registers them: boot and upgrade broadcasts, the pair code typed into the notification. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void wifi() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Every test starts with the active network reported as Wi-Fi.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @After
    public void noPairing() {
        // pairing is static, so it is cleared after each test to keep a stub from leaking into the
        // next.
        BridgeService.pairing = null;
    }

    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling delivers the broadcast. The result is the service start it caused, or null when
        // nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private String bootStatus(boolean paired, boolean advanced, int developer, boolean secure, int wireless) {
        // Stored bridge state is wiped and the permission is set explicitly, so each call depends
        // only on its arguments.
        app.getSharedPreferences("bridge", 0).edit().clear().commit();
        if (paired) BridgeState.setLastPair(app, PairOutcome.SUCCESS);
        BridgeState.setAdvancedMode(app, advanced);
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, developer);
        // adb_wifi_enabled is written by its raw key name.
        Settings.Global.putInt(resolver, "adb_wifi_enabled", wireless);
        if (secure) shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        else shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        Intent started = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("com.valvovel.flowmind.BOOT_RECOVER", started.getAction());
        ServiceController<BridgeService> service =
                Robolectric.buildService(BridgeService.class, started).create().startCommand(0, 1);
        // Lets posted recovery work finish before the stored status is read.
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        return app.getSharedPreferences("bridge", 0).getString("boot_recovery_status", null);
    }

    @Test
    public void bootStartsRecoveryToEachFinalStatus() {
        // Each row differs from the last row in exactly one input, so each status names the single
        // condition that stopped recovery.
        assertEquals("disabled", bootStatus(false, true, 1, true, 0));
        assertEquals("advanced_off", bootStatus(true, false, 1, true, 0));
        assertEquals("developer_disabled", bootStatus(true, true, 0, true, 0));
        assertEquals("permission_missing", bootStatus(true, true, 1, false, 0));
        assertEquals("wireless_already_enabled", bootStatus(true, true, 1, true, 1));
        assertEquals("wireless_restore_requested", bootStatus(true, true, 1, true, 0));
        // The restore status is backed by the setting actually being switched on.
        assertEquals(1, Settings.Global.getInt(resolver, "adb_wifi_enabled", 0));

        BridgeState.setStopped(app, true);
        // Once stopped, boot starts no service at all.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void upgradeResumesTheServiceUnlessStopped() {
        BridgeState.setStopped(app, true);
        assertNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        BridgeState.setStopped(app, false);
        Intent started = broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals("com.valvovel.flowmind.UPGRADE_RECOVER", started.getAction());
        ServiceController<BridgeService> service =
                Robolectric.buildService(BridgeService.class, started).create().startCommand(0, 1);
        // current() is the live instance while the service runs, and null after destroy.
        assertSame(service.get(), BridgeService.current());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.destroy();
        assertNull(BridgeService.current());
    }

    private Notification pairNotification() {
        // The pair notification is posted under id 2.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    private String typeCode(String typed, String expected) throws Exception {
        Notification.Action action = pairNotification().actions[0];
        Bundle results = new Bundle();
        results.putCharSequence(PairCodeInput.KEY, typed);
        Intent fillIn = new Intent();
        // Fills the intent the way the system does when text is typed into the notification's
        // input field.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        action.actionIntent.send(app, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
        // Pairing runs on the service's own thread.
        String text = "";
        // The reply comes from another thread, so this polls up to 300 times at 10 ms, about three
        // seconds.
        for (int i = 0; i < 300 && !expected.equals(text); i++) {
            text = String.valueOf(pairNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            if (!expected.equals(text)) Thread.sleep(10);
        }
        return text;
    }

    private String outcomeText(PairOutcome outcome) {
        return app.getString(outcome.title) + "\n" + app.getString(outcome.next);
    }

    @Test
    public void pairCodeTypedIntoTheNotificationPairs() throws Exception {
        BridgeService.pairing = new PhonePairingService();
        // The stub reads the shown code from this system property. It is cleared at the end of the
        // test.
        System.setProperty(PhonePairingService.SHOWN_CODE, "482913");
        Settings.Global.putInt(resolver, "adb_wifi_enabled", 1);
        ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class,
                new Intent(app, BridgeService.class).setAction("com.valvovel.flowmind.START_PAIRING"))
                .create().startCommand(0, 1);
        assertEquals(app.getString(R.string.pair_prompt),
                pairNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        String wrong = outcomeText(PairOutcome.WRONG_CODE);
        // A well-formed but wrong code reaches pairing and is recorded as WRONG_CODE.
        assertEquals(wrong, typeCode("111 111", wrong));
        assertEquals("WRONG_CODE", BridgeState.lastPair(app));
        // Three digits are refused with a local message rather than a PairOutcome, and nothing is
        // recorded.
        assertEquals("配对码应为 4-12 位数字", typeCode("123", "配对码应为 4-12 位数字"));
        String success = outcomeText(PairOutcome.SUCCESS);
        // Spaces are ignored, so "48 29 13" matches 482913.
        assertEquals(success, typeCode("48 29 13", success));
        assertEquals("SUCCESS", BridgeState.lastPair(app));
        // After success the input action is gone.
        assertNull(pairNotification().actions);
        service.destroy();
        System.clearProperty(PhonePairingService.SHOWN_CODE);
    }
}
