package com.valvovel.flowd;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfTestTest {
    @Test
    public void everyCasePasses() throws Exception {
        JSONObject report = new JSONObject(SelfTest.run());
        assertTrue(report.toString(2), report.getBoolean("ok"));
        assertTrue(report.getInt("total") > 0);
    }
}
