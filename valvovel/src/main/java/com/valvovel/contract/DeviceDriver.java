/*
 * Defines what the package needs from a device backend: reading the screen as a Snapshot of
 * Elements, injecting keys, taps, swipes and text, launching apps, taking screenshots, and
 * reporting input, keyguard, screen, overlay and window state. The nested value classes store the
 * lists and arrays they are given without copying them. ScreenGuard is one caller. It judges
 * windowsForJudge, refreshes appLabels and launcherPackages once its cache period has passed,
 * keeps its previous data when these throw a RuntimeException, and treats null results as empty.
 * screenControlBlockReason is derived from injectionBlockReason, so an implementation need supply
 * only the latter.
 */
package com.valvovel.contract;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public interface DeviceDriver {
    public static final class Snapshot {
        public final String packageName;
        public final long atElapsedMs;
        public final List<Element> elements;
        public final int width;
        public final int height;
        public final boolean truncated;
        public final boolean contentHidden;

        public Snapshot(
                String packageName, long atElapsedMs, List<Element> elements,
                int width, int height, boolean truncated) {
            // The six-argument form always sets contentHidden to false.
            this(packageName, atElapsedMs, elements, width, height, truncated, false);
        }

        public Snapshot(
                String packageName, long atElapsedMs, List<Element> elements,
                int width, int height, boolean truncated, boolean contentHidden) {
            this.packageName = packageName;
            this.atElapsedMs = atElapsedMs;
            this.elements = elements;
            this.width = width;
            this.height = height;
            this.truncated = truncated;
            this.contentHidden = contentHidden;
        }

        public Element byId(String elementId) {
            // Linear scan that returns the first match, or null when no element matches. Each
            // element's id must be non-null, since equals is called on it.
            for (Element element : elements) if (element.id.equals(elementId)) return element;
            return null;
        }
    }

    public static final class Element {
        public final String id;
        public final String text;
        public final String description;
        /** Resource id; may be null. */
        public final String resourceId;
        /** View class name; may be null. */
        public final String className;
        public final int[] bounds;
        /** Bounds used for actions; may be null. */
        public final int[] actionBounds;
        public final boolean enabled;
        public final boolean editable;
        /** Password-style field. */
        public final boolean password;
        public final boolean clickable;
        public final boolean focused;

        public Element(
                String id, String text, String description,
                String resourceId, String className, int[] bounds, int[] actionBounds,
                boolean enabled, boolean editable, boolean password, boolean clickable, boolean focused) {
            this.id = id;
            this.text = text;
            this.description = description;
            this.resourceId = resourceId;
            this.className = className;
            this.bounds = bounds;
            this.actionBounds = actionBounds;
            this.enabled = enabled;
            this.editable = editable;
            this.password = password;
            this.clickable = clickable;
            this.focused = focused;
        }

        public Json.Obj toJson() {
            // Strings go through Json.Obj.put, so null fields become JSON null. Because of this
            // the shared keys are always present.
            Json.Obj out = new Json.Obj()
                .put("id", id).put("text", text).put("description", description)
                .put("resource_id", resourceId).put("class_name", className)
                .put("enabled", enabled).put("editable", editable).put("password", password)
                .put("clickable", clickable).put("focused", focused);
            // A null array leaves the key out entirely. raw is needed because Arr.toString is
            // already JSON, which put would quote as a string. Only indexes 0 to 3 are read, so an
            // array shorter than four entries throws ArrayIndexOutOfBoundsException.
            if (bounds != null) {
                out.raw("bounds", new Json.Arr()
                    .add(bounds[0]).add(bounds[1]).add(bounds[2]).add(bounds[3]).toString());
            }
            if (actionBounds != null) {
                out.raw("action_bounds", new Json.Arr()
                    .add(actionBounds[0]).add(actionBounds[1]).add(actionBounds[2]).add(actionBounds[3]).toString());
            }
            return out;
        }

        /** Key identifying the element by resource id, or else by text,
         *  description and class name. */
        public String selectorKey() {
            // String concatenation writes null parts as "null", and the NUL characters keep
            // adjacent fields apart. For example, text "OK" with no description and class "Button"
            // gives "text:OK\0null\0Button".
            if (resourceId != null && !resourceId.isEmpty()) return "rid:" + resourceId;
            return "text:" + text + "\0" + description + "\0" + className;
        }
    }

    /** Android key codes. */
    public static final int KEYCODE_BACK = 4;
    public static final int KEYCODE_HOME = 3;
    public static final int KEYCODE_ENTER = 66;
    public static final int KEYCODE_WAKEUP = 224;
    public static final int KEYCODE_SLEEP = 223;
    public static final int KEYCODE_DEL = 67;
    public static final int KEYCODE_FORWARD_DEL = 112;
    public static final int KEYCODE_APP_SWITCH = 187;

    /** Sends a key event by code. */
    void key(int keyCode) throws Exception;

    /** Taps at x,y; longPress makes it a long press. */
    void tap(int x, int y, boolean longPress) throws Exception;

    /**
     * Single-method interface, so a lambda or method reference can serve as the gate passed to
     * typeText.
     */
    interface InjectionGate { boolean allowed(); }

    /** Failure at one stage of an IME text path. */
    final class ImeStageFailure extends Exception {
        public final String stage, code, restore;
        public final boolean commitMayHaveHappened;
        public ImeStageFailure(String stage, String code, boolean commitMayHaveHappened,
                               String restore, Throwable cause) {
            // The code doubles as the exception message, so getMessage() returns it. stage and
            // restore are stored exactly as given.
            super(code, cause);
            this.stage = stage;
            this.code = code;
            this.commitMayHaveHappened = commitMayHaveHappened;
            this.restore = restore;
        }
    }

    int typeText(String text, boolean imeSupport, String restoreImeId, InjectionGate gate) throws Exception;

    void swipe(int x1, int y1, int x2, int y2, int durationMs) throws Exception;

    /** Launches an app by package name. */
    String launch(String packageName) throws Exception;

    /** PNG bytes of the current screen. */
    byte[] screenshotPng() throws Exception;

    /** Why input injection is blocked. */
    String injectionBlockReason();

    /** The injection block reason when it also blocks screen control, otherwise null. */
    default String screenControlBlockReason() {
        String reason = injectionBlockReason();
        // The reason is passed through unchanged, so callers see the same text that
        // injectionBlockReason returns.
        return DeviceSafety.blocksScreenControl(reason) ? reason : null;
    }
    long humanInputElapsedMs();
    long inputRevision();
    String beginInputObservation();

    long eventCounter();
    boolean awaitEvent(long afterCounter) throws InterruptedException;
    /** Whether the keyguard is locked. */
    Boolean keyguardLocked();
    /**
     * A Boxed Boolean, like keyguardLocked, so a caller must handle null before unboxing or get a
     * NullPointerException.
     */
    Boolean screenOn();
    boolean contextAvailable();
    final class OverlayState {
        public final boolean available, occluded;
        public final int type, layer;
        public final int[] bounds;
        /**
         * The bounds array is kept by reference, so later changes to the caller's array show
         * through.
         */
        public OverlayState(boolean available, boolean occluded, int type, int layer, int[] bounds) {
            this.available = available; this.occluded = occluded;
            this.type = type; this.layer = layer; this.bounds = bounds;
        }
    }
    OverlayState overlayAt(int x, int y);
    void setInjectionGuard(BooleanSupplier guard);
    void dismissUnsecuredKeyguard() throws Exception;

    /** Installed packages mapped to their labels; empty by default. */
    default Map<String, String> appLabels(Set<String> requestedPackages) { return Collections.emptyMap(); }

    /** Launcher packages; empty by default. */
    default Set<String> launcherPackages() { return Collections.emptySet(); }

    /** Windows for the window judge. */
    List<WindowJudge.Window> windowsForJudge();

    Snapshot snapshot();
    String foregroundPackage();
}
