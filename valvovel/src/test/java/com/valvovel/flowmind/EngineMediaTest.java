package com.valvovel.flowmind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class EngineMediaTest {
    private static final String BACKEND = "b1";

    @Test
    public void scopeChecksEachOp() throws Exception {
        // "media" and "view_observe" need a viewer at control generation 0. "observe" needs an
        // agent at generation 1. The tunnel generation must equal the one passed in (4), and the
        // backend must match; null is denied.
        assertEquals("media", EngineMedia.checkScope(request("media", "viewer", 0), 4, BACKEND));
        assertEquals("view_observe", EngineMedia.checkScope(request("view_observe", "viewer", 0), 4, BACKEND));
        assertEquals("observe", EngineMedia.checkScope(request("observe", "agent", 1), 4, BACKEND));
        denied(request("observe", "viewer", 1), 4, BACKEND);
        denied(request("observe", "agent", 0), 4, BACKEND);
        denied(request("media", "agent", 0), 4, BACKEND);
        denied(request("view_observe", "", 0), 4, BACKEND);
        denied(request("act", "viewer", 1), 4, BACKEND);
        denied(request("media", "viewer", 0), 5, BACKEND);
        denied(request("media", "viewer", 0), 4, "b2");
        denied(request("media", "viewer", 0), 4, null);
        JSONObject noScope = request("media", "viewer", 0);
        noScope.remove("scope");
        denied(noScope, 4, BACKEND);
        JSONObject split = request("media", "viewer", 0);
        // The scope string and scope_fields must agree field for field.
        split.getJSONObject("scope_fields").put("device_id", "d2");
        denied(split, 4, BACKEND);
        JSONObject noOwner = request("media", "viewer", 0);
        // An empty owner id is denied even when both copies agree.
        noOwner.put("scope", new JSONObject(noOwner.getString("scope")).put("owner_id", "").toString());
        noOwner.getJSONObject("scope_fields").put("owner_id", "");
        denied(noOwner, 4, BACKEND);
    }

    @Test
    public void screenshotRequestedAndScaledSize() throws Exception {
        // Absent or JSON null means a screenshot is wanted, and so does "no". Only the values in
        // "unwanted" turn it off.
        Object[] wanted = {null, JSONObject.NULL, true, 1, -2, "1", "no", "yes"};
        Object[] unwanted = {false, 0, 0.5, "0", "FALSE"};
        for (Object value : wanted) {
            assertTrue(String.valueOf(value), EngineMedia.screenshotRequested(new JSONObject().put("screenshot", value)));
        }
        for (Object value : unwanted) {
            assertFalse(String.valueOf(value), EngineMedia.screenshotRequested(new JSONObject().put("screenshot", value)));
        }
        // The long side is capped at 1280 and the ratio kept, e.g. 2560x1440 becomes 1280x720. A
        // 1-pixel side stays 1 instead of dropping to 0, and 0x0 stays 0x0.
        assertArrayEquals(new int[] {1280, 720}, EngineMedia.scaledSize(2560, 1440, 1280));
        assertArrayEquals(new int[] {720, 1280}, EngineMedia.scaledSize(1440, 2560, 1280));
        assertArrayEquals(new int[] {1280, 1}, EngineMedia.scaledSize(4000, 1, 1280));
        assertArrayEquals(new int[] {1280, 800}, EngineMedia.scaledSize(1280, 800, 1280));
        assertArrayEquals(new int[] {0, 0}, EngineMedia.scaledSize(0, 0, 1280));
    }

    /**
     * Native graphics, so PNG and JPEG are really encoded and decoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compressScreenshotToJpeg() {
        byte[] large = png(2560, 1440);
        assertTrue(EngineMedia.isPng(large));
        byte[] jpeg = EngineMedia.compressScreenshot(large);
        assertTrue(EngineMedia.isJpeg(jpeg));
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1280, decoded.getWidth());
        assertEquals(720, decoded.getHeight());
        // Images already within the cap are not enlarged.
        byte[] small = EngineMedia.compressScreenshot(png(300, 200));
        assertEquals(300, BitmapFactory.decodeByteArray(small, 0, small.length).getWidth());
        // Empty, null or undecodable input yields null.
        assertNull(EngineMedia.compressScreenshot(new byte[0]));
        assertNull(EngineMedia.compressScreenshot(null));
        assertNull(EngineMedia.compressScreenshot(new byte[] {1, 2, 3, 4, 5}));
        // Three JPEG marker bytes alone are not accepted. Neither is the 8-byte PNG signature
        // alone.
        assertFalse(EngineMedia.isJpeg(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
        assertFalse(EngineMedia.isPng(Arrays.copyOf(large, 8)));
    }

    @Test
    public void envelopeAndMetadata() throws Exception {
        byte[] media = EngineMedia.utf8("abc");
        byte[] body = EngineMedia.envelope(EngineMedia.utf8("0123456789"), new byte[100]);
        // A 4-byte big-endian length (10), then 10 bytes of head and 100 of media: 4 + 10 + 100 =
        // 114.
        assertEquals(114, body.length);
        assertArrayEquals(new byte[] {0, 0, 0, 10, '0'}, Arrays.copyOf(body, 5));
        JSONObject meta = EngineMedia.metadata("media", "m1", media);
        assertTrue(meta.getBoolean("ok"));
        assertEquals("media", meta.getString("op"));
        assertEquals("m1", meta.getString("media_id"));
        assertEquals(3, meta.getInt("size_bytes"));
        // The SHA-256 of "abc" in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", meta.getString("sha256"));
    }

    private static JSONObject request(String op, String ownerKind, long controlGeneration) throws Exception {
        JSONObject fields = new JSONObject().put("owner_kind", ownerKind).put("control_generation", controlGeneration)
                .put("tunnel_generation", 4).put("backend_instance_id", BACKEND)
                .put("account_id", "a").put("device_id", "d").put("owner_id", "o");
        return new JSONObject().put("op", op).put("daemon_instance_id", BACKEND)
                .put("scope", fields.toString()).put("scope_fields", new JSONObject(fields.toString()));
    }

    private static void denied(JSONObject request, long generation, String backend) {
        try {
            EngineMedia.checkScope(request, generation, backend);
            fail("allowed " + request);
        } catch (IOException expected) {
        }
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(20, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
