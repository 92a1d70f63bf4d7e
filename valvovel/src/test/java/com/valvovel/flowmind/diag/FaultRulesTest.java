package com.valvovel.flowmind.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valvovel.flowmind.BridgeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The fault log: the watch the bridge service runs, the writer, the tail and the summary. */
@RunWith(RobolectricTestRunner.class)
public class FaultRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bridgeServiceWatchesTheScreenWhileItRuns() {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Reset in finally so later tests get no observer.
        FaultLog.testObserver = seen::add;
        try {
            ServiceController<BridgeService> service = Robolectric.buildService(BridgeService.class).create();
            // Logged while the service runs; the screen-on after destroy must not be, so the
            // receiver goes away on destroy.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // Broadcasts are delivered only when the main looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            FaultLog.testObserver = null;
        }
        List<String> screen = new ArrayList<>();
        for (String line : seen) if (line.contains("\"k\":\"screen\"")) screen.add(line);
        assertEquals(1, screen.size());
        assertTrue(screen.get(0).endsWith("\"on\":false}"));
    }

    @Test
    public void writerRotatesIntoOnePreviousFile() throws Exception {
        File dir = new File(folder.getRoot(), "log");
        String a = "a".repeat(30), b = "b".repeat(30), c = "c".repeat(30), d = "d".repeat(30);
        // With a limit of 70, two 30-char lines fit in one file and a third does not. So c rotates
        // a and b into the previous file.
        FaultLogWriter writer = new FaultLogWriter(dir, 70);
        writer.append(a);
        writer.append(b);
        writer.append(c);
        assertEquals(Arrays.asList(a, b, c), writer.tail(10));
        assertEquals(Arrays.asList(c), writer.tail(1));
        // A new writer continues the size of the file it finds.
        FaultLogWriter reopened = new FaultLogWriter(dir, 70);
        // d still fits after c; a then rotates, and the previous file c, d replaces a, b.
        reopened.append(d);
        reopened.append(a);
        // The first writer reads the same files, so it sees what the reopened one wrote.
        assertEquals(Arrays.asList(c, d, a), writer.tail(10));
        // A line larger than the limit still goes into an empty file.
        FaultLogWriter small = new FaultLogWriter(new File(folder.getRoot(), "small"), 10);
        // The 30-char line goes into the empty file despite the limit of 10; "x" then rotates.
        small.append(a);
        small.append("x");
        assertEquals(Arrays.asList(a, "x"), small.tail(5));
        assertEquals(0, small.tail(0).size());
    }

    @Test
    public void encodeKeepsOnlyTheClosedVocabulary() {
        // A double becomes "?", as does "id 123456". The pair keyed "Bad", the empty and null
        // values and the unpaired trailing "odd" are dropped.
        assertEquals("{\"t\":1000,\"up\":20,\"k\":\"net\",\"type\":\"wifi\",\"n\":5,\"ok\":true,"
                        + "\"f\":\"?\",\"id\":\"?\",\"gen\":12345678,\"code\":\"FLOWD_RPC_UNAVAILABLE\"}",
                FaultLogWriter.encode(1000, 20, "net", "type", "wifi", "n", 5, "ok", true,
                        "f", 1.5, "Bad", "x", "e", "", "z", null, "id", "id 123456",
                        "gen", 12345678L, "code", "FLOWD_RPC_UNAVAILABLE", "odd"));
        // "gen12345" gives "?" while "a1b2c3d4" passes; a leading digit, 41 characters or
        // non-ASCII also give "?".
        assertEquals("?", FaultLogWriter.category("gen12345"));
        assertEquals("a1b2c3d4", FaultLogWriter.category("a1b2c3d4"));
        assertEquals("?", FaultLogWriter.category("1abc"));
        assertEquals("?", FaultLogWriter.category("a".repeat(41)));
        assertEquals("?", FaultLogWriter.category("配对"));
    }

    private static String line(long up, String kind, Object... fields) {
        // t is always 5000 ms past up.
        return FaultLogWriter.encode(5000 + up, up, kind, fields);
    }

    @Test
    public void tailMergesRepeatsWithinAGeneration() {
        // The three wifi records before process_start merge into the first: n 3, span 4000 − 1000
        // = 3000, although 2000 came last. Identical act_start lines stay separate, and wifi after
        // process_start starts anew.
        List<String> out = FaultTail.compact(Arrays.asList(
                line(1000, "net", "type", "wifi"),
                line(4000, "net", "type", "wifi"),
                line(2000, "net", "type", "wifi"),
                line(2500, "net", "type", "cellular"),
                line(3000, "act_start", "seq", 1),
                line(3000, "act_start", "seq", 1),
                line(5000, "process_start", "vc", 1),
                line(6000, "net", "type", "wifi")), 10);
        assertEquals(Arrays.asList(
                line(1000, "net", "type", "wifi").replace("}", ",\"n\":3,\"span_ms\":3000}"),
                line(2500, "net", "type", "cellular"),
                line(3000, "act_start", "seq", 1),
                line(3000, "act_start", "seq", 1),
                line(5000, "process_start", "vc", 1),
                line(6000, "net", "type", "wifi")), out);
        // An evicted record takes no later repeats.
        assertEquals(Arrays.asList(line(3, "net", "type", "wifi")), FaultTail.compact(Arrays.asList(
                line(1, "net", "type", "wifi"), line(2, "screen", "on", true),
                line(3, "net", "type", "wifi")), 1));
    }

    @Test
    public void summarySelectsTheNewestPendingGeneration() throws Exception {
        List<String> lines = Arrays.asList(
                "{\"k\":\"act_start\",\"gen\":1}",
                "{\"k\":\"net\"}",
                "{\"k\":\"channel_open\",\"gen\":2}",
                "not json",
                "{\"k\":\"session_failed\",\"gen\":2}",
                "{\"k\":\"channel_open\",\"gen\":3}",
                "{\"k\":\"session_failed\",\"gen\":3}");
        // Generation 3 is still open and 1 is at the marker, so 2 is picked; non-JSON lines and
        // records without gen are left out.
        FaultSummary.Result result = FaultSummary.build(lines, 3, 1, 0, 100_000);
        assertEquals(2, result.forGeneration);
        assertEquals(2, result.summary.getLong("for_generation"));
        assertFalse(result.summary.getBoolean("truncated"));
        assertEquals("[{\"k\":\"channel_open\",\"gen\":2},{\"k\":\"session_failed\",\"gen\":2}]",
                result.summary.getJSONArray("records").toString());
        // At marker 2 there is nothing pending.
        assertNull(FaultSummary.build(lines, 3, 2, 0, 100_000));
        assertNull(FaultSummary.build(lines, 3, 1, 99_000, 100_000));
        // A marker at or above the open generation means the counter restarted.
        assertEquals(2, FaultSummary.build(lines, 3, 7, 99_000, 100_000).forGeneration);
    }

    @Test
    public void trimDropsRoutineRecordsFirstThenTheOldest() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        // 41 small records are one too many; the routine act_end at index 3 goes first and the 40
        // net records keep their order.
        for (int i = 0; i < 40; i++) records.add(new JSONObject().put("k", "net").put("i", i));
        records.add(3, new JSONObject().put("k", "act_end").put("ok", true).put("status", "executed"));
        assertTrue(FaultSummary.trim(records));
        assertEquals(40, records.size());
        assertEquals(0, records.get(0).getInt("i"));
        assertEquals(3, records.get(3).getInt("i"));

        List<JSONObject> large = new ArrayList<>();
        // About 1500 chars each is too large for three; the oldest goes, and a second trim removes
        // nothing and returns false.
        for (int i = 0; i < 3; i++) large.add(new JSONObject().put("k", "net").put("i", i).put("x", "y".repeat(1500)));
        assertTrue(FaultSummary.trim(large));
        assertEquals(2, large.size());
        assertEquals(1, large.get(0).getInt("i"));
        assertFalse(FaultSummary.trim(large));

        assertTrue(FaultSummary.routine(new JSONObject().put("k", "media").put("ok", true)));
        assertFalse(FaultSummary.routine(new JSONObject().put("k", "media").put("ok", false)));
        // Being late makes an otherwise routine act_end worth keeping.
        assertFalse(FaultSummary.routine(new JSONObject().put("k", "act_end").put("ok", true)
                .put("status", "executed").put("late", true)));
    }
}
