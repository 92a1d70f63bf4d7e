package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valvovel.flowmind.ui.MainActivity;
import com.valvovel.flowmind.ui.UiAction;
import com.valvovel.stubs.camera.PhoneCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The binding panel as the app opens and hosts it, binding against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneCamera.Viewfinder.class})
public class DeveloperPanelTest {

    private DeveloperPanelActivity panel = open();

    /** Opened by the launcher activity's developer-panel action, as setup, settings and sign-in do. */
    private static DeveloperPanelActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The panel is built from the intent the launcher actually started, so it sees the same
        // extras as in the app.
        main.perform(UiAction.DeveloperPanel.INSTANCE);
        Intent opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DeveloperPanelActivity.class, opened).setup().get();
    }

    @Before
    public void freshPhone() {
        CloudPhone.fresh();
    }

    /** The computer's "bind phone" page on the cloud stand-in: the code as text and as QR text. */
    private static JSONObject page(int ttlSeconds) {
        return CloudPhone.stub("bind", new Pair<>("email", "owner@example.com"), new Pair<>("region", "cn"),
                new Pair<>("ttl_seconds", ttlSeconds));
    }

    /** Waits for the bind, which runs off the main thread, to show its end. */
    private void await(String text) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds. Each round drains the main looper so results
        // posted by the worker thread reach the views.
        for (int i = 0; i < 500 && !shown().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The failure message is the whole panel text.
        assertTrue(shown(), shown().contains(text));
    }

    /** Bound: the phone is linked and the panel hands back to a fresh launcher activity. */
    private void assertBound() throws Exception {
        await("绑定手机：绑定成功");
        // Binding must leave a usable saved connection, not just the success text.
        assertTrue(ConnectionConfig.load(panel).isUsable());
        assertTrue(panel.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
    }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        collect(panel.getWindow().getDecorView(), out);
        return out;
    }

    /** Every text on the panel, one per line. */
    private String shown() {
        StringBuilder out = new StringBuilder();
        for (TextView view : views()) {
            out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    private void tap(String label) {
        for (TextView view : views()) {
            // Matches the whole label exactly, and the first match is tapped.
            if (label.contentEquals(view.getText())) {
                assertTrue(view.performClick());
                return;
            }
        }
        throw new AssertionError("no " + label + " in\n" + shown());
    }

    private void submit(String text) {
        for (TextView view : views()) {
            // Every EditText on the panel gets the code.
            if (view instanceof EditText) {
                view.setText(text);
            }
        }
        tap("用文字码绑定");
    }

    /** Taps scan, runs the scanner on the camera stand-in showing qr, and hands its result back. */
    private void scan(String qr, boolean cameraAllowed) {
        PhoneCamera.show(qr);
        if (cameraAllowed) {
            // With the permission granted the scanner does not ask. Otherwise it asks and the test
            // denies below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        tap("扫码绑定");
        ShadowActivity.IntentForResult request = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(BindingPanel.REQUEST_SCAN, request.requestCode);
        Activity scanner =
                Robolectric.buildActivity(QrScanActivity.class, request.intent).setup().get();
        if (!cameraAllowed) {
            scanner.onRequestPermissionsResult(
                    shadowOf(scanner).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.CAMERA},
                    new int[] {PackageManager.PERMISSION_DENIED});
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(scanner.isFinishing());
        // The scanner was built on its own, so its result reaches the panel only through this
        // call.
        shadowOf(panel).receiveResult(request.intent,
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedComputerCodeBindsThisPhone() throws Exception {
        scan(page(600).getString("qr"), true);
        assertBound();
    }

    /** A typed code binds however its case and separators are typed; an expired or used one says why not. */
    @Test
    public void typedComputerCodeBindsThisPhoneOnce() throws Exception {
        // A TTL of 0 yields a code that has already expired.
        submit(page(0).getString("text"));
        await("绑定码已过期");
        String code = page(600).getString("text");
        // Lower case, dashes turned into " _", and padding spaces must all still bind.
        submit(" " + code.toLowerCase().replace("-", " _") + " ");
        assertBound();
        // The bound panel has finished, so a new one is opened. The same code must now be reported
        // as used.
        panel = open();
        submit(code);
        await("绑定码已被使用");
    }

    @Test
    public void failedScansShowTheirReason() {
        scan("VALVOVEL-BIND:1:CN:ABCDEFGH:DEV:http://localhost:8080", true);
        assertTrue(shown(), shown().contains(BindingCode.Reason.DEV_ORIGIN_NOT_ALLOWED.message));
        // The second scan runs without the permission, and scan(..., false) then denies the
        // scanner's request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        scan("VALVOVEL-BIND:1:INTL:ABCDEFGH", false);
        assertTrue(shown(), shown().contains("没有相机权限"));
    }

    @Test
    public void typedCodeShowsWhyItIsRefused() {
        String code = BindingCode.formatText("cn", "KMNPQRST");
        // Changing only the last character must fail the check.
        submit(code.substring(0, code.length() - 1) + (code.endsWith("A") ? "B" : "A"));
        assertTrue(shown(), shown().contains(BindingCode.Reason.BAD_CHECK.message));
    }
}
