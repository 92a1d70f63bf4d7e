package com.valvovel.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvovel.flowmind.BridgeService;
import com.valvovel.flowmind.ui.MainActivity;
import com.valvovel.stubs.camera.PhoneCamera;
import com.valvovel.stubs.keystore.SoftKeyStore;
import com.valvovel.stubs.pairing.PhonePairingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone: runs the app's launcher activity inside a Robolectric sandbox (SDK 35,
 * native graphics, the app's manifest and resources as the tests use them) and takes plain steps
 * from the command line, printing each step and the texts on screen after it:
 * {@code tap <id>}, {@code type <id> <text>}, {@code back}, {@code wait <ms>}, {@code until <id or text>}
 * ({@code -} for a text or a wait: a line of standard input),
 * {@code shot <file.png>}, {@code intent <ROUTE>}, {@code open} (from the app's icon), and
 * {@code setting <secure|global> <name> <value>} for what the owner would change in the Settings
 * app, {@code grant <permission>} as adb would,
 * {@code broadcast <action>} as the system sends it, {@code notify} and {@code reply <text>} for the
 * notification shade, {@code scan <text>} for what the camera sees, {@code prefs <name>} to print
 * one of the app's saved preference files. Activities and services the app starts are started, and
 * results returned, as the system would. {@code --debug} first runs the app as a debug build is
 * installed (debuggable). With {@code --main <class> [args...]} it runs that class's main instead,
 * on the sandbox's main thread with the launcher activity on screen and the clock running
 * ({@link RunningClock}); {@code --home} first puts the phone's home screen in front.
 */
public final class Phone {
    private static final String ARGS = "phone.args";

    public static void main(String[] args) {
        // The sandbox loads its own copy of every class, so the arguments travel as a property.
        System.setProperty(ARGS, String.join("\u001f", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    // The phone's shadows: what Robolectric lacks here is added to this list.
    @Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = {PhoneCamera.class, PhoneCamera.Viewfinder.class})
    public static class Session {
        /** The app's activities, the one on screen last, each with the request code it was started for. */
        private final List<Shown> stack = new ArrayList<>();
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;
        private ShadowActivity.PermissionsRequest lastPermission;
        private int toasts;
        private final Set<Notification> notified = new HashSet<>();
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        private Thread input;

        @Test
        public void run() throws Throwable {
            String joined = System.getProperty(ARGS, "");
            List<String> args = joined.isEmpty() ? List.of() : Arrays.asList(joined.split("\u001f", -1));
            boolean home = !args.isEmpty() && args.get(0).equals("--home");
            if (home) args = args.subList(1, args.size());
            // The phone is on Wi-Fi with internet access.
            ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
            grantInstallPermissions();
            SoftKeyStore.install();
            BridgeService.pairing = new PhonePairingService();
            if (!args.isEmpty() && args.get(0).equals("--debug")) {
                args = args.subList(1, args.size());
                debuggable();
            }
            launch(main(null), -1);
            idle(0);
            if (home) home();
            if (!args.isEmpty() && args.get(0).equals("--main")) {
                runMain(args.get(1), args.subList(2, args.size()).toArray(new String[0]));
                return;
            }
            System.out.println("> start");
            report();
            for (int i = 0; i < args.size(); ) {
                String step = args.get(i++);
                List<String> operands = new ArrayList<>();
                int count = switch (step) {
                    case "tap", "wait", "until", "shot", "intent", "grant", "broadcast", "reply", "scan", "prefs" -> 1;
                    case "type" -> 2;
                    case "setting" -> 3;
                    case "back", "open", "notify" -> 0;
                    default -> throw new IllegalArgumentException("unknown step: " + step);
                };
                for (int k = 0; k < count; k++) operands.add(args.get(i++));
                System.out.println("> " + step + (operands.isEmpty() ? "" : " " + String.join(" ", operands)));
                step(step, operands);
                report();
            }
        }

        private void step(String step, List<String> operands) throws Exception {
            Activity activity = top().get();
            Application app = RuntimeEnvironment.getApplication();
            switch (step) {
                case "tap" -> {
                    // As a touch does, the tap lands on the nearest clickable view holding it.
                    View view = find(operands.get(0));
                    while (view != null && !view.isClickable()) {
                        view = view.getParent() instanceof View parent ? parent : null;
                    }
                    // performClick runs the click listener without touch events, so a view that
                    // acts only on touch does nothing here, unlike under a finger.
                    if (view == null) System.out.println("  no view " + operands.get(0) + " on screen");
                    else if (!view.isEnabled()) System.out.println("  " + operands.get(0) + " is disabled");
                    else view.performClick();
                }
                case "type" -> {
                    View view = find(operands.get(0));
                    // "-" takes the text from a line of standard input (what the owner read elsewhere).
                    String text = operands.get(1).equals("-") ? line() : operands.get(1);
                    // The text replaces the field's in one change, not key by key as a keyboard
                    // types it, so text watchers see a single change.
                    if (view instanceof EditText edit && edit.isEnabled()) edit.setText(text);
                    else System.out.println("  no enabled text field " + operands.get(0) + " on screen");
                }
                case "back" -> activity.onBackPressed();
                case "open" -> {
                    // The owner goes to the home screen and taps the app's icon: the app's task comes
                    // back as it was (the launcher activity is singleTask), or starts anew once it has left.
                    if (activity.isFinishing()) launch(main(null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), -1);
                    else top().pause().stop().restart().resume().windowFocusChanged(true);
                }
                // As `adb shell pm grant` would.
                case "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(operands.get(0));
                case "setting" -> {
                    // The owner leaves for the Settings app, changes one value and comes back.
                    top().pause();
                    setting(activity, operands.get(0), operands.get(1), operands.get(2));
                    top().resume();
                }
                // "-": until a line (Enter) on standard input, once another side has acted.
                case "wait" -> {
                    if (operands.get(0).equals("-")) line();
                    else idle(Long.parseLong(operands.get(0)));
                }
                case "until" -> {
                    // Lets time pass until that view is on screen (another side acting meanwhile), at most 2 minutes.
                    for (int t = 0; t < 1200 && find(operands.get(0)) == null; t++) idle(100);
                    if (find(operands.get(0)) == null) System.out.println("  no view " + operands.get(0) + " came");
                }
                case "shot" -> shot(activity, operands.get(0));
                case "intent" -> launch(main(operands.get(0))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), -1);
                // As the system sends it: to the receivers the manifest registers for it.
                case "broadcast" -> app.sendBroadcast(new Intent(
                        operands.get(0).contains(".") ? operands.get(0) : "android.intent.action." + operands.get(0)));
                case "notify" -> notifications(app);
                case "reply" -> reply(app, operands.get(0));
                case "scan" -> PhoneCamera.show(operands.get(0));
                case "prefs" -> new TreeMap<>(app.getSharedPreferences(operands.get(0), 0).getAll())
                        .forEach((key, value) -> System.out.println("  " + key + " = " + value));
                default -> throw new IllegalStateException(step);
            }
            idle(0);
        }

        private record Shown(ActivityController<? extends Activity> controller, int requestCode) {
        }

        private ActivityController<? extends Activity> top() {
            return stack.get(stack.size() - 1).controller;
        }

        private static Intent main(String route) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            if (route != null) intent.putExtra(MainActivity.EXTRA_ROUTE, route);
            return intent;
        }

        /** Brings an activity of the app on screen, over the one there, or alone when the intent clears the task. */
        private void launch(Intent intent, int requestCode) throws Exception {
            boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            for (int i = stack.size() - 1; i >= 0; i--) {
                // Only the one on screen is still resumed; the others are stopped.
                ActivityController<? extends Activity> below = stack.get(i).controller;
                if (i == stack.size() - 1 && !below.get().isDestroyed()) below.pause().stop();
                if (!clear) break;
                if (!below.get().isDestroyed()) below.destroy();
            }
            if (clear) stack.clear();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Every launch without CLEAR_TASK stacks a new instance, even of a singleTask activity
            // already here; the system would bring that one forward instead.
            stack.add(new Shown(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true), requestCode));
        }

        /**
         * Does as the system would with what the app asked for: starts the app's activities and
         * services, closes a finished activity and returns its result. True when it did anything.
         */
        private boolean follow() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric hands the latest first: taken in the order they were started.
            List<ShadowActivity.IntentForResult> activities = new ArrayList<>();
            for (ShadowActivity.IntentForResult i; (i = shadowOf(app).getNextStartedActivityForResult()) != null; ) activities.add(0, i);
            boolean acted = !activities.isEmpty();
            for (ShadowActivity.IntentForResult started : activities) {
                ComponentName component = started.intent.getComponent();
                System.out.println("  opened: " + started.intent);
                // Activities of other packages are only printed, never started, while a phone
                // would open them.
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    launch(started.intent, started.requestCode);
                }
            }
            shadowOf(app).clearNextStartedActivities();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; acted = true) {
                System.out.println("  started service: " + started);
                ComponentName component = started.getComponent();
                if (component == null || !component.getPackageName().equals(app.getPackageName())) continue;
                ServiceController<? extends Service> service = services.get(component.getClassName());
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), started).create();
                    services.put(component.getClassName(), service);
                }
                service.withIntent(started).startCommand(0, ++startId);
            }
            if (stack.size() > 1 && top().get().isFinishing()) {
                Shown finished = stack.remove(stack.size() - 1);
                Activity done = finished.controller.get();
                finished.controller.pause().stop().destroy();
                if (finished.requestCode >= 0) {
                    shadowOf(top().get()).receiveResult(finished.controller.getIntent(),
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                top().restart().resume().windowFocusChanged(true);
                acted = true;
            }
            return acted;
        }

        /** As a debug build is installed: the app's manifest is left as it is, its installed flags say debuggable. */
        private static void debuggable() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }

        /** The shade: each posted notification's title, text and actions. */
        private static void notifications(Application app) {
            StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
            if (posted.length == 0) System.out.println("  no notifications");
            for (StatusBarNotification item : posted) {
                Bundle extras = item.getNotification().extras;
                CharSequence text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT, extras.getCharSequence(Notification.EXTRA_TEXT));
                System.out.println("  notification " + item.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + (text == null ? "" : "\n    " + text.toString().replace("\n", "\n    ")));
                for (Notification.Action action : actions(item)) {
                    System.out.println("    [" + action.title + "]" + (action.getRemoteInputs() != null ? " takes a reply" : ""));
                }
            }
        }

        private static Notification.Action[] actions(StatusBarNotification item) {
            Notification.Action[] actions = item.getNotification().actions;
            return actions == null ? new Notification.Action[0] : actions;
        }

        /** Types the text into the first notification action that takes a reply, and sends it. */
        private static void reply(Application app, String text) throws Exception {
            // The first action with a reply field is used, and every field in it gets the same
            // text; on a phone the owner picks the action.
            for (StatusBarNotification item : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                for (Notification.Action action : actions(item)) {
                    if (action.getRemoteInputs() == null) continue;
                    Bundle typed = new Bundle();
                    for (RemoteInput input : action.getRemoteInputs()) typed.putCharSequence(input.getResultKey(), text);
                    Intent fillIn = new Intent();
                    RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
                    action.actionIntent.send(app, 0, fillIn);
                    return;
                }
            }
            System.out.println("  no notification takes a reply");
        }

        /** The next line of standard input, time passing until it comes; null at its end. */
        private String line() throws Exception {
            if (input == null) {
                input = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                        for (String line; (line = in.readLine()) != null; ) lines.add(line);
                    } catch (IOException ignored) {
                        // The input ended.
                    }
                }, "stdin");
                input.setDaemon(true);
                input.start();
            }
            while (lines.isEmpty() && input.isAlive()) idle(100);
            return lines.poll();
        }

        /** Install grants what the manifest asks for, except what the owner answers at run time
         *  (dangerous permissions) or adb grants (the {@code grant} step). */
        private static void grantInstallPermissions() throws Exception {
            // Only these are held back: any other dangerous permission the manifest asks for is
            // granted at install here, whereas a phone asks the owner at run time.
            Set<String> notAtInstall = Set.of(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_SECURE_SETTINGS);
            Application app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String name : info.requestedPermissions) {
                if (!notAtInstall.contains(name)) shadowOf(app).grantPermissions(name);
            }
        }

        private static void setting(Activity activity, String table, String name, String value) throws Exception {
            ContentResolver resolver = activity.getContentResolver();
            switch (table) {
                case "secure" -> Settings.Secure.putString(resolver, name, value);
                case "global" -> Settings.Global.putString(resolver, name, value);
                default -> throw new IllegalArgumentException("setting table: secure or global");
            }
            // Only turning a service on is handled; one dropped from the list stays created and is
            // never unbound, as the system would unbind it.
            if (!name.equals(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)) return;
            // The system binds each accessibility service turned on; the app's get connected here.
            for (String flat : value.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(flat);
                if (component == null || !component.getPackageName().equals(activity.getPackageName())) continue;
                Service service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
                Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
                connected.setAccessible(true);
                connected.invoke(service);
            }
        }

        /** Lets {@code ms} pass on the sandbox's clock and in real time, so background work lands. */
        private void idle(long ms) throws Exception {
            for (long passed = 0; passed < ms; passed += 20) {
                sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                follow();
            }
            do shadowOf(Looper.getMainLooper()).idle(); while (follow());
        }

        /** On the main thread, where UiAutomation reads the views, with the clock running. */
        private void runMain(String name, String[] args) throws Throwable {
            Method main = Class.forName(name).getMethod("main", String[].class);
            try (AutoCloseable clock = RunningClock.start()) {
                main.invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /** The phone's home screen in front, as pressing home shows it: the launcher's window
         *  (another package) with the installed apps' icons and labels; the app goes to the background. */
        private void home() throws Exception {
            top().pause().stop();
            // As the system does for a stopped activity, its window is no longer shown.
            top().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
            Context launcher = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override public String getPackageName() { return "com.android.launcher3"; }
            };
            PackageManager pm = launcher.getPackageManager();
            LinearLayout screen = new LinearLayout(launcher);
            screen.setBackgroundColor(0xFF1E3A5F);
            screen.setPadding(48, 96, 48, 0);
            for (ResolveInfo app : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                TextView icon = new TextView(launcher);
                icon.setText(app.loadLabel(pm));
                icon.setTextColor(Color.WHITE);
                icon.setGravity(Gravity.CENTER);
                icon.setCompoundDrawablesWithIntrinsicBounds(null, app.loadIcon(pm), null, null);
                screen.addView(icon);
            }
            launcher.getSystemService(WindowManager.class).addView(screen,
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION));
            idle(0);
        }

        /** The first view on screen with this id name (the app's, else android's), or else with this text or hint. */
        private View find(String name) {
            if (top().get().isFinishing()) return null;
            Activity activity = top().get();
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
            for (View root : roots()) {
                View found = find(root, id, name);
                if (found != null) return found;
            }
            return null;
        }

        private static View find(View view, int id, String text) {
            if (!view.isShown()) return null;
            if (id != 0 ? view.getId() == id
                    : view instanceof TextView t && (t.getText().toString().equals(text)
                            || t.getText().length() == 0 && t.getHint() != null && t.getHint().toString().equals(text))) return view;
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), id, text);
                    if (found != null) return found;
                }
            }
            return null;
        }

        /** The latest dialog on top, then the activity's window. */
        private List<View> roots() {
            List<View> roots = new ArrayList<>();
            // Only the latest dialog is searched; an earlier one still showing or a popup window
            // is not, though a phone shows them.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
            if (!top().get().isDestroyed()) roots.add(top().get().getWindow().getDecorView());
            return roots;
        }

        private void report() {
            Activity activity = top().get();
            if (activity.isFinishing()) {
                System.out.println("  (the app has left the screen)");
                return;
            }
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                System.out.println("  (secure window: screenshots come out blank)");
            }
            for (View root : roots()) print(root);
            for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (notified.add(n)) System.out.println("  notified: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            }
            ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
            if (permission != null && permission != lastPermission) {
                System.out.println("  asks for: " + String.join(", ", permission.requestedPermissions));
            }
            lastPermission = permission;
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                // Each toast's own text: ShadowToast tells only the latest one's.
                System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
            }
        }

        /** One line per text on screen, led by the id to tap it by, if it has one. */
        private static void print(View view) {
            if (!view.isShown()) return;
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
            String state = view.isEnabled() ? "" : " (disabled)";
            if (view instanceof EditText edit) {
                System.out.println("  " + (id != null ? id : edit.getHint()) + ": [" + edit.getText() + "]" + state);
            } else if (view instanceof TextView text && text.getText().length() > 0) {
                String shown = text.getText().toString().replace("\n", "\n    ");
                System.out.println("  " + (id != null ? id + ": " : "") + shown + state);
            } else if (id != null && (view.isClickable() || view.getContentDescription() != null)) {
                String desc = view.getContentDescription() != null ? " (" + view.getContentDescription() + ")" : "";
                System.out.println("  " + id + ":" + desc + state);
            }
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }

        /** A PNG of the activity's window; a secure window comes out black, as on a phone. */
        private static void shot(Activity activity, String name) throws Exception {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                bitmap.eraseColor(Color.BLACK);
            } else {
                decor.draw(new Canvas(bitmap));
            }
            File file = new File(name).isAbsolute() ? new File(name) : new File(System.getProperty("phone.cwd", "."), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + file);
        }

        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
