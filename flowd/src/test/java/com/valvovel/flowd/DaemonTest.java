package com.valvovel.flowd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.valvovel.contract.Response;
import com.valvovel.flowmind.ui.MainActivity;
import com.valvovel.stubs.phone.RunningClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The daemon serves on the main thread, where UiAutomation reads the views; requests come from
 * another thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DaemonTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void sockets() {
        System.setProperty("phone.sockets", dir.getRoot().getPath());
    }

    @After
    public void defaultSockets() {
        System.clearProperty("phone.sockets");
    }

    private static void showShop() {
        // Views added through this context carry com.example.shop as their package, which the
        // check and observe tests expect to get back as the foreground package.
        Context shop = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return "com.example.shop"; }
        };
        TextView label = new TextView(shop);
        label.setText("Checkout");
        label.setBackgroundColor(Color.RED);
        shop.getSystemService(WindowManager.class).addView(label,
                new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION));
        // Runs the main looper's pending work so the window is attached and laid out before the
        // daemon reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LocalSocket connect() throws Exception {
        // Retries while the daemon is not yet listening: up to 502 attempts 10 ms apart, about 5
        // s, after which the last IOException is thrown.
        for (int tries = 0; ; tries++) {
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress("flowmind-flowd", LocalSocketAddress.Namespace.ABSTRACT));
                return socket;
            } catch (IOException notYet) {
                if (tries > 500) throw notYet;
                Thread.sleep(10);
            }
        }
    }

    private static Response call(String request) throws Exception {
        // One connection per request, closed once its response has been read.
        try (LocalSocket socket = connect()) {
            Framing.writeRequest(socket.getOutputStream(), request.getBytes(StandardCharsets.UTF_8));
            return Framing.readResponse(socket.getInputStream());
        }
    }

    /** Runs the daemon until talk, on another thread, has sent op=stop (or failed). */
    private static <T> T whileServing(Callable<T> talk) throws Exception {
        FutureTask<T> task = new FutureTask<>(() -> {
            // Blocks until the daemon accepts connections; this first connection is closed without
            // sending a request.
            connect().close();
            try {
                return talk.call();
            } catch (Throwable failed) {
                call("op=stop");
                throw failed;
            }
        });
        // The daemon must run on the test's own thread, where Robolectric's main looper and the
        // views are, so the requests go out from a new thread instead.
        new Thread(task).start();
        Daemon.main(new String[0]);
        // Reached only after Daemon.main returns; a failure in talk arrives here wrapped in an
        // ExecutionException.
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Each request on its own connection, then op=stop. */
    private static List<Response> serve(String... requests) throws Exception {
        return whileServing(() -> {
            List<Response> all = new ArrayList<>();
            for (String request : requests) all.add(call(request));
            // The result therefore holds one response per request plus the stop's, last.
            all.add(call("op=stop"));
            return all;
        });
    }

    private static JSONObject header(List<Response> answers, int index) throws Exception {
        return new JSONObject(answers.get(index).json);
    }

    private static String stdout(Callable<?> body) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Restored in finally so that a failing body does not leave System.out captured for later
        // tests.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            body.call();
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void healthThenStop() throws Exception {
        // The value is percent-decoded: r%201 comes back as "r 1".
        List<Response> answers = serve("op=health request_id=r%201");
        assertTrue(header(answers, 0).getBoolean("ok"));
        assertEquals("r 1", header(answers, 0).getString("request_id"));
        // Compared as exact text, so key order and the null request_id of a request without one
        // both count.
        assertEquals("{\"ok\":true,\"op\":\"stop\",\"request_id\":null}", answers.get(1).json);
    }

    @Test
    public void selftestPasses() throws Exception {
        JSONObject report = header(serve("op=selftest"), 0);
        assertTrue(report.toString(), report.getBoolean("ok"));
        assertTrue(report.getInt("total") > 0);
        assertEquals(report.getInt("total"), report.getInt("passed"));
    }

    @Test
    public void checkEvaluatesTheScreen() throws Exception {
        showShop();
        // The first separator is sent as %7C and the others as a raw |, so both forms must be
        // accepted.
        List<Response> answers = serve("op=check expect=foreground%7Ccom.example.shop",
                "op=check expect=exists|text|Pay",
                "op=check expect=text|class|android.widget.TextView|Checkout");
        assertTrue(header(answers, 0).getBoolean("satisfied"));
        assertEquals("com.example.shop", header(answers, 0).getString("observed"));
        assertFalse(header(answers, 1).getBoolean("satisfied"));
        assertEquals("0", header(answers, 1).getString("observed"));
        assertTrue(header(answers, 2).getBoolean("satisfied"));
    }

    @Test
    public void observeSendsElementsAndScreenshot() throws Exception {
        showShop();
        Response answer = serve("op=observe").get(0);
        JSONObject header = new JSONObject(answer.json);
        assertFalse(header.getBoolean("restricted"));
        assertEquals("com.example.shop", header.getString("package"));
        JSONArray elements = header.getJSONArray("elements");
        assertEquals(header.getInt("element_count"), elements.length());
        assertEquals("Checkout", elements.getJSONObject(0).getString("text"));
        Bitmap shot = BitmapFactory.decodeByteArray(answer.binary, 0, answer.binary.length);
        assertEquals(header.getInt("width"), shot.getWidth());
        // A red pixel at the centre needs real rendering, which is what GraphicsMode NATIVE on the
        // class provides.
        assertEquals(Color.RED, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
    }

    @Test
    public void observeOfValvovelIsRestricted() throws Exception {
        // With the app's own activity in front, observe must refuse and send no screenshot.
        Robolectric.buildActivity(MainActivity.class).setup();
        Response answer = serve("op=observe request_id=o1").get(0);
        JSONObject header = new JSONObject(answer.json);
        assertTrue(header.getBoolean("restricted"));
        assertEquals("valvovel_visible", header.getString("restricted_reason"));
        assertNull(answer.binary);
    }

    @Test
    public void badRequestsAreAnsweredWithTheirError() throws Exception {
        // The error codes below follow the order of these requests: "op" lacks '=' and %zz is not
        // a valid escape, so both give BAD_FIELD.
        List<Response> answers = serve("op=nope", "op=check expect=exists|rid", "op=check", "op", "op=health x=%zz");
        String[] codes = {"UNKNOWN_OP", "BAD_EXPECT", "BAD_EXPECT", "BAD_FIELD", "BAD_FIELD"};
        for (int i = 0; i < codes.length; i++) {
            assertFalse(header(answers, i).getBoolean("ok"));
            assertEquals(codes[i], header(answers, i).getString("error"));
        }
    }

    @Test
    public void clientModes() throws Exception {
        showShop();
        File shot = new File(dir.getRoot(), "shot.png");
        InputStream oldIn = System.in;
        // Persistent mode reads these lines; its op=stop is the one that ends the daemon, so
        // whileServing returns.
        System.setIn(new ByteArrayInputStream("op=health\nop=stop\n".getBytes(StandardCharsets.UTF_8)));
        String out;
        try (AutoCloseable clock = RunningClock.start()) {
            out = stdout(() -> whileServing(() -> {
                Client.main(new String[]{"--binary-out", shot.getPath(), "op=observe"});
                Client.main(new String[]{"--repeat", "2", "op=observe"});
                // This id never exists, so the wait runs out after 300 ms and reports
                // satisfied=false with observed=0.
                Client.main(new String[]{"--poll-wait", "--timeout-ms", "300", "expect=exists|rid|com.example.shop:id/never"});
                Client.main(new String[]{"--persistent"});
                return null;
            }));
        } finally {
            System.setIn(oldIn);
        }
        assertTrue(out, out.contains("HEADER {\"ok\":true,\"op\":\"observe\""));
        byte[] png = java.nio.file.Files.readAllBytes(shot.toPath());
        assertTrue(out, BitmapFactory.decodeByteArray(png, 0, png.length) != null);
        // nodes=1 because the shop window holds a single TextView.
        assertTrue(out, out.contains("REPEAT index=1 ") && out.contains(" nodes=1 "));
        assertTrue(out, out.contains("POLLWAIT ") && out.contains(" satisfied=false observed=0"));
        assertTrue(out, out.contains("PERSISTENT ready\n{\"ok\":true,\"op\":\"health\""));
        assertTrue(out, out.contains("{\"ok\":true,\"op\":\"stop\""));
    }

    @Test
    public void probeReachesUiAutomation() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String out = stdout(() -> {
            Probe.main(new String[0]);
            return null;
        });
        assertTrue(out, out.contains("PROBE root=ok package=com.valvovel.flowmind"));
        assertTrue(out, out.contains("PROBE screenshot=ok "));
        assertTrue(out, out.contains("PROBE windows=[AccessibilityWindowInfo["));
        assertTrue(out, out.contains("PROBE uiautomation=disconnected"));
    }
}
