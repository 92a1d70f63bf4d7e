package com.valvovel.flowmind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each refused case below is one valid frame with a single byte changed, so each assertion pins
 * one header rule.
 */
public class TunnelProtocolTest {
    @Test
    public void roundTripKeepsTypeStreamAndPayload() throws Exception {
        // A payload of exactly MAX_DATA_PAYLOAD must still round-trip; the 7 keeps it from being
        // all zeros.
        byte[] big = new byte[TunnelProtocol.MAX_DATA_PAYLOAD];
        big[0] = 7;
        TunnelProtocol.Frame data = TunnelProtocol.decode(TunnelProtocol.encode(TunnelProtocol.DATA, 3, big));
        assertEquals(TunnelProtocol.DATA, data.type);
        assertEquals(3, data.streamId);
        assertArrayEquals(big, data.payload);
        byte[] hello = TunnelProtocol.encode(TunnelProtocol.HELLO, 0, null);
        // A null payload encodes as a bare 12-byte header with length 0. Bytes 0 and 1 hold
        // version 1 and type HELLO, bytes 4 to 7 the stream id and 8 to 11 the big-endian length.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, hello);
        assertEquals(0, TunnelProtocol.decode(hello).payload.length);
        TunnelProtocol.Frame json = TunnelProtocol.decode(TunnelProtocol.encode(TunnelProtocol.HELLO_ERROR, 0,
                "{\"code\":\"X\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("X", json.jsonString("code"));
        assertEquals("", json.jsonString("missing"));
        // Unparsable JSON yields "" rather than an exception.
        assertEquals("", new TunnelProtocol.Frame(TunnelProtocol.PING, 0, new byte[] {'{'}).jsonString("code"));
    }

    @Test
    public void decodeAndEncodeRefuseBadFrames() throws Exception {
        byte[] ok = TunnelProtocol.encode(TunnelProtocol.PING, 0, new byte[2]);
        refused("VERSION_UNSUPPORTED", with(ok, 0, 2));
        refused("BAD_FRAME", with(ok, 3, 1));                      // reserved flags
        refused("BAD_FRAME", with(ok, 1, 0x99));                   // unknown type
        refused("BAD_FRAME", with(ok, 7, 1));                      // PING on a stream
        // DATA needs a stream, unlike PING, which must be on stream 0.
        refused("BAD_FRAME", TunnelProtocol.encode(TunnelProtocol.DATA, 0, null));
        // One byte short of the 12-byte header.
        refused("BAD_FRAME", new byte[11]);
        refused("BAD_FRAME", with(ok, 11, 3));                     // header says 3, body has 2
        refused("BAD_FRAME", Arrays.copyOf(ok, ok.length + 1));     // trailing byte
        // Byte 8 is the top byte of the length, so 0x80 makes it negative; that counts as too
        // large, not as a bad frame.
        refused("FRAME_TOO_LARGE", with(ok, 8, 0x80));             // length reads negative
        byte[] control = TunnelProtocol.encode(TunnelProtocol.PING, 0, new byte[0]);
        // The body is empty, so the length also disagrees with it; expecting FRAME_TOO_LARGE means
        // the size check runs first.
        control[10] = 0x10; control[11] = 0x01;                   // 4097 on a control type
        refused("FRAME_TOO_LARGE", control);
        try {
            TunnelProtocol.encode(TunnelProtocol.OPEN, 1, new byte[TunnelProtocol.MAX_CONTROL_PAYLOAD + 1]);
            fail();
        } catch (TunnelProtocol.ProtocolException e) {
            assertEquals("FRAME_TOO_LARGE", e.code);
        }
        try {
            // Encoding refuses a negative stream id too, and marks it fatal.
            TunnelProtocol.encode(TunnelProtocol.DATA, -1, null);
            fail();
        } catch (TunnelProtocol.ProtocolException e) {
            assertEquals("BAD_FRAME", e.code);
            assertTrue(e.fatal);
        }
    }

    @Test
    public void proofAndHexHelpers() throws Exception {
        // Fixed prefix, then the fields joined by "\n", with no trailing newline.
        assertEquals("valvovel-tunnel-v1\ns\nc\nd", TunnelProtocol.canonicalProofMessage("s", "c", "d"));
        String nonce = TunnelProtocol.nonce();
        assertTrue(TunnelProtocol.isNonce(nonce));
        assertFalse(TunnelProtocol.isNonce(nonce.substring(1)));
        // Two nonces side by side pass as SHA-256 hex, so a nonce is half that length; upper-case
        // hex is refused.
        assertFalse(TunnelProtocol.isSha256Hex(nonce + nonce.toUpperCase()));
        assertTrue(TunnelProtocol.isSha256Hex(nonce + nonce));
        assertEquals("ab00ff", TunnelProtocol.hex(new byte[] {(byte) 0xAB, 0, -1}));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                TunnelProtocol.hex(TunnelProtocol.sha1("abc".getBytes(StandardCharsets.UTF_8))));
        assertEquals(-2, TunnelProtocol.readInt32(TunnelProtocol.int32(-2)));
        // Fewer than four bytes read as -1.
        assertEquals(-1, TunnelProtocol.readInt32(new byte[3]));
        assertArrayEquals(new byte[] {1, 2, 3}, TunnelProtocol.concat(new byte[] {1, 2}, new byte[0], new byte[] {3}));
        assertTrue(TunnelProtocol.constantTimeEquals("ab", "ab"));
        assertFalse(TunnelProtocol.constantTimeEquals("ab", "aB"));
        // Two nulls never compare equal.
        assertFalse(TunnelProtocol.constantTimeEquals(null, null));
        assertEquals("", TunnelProtocol.lower(null));
    }

    private static byte[] with(byte[] frame, int index, int value) {
        byte[] copy = frame.clone();
        copy[index] = (byte) value;
        return copy;
    }

    private static void refused(String code, byte[] frame) {
        try {
            TunnelProtocol.decode(frame);
            fail("accepted " + TunnelProtocol.hex(frame));
        } catch (TunnelProtocol.ProtocolException e) {
            assertEquals(code, e.code);
        }
    }
}
