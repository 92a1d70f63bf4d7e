package com.valvovel.flowmind.diag;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RpcFaultsTest {
    private final List<JSONObject> records = new ArrayList<>();
    private final RpcFaults faults = new RpcFaults();

    @Before
    public void observe() {
        // t and up vary with the clock, so only the rest is compared; a line that is not JSON
        // fails the test.
        FaultLog.testObserver = line -> {
            try {
                JSONObject record = new JSONObject(line);
                record.remove("t");
                record.remove("up");
                records.add(record);
            } catch (Exception e) {
                throw new AssertionError(line, e);
            }
        };
    }

    @After
    public void unobserve() {
        FaultLog.testObserver = null;
    }

    @Test
    public void permitRecords() throws Exception {
        JSONObject renew = new JSONObject().put("control_generation", 3);
        JSONObject ok = new JSONObject().put("ok", true);
        faults.done("renew", faults.begin("renew", 3), renew, ok);
        // A grant for a generation already granted is logged only once.
        faults.done("renew", faults.begin("renew", 3), renew, ok);     // same generation: once
        // Rejections are logged even for that generation. Missing fields default to reason
        // "unknown", -1 and rtt 0.
        faults.done("renew", faults.begin("renew", 3), renew, new JSONObject()
                .put("ok", false).put("error", "PERMIT_EXPIRED").put("late_ms", 12));
        faults.done("revoke", faults.begin("revoke", 3), new JSONObject()
                .put("scope_fields", new JSONObject().put("control_generation", 3)), ok);
        // Without scope_fields the generation logs as -1.
        faults.done("revoke", faults.begin("revoke", 3), new JSONObject(), ok);
        // Other methods log nothing.
        faults.done("other", faults.begin("other", 3), renew, ok);
        expect("{\"k\":\"permit_granted\",\"cgen\":3}",
                "{\"k\":\"permit_rejected\",\"cgen\":3,\"error\":\"PERMIT_EXPIRED\",\"reason\":\"unknown\","
                        + "\"late_ms\":12,\"retired_ago_ms\":-1,\"since_input_ms\":-1,\"rtt_ms\":0}",
                "{\"k\":\"permit_revoke\",\"cgen\":3}",
                "{\"k\":\"permit_revoke\",\"cgen\":-1}");
    }

    @Test
    public void actAndMediaRecords() throws Exception {
        JSONObject act = new JSONObject().put("timeout_ms", 10_000);
        long[] first = faults.begin("act", 7);
        // Moves the clock the durations are taken from.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 15_000);
        faults.done("act", first, act, new JSONObject().put("ok", true).put("status", "done"));
        long[] second = faults.begin("act", 7);
        // 15 000 ms against a 10 000 ms timeout is not yet late; 15 001 ms is.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 15_001);
        // permit_reason is logged as reason.
        faults.done("act", second, act, new JSONObject().put("ok", false).put("permit_reason", "revoked"));
        long[] third = faults.begin("act", 7);
        // A thrown call logs FLOWD_RPC_UNAVAILABLE and the exception's simple class name, without
        // timeout or late.
        faults.failed("act", third, new java.io.IOException());
        // Logs nothing, yet its begin still takes seq 4, so cancel gets 5.
        faults.failed("renew", faults.begin("renew", 7), new java.io.IOException());
        faults.done("cancel", faults.begin("cancel", 7), act, new JSONObject().put("ok", true));
        long[] media = faults.begin("media", 7);
        // A null error means ok; both media records share the seq of their one begin.
        faults.media("screenshot", media, null);
        faults.media("screenshot", media, new IllegalStateException());
        expect("{\"k\":\"act_start\",\"seq\":1,\"gen\":7}",
                "{\"k\":\"act_end\",\"seq\":1,\"ok\":true,\"status\":\"done\",\"dur_ms\":15000,\"timeout_ms\":10000,\"late\":false}",
                "{\"k\":\"act_start\",\"seq\":2,\"gen\":7}",
                "{\"k\":\"act_end\",\"seq\":2,\"ok\":false,\"reason\":\"revoked\",\"dur_ms\":15001,\"timeout_ms\":10000,\"late\":true}",
                "{\"k\":\"act_start\",\"seq\":3,\"gen\":7}",
                "{\"k\":\"act_end\",\"seq\":3,\"ok\":false,\"error\":\"FLOWD_RPC_UNAVAILABLE\",\"failure\":\"IOException\",\"dur_ms\":0}",
                "{\"k\":\"act_cancel\",\"seq\":5,\"ok\":true}",
                "{\"k\":\"media\",\"seq\":6,\"op\":\"screenshot\",\"ok\":true,\"dur_ms\":0}",
                "{\"k\":\"media\",\"seq\":6,\"op\":\"screenshot\",\"ok\":false,\"failure\":\"IllegalStateException\",\"dur_ms\":0}");
    }

    private void expect(String... lines) {
        List<String> actual = new ArrayList<>();
        for (JSONObject record : records) actual.add(record.toString());
        assertEquals(Arrays.asList(lines), actual);
    }
}
