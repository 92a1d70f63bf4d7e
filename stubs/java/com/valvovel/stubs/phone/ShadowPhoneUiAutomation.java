package com.valvovel.stubs.phone;

import android.app.UiAutomation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Region;
import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the phone's accessibility service behind UiAutomation. Robolectric has none, so
 * UiAutomation.connect() fails, and Robolectric's own takeScreenshot calls a Java 21 method. Here
 * connect and disconnect only change the connection state; the windows, the active window's node
 * tree and the screenshot come from the windows shown in the sandbox (the screenshot needs
 * NATIVE graphics).
 */
@Implements(value = UiAutomation.class, isInAndroidSdk = false)
public class ShadowPhoneUiAutomation extends ShadowUiAutomation {
    /** UiAutomation's ConnectionState values. */
    private static final int DISCONNECTED = 0, CONNECTED = 2;

    @RealObject private UiAutomation real;

    /**
     * The timeout is ignored, unlike the phone's UiAutomation, which throws when the connection is
     * not made in time.
     */
    @Implementation
    protected void connectWithTimeout(int flags, long timeoutMillis) {
        ReflectionHelpers.setField(real, "mFlags", flags);
        ReflectionHelpers.setField(real, "mConnectionState", CONNECTED);
    }

    @Implementation
    protected void disconnect() {
        ReflectionHelpers.setField(real, "mConnectionState", DISCONNECTED);
    }

    /** The shown windows' root views, top-most first. */
    private static List<View> roots() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = new ArrayList<>();
        for (String name : global.getViewRootNames()) {
            View view = global.getRootView(name);
            if (view != null && view.isShown()) views.add(view);
        }
        Collections.reverse(views);
        views.sort(Comparator.comparingInt(view -> -type(view)));
        return views;
    }

    private static int type(View root) {
        return ((WindowManager.LayoutParams) root.getLayoutParams()).type;
    }

    private static boolean focusable(View root) {
        return (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    private static AccessibilityNodeInfo node(View root) {
        AccessibilityNodeInfo node = new AccessibilityNodeInfo(root);
        node.setQueryFromAppProcessEnabled(root, true);
        node.refresh();
        return node;
    }

    @Implementation
    protected AccessibilityNodeInfo getRootInActiveWindow() {
        for (View root : roots()) if (focusable(root)) return node(root);
        return null;
    }

    @Implementation
    protected List<AccessibilityWindowInfo> getWindows() {
        List<AccessibilityWindowInfo> windows = new ArrayList<>();
        boolean activeFound = false;
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
            int type = type(root);
            window.setType(type == WindowManager.LayoutParams.TYPE_INPUT_METHOD ? AccessibilityWindowInfo.TYPE_INPUT_METHOD
                    : type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW ? AccessibilityWindowInfo.TYPE_APPLICATION
                    : AccessibilityWindowInfo.TYPE_SYSTEM);
            AccessibilityNodeInfo node = node(root);
            // The window reaches its root through the same in-process connection as the node.
            window.setId(node.getWindowId());
            window.setConnectionId(node.getConnectionId());
            window.setLayer(roots.size() - i);
            boolean active = !activeFound && focusable(root);
            activeFound |= active;
            window.setActive(active);
            window.setFocused(active);
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            window.setRegionInScreen(new Region(at[0], at[1], at[0] + root.getWidth(), at[1] + root.getHeight()));
            windows.add(window);
        }
        return windows;
    }

    @Implementation
    protected Bitmap takeScreenshot() {
        Point size = new Point();
        DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = roots();
        Collections.reverse(roots);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
