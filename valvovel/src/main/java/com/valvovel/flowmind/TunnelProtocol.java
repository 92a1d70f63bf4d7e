/*
 * Defines the tunnel's binary framing and the helpers around it. encode builds a 12-byte
 * big-endian header (version, type, zero flags, stream id, payload length) followed by the
 * payload, and decode reverses it, rejecting anything malformed by throwing ProtocolException with
 * a short code. Frame types split into connection-level ones, which must use stream id 0, and
 * stream-scoped ones, which must not. Payload limits depend on type, and only DATA gets the larger
 * size. The other helpers make random hex nonces, build the newline-joined proof message, validate
 * lowercase hex, hash and compare strings, and pack 32-bit integers.
 */
package com.valvovel.flowmind;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class TunnelProtocol {
    static final int VERSION = 1;
    static final int HEADER_BYTES = 12;
    static final int MAX_CONTROL_PAYLOAD = 4096;
    /**
     * Only DATA frames may carry up to this many bytes; encode and decode hold every other type to
     * MAX_CONTROL_PAYLOAD.
     */
    static final int MAX_DATA_PAYLOAD = 65536;
    static final int MAX_STREAMS = 16;

    // Connection-level frame types (stream id 0).
    static final int HELLO = 0x01;
    static final int AUTH = 0x03;
    static final int PONG = 0x41;

    static final int CHALLENGE = 0x02;
    static final int HELLO_OK = 0x04;
    static final int HELLO_ERROR = 0x05;
    static final int DEVICE_STATE = 0x06;
    static final int PAIR_CODE = 0x07;
    static final int PAIR_RESULT = 0x08;
    static final int FLOWD_BOOTSTRAP = 0x09;
    static final int FLOWD_FILE_RPC = 0x0a;
    static final int FLOWD_RPC = 0x0b;
    static final int DEVICE_EVENT = 0x0c;
    static final int DEVICE_DATA_RPC = 0x0d;
    static final int FLOWD_MEDIA_REQUEST = 0x0e;
    static final int PING = 0x40;
    static final int REVOKE = 0x50;

    // Stream-scoped frame types (non-zero stream id).
    static final int OPEN = 0x10;
    static final int OPEN_OK = 0x11;
    static final int OPEN_ERROR = 0x12;
    static final int DATA = 0x20;
    static final int EOF = 0x21;
    static final int RESET = 0x22;
    static final int WINDOW = 0x30;

    /**
     * These close codes sit in the 4000-4999 range that WebSocket reserves for application use;
     * TunnelStop treats an unrequested close with WS_REVOKED as a cloud revocation.
     */
    static final int WS_SUPERSEDED = 4001;
    static final int WS_AUTH_FAILED = 4002;
    static final int WS_PROTOCOL_ERROR = 4003;
    static final int WS_REVOKED = 4004;
    static final int WS_IDLE_TIMEOUT = 4005;

    static final long HANDSHAKE_TIMEOUT_MS = 10_000L;
    static final long PING_INTERVAL_MS = 20_000L;
    static final long PONG_TIMEOUT_MS = 10_000L;
    static final long OPEN_TIMEOUT_MS = 10_000L;
    static final long EOF_LINGER_MS = 15_000L;
    static final int LOCAL_CONNECT_TIMEOUT_MS = 5_000;
    /**
     * STREAM_WINDOW is four full DATA payloads (4 × 65536), and CONN_WINDOW is four stream windows
     * (4 × 262144).
     */
    static final int STREAM_WINDOW = 262_144;
    static final int CONN_WINDOW = 1_048_576;

    /**
     * Always the first line of canonicalProofMessage's output.
     */
    static final String PROOF_CONTEXT = "valvovel-tunnel-v1";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private TunnelProtocol() {}

    /**
     * Carries a short machine-readable code beside the message; the two-argument form targets
     * stream 0 and is fatal, and every throw in this class uses that form.
     */
    static final class ProtocolException extends Exception {
        final String code;
        final int streamId;
        final boolean fatal;

        ProtocolException(String code, String message) {
            this(code, message, 0, true);
        }

        ProtocolException(String code, String message, int streamId, boolean fatal) {
            super(message);
            this.code = code;
            this.streamId = streamId;
            this.fatal = fatal;
        }
    }

    /**
     * A frame built by decode; a null payload becomes an empty array, so payload is never null.
     */
    static final class Frame {
        final int type;
        final int streamId;
        final byte[] payload;

        Frame(int type, int streamId, byte[] payload) {
            this.type = type;
            this.streamId = streamId;
            this.payload = payload == null ? new byte[0] : payload;
        }

        /**
         * Parses the payload as a UTF-8 JSON object and reads one string field, returning an empty
         * string when the field is absent or the payload is not a JSON object, so missing and
         * malformed values look the same to callers.
         */
        String jsonString(String field) {
            try {
                return new JSONObject(new String(payload, StandardCharsets.UTF_8))
                        .optString(field, "");
            } catch (JSONException ignored) {
                return "";
            }
        }
    }

    /**
     * Serializes one frame after checking the size limit and that the stream id is not negative;
     * stream scoping is not checked here, only in decode. Example: a 100-byte DATA payload on
     * stream 3 yields 112 bytes starting 01 20 00 00 00 00 00 03 00 00 00 64.
     */
    static byte[] encode(int type, int streamId, byte[] payload) throws ProtocolException {
        byte[] body = payload == null ? new byte[0] : payload;
        int limit = type == DATA ? MAX_DATA_PAYLOAD : MAX_CONTROL_PAYLOAD;
        if (body.length > limit) {
            throw new ProtocolException("FRAME_TOO_LARGE", "payload exceeds " + limit);
        }
        if (streamId < 0) {
            throw new ProtocolException("BAD_FRAME", "negative stream id");
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + body.length);
        buffer.put((byte) VERSION);
        buffer.put((byte) type);
        // Flags are reserved, and decode rejects any non-zero value.
        buffer.putShort((short) 0);
        buffer.putInt(streamId);
        buffer.putInt(body.length);
        buffer.put(body);
        return buffer.array();
    }

    /**
     * Checks run in this order: version, flags, type, declared length, stream scoping, and finally
     * that the array holds exactly the declared payload with no trailing bytes, so a frame must
     * arrive as one whole array.
     */
    static Frame decode(byte[] data) throws ProtocolException {
        if (data == null || data.length < HEADER_BYTES) {
            throw new ProtocolException("BAD_FRAME", "truncated frame header");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        final int version = buffer.get() & 0xff;
        final int type = buffer.get() & 0xff;
        final int flags = buffer.getShort() & 0xffff;
        final int streamId = buffer.getInt();
        // Read as signed, so a length with the top bit set comes out negative and is caught by the
        // length < 0 check below.
        final int length = buffer.getInt();
        if (version != VERSION) {
            throw new ProtocolException("VERSION_UNSUPPORTED", "protocol version " + version);
        }
        if (flags != 0) {
            throw new ProtocolException("BAD_FRAME", "reserved flags must be zero");
        }
        if (!isKnownType(type)) {
            throw new ProtocolException("BAD_FRAME", "unknown frame type " + type);
        }
        int limit = type == DATA ? MAX_DATA_PAYLOAD : MAX_CONTROL_PAYLOAD;
        if (length < 0 || length > limit) {
            throw new ProtocolException("FRAME_TOO_LARGE", "payload exceeds " + limit);
        }
        boolean streamScoped = isStreamScoped(type);
        if (streamScoped && streamId == 0) {
            throw new ProtocolException("BAD_FRAME", "frame requires a stream id");
        }
        if (!streamScoped && streamId != 0) {
            throw new ProtocolException("BAD_FRAME", "frame must use stream id 0");
        }
        if (data.length - HEADER_BYTES != length) {
            throw new ProtocolException("BAD_FRAME", "payload length does not match header");
        }
        byte[] payload = new byte[length];
        buffer.get(payload);
        return new Frame(type, streamId, payload);
    }

    static byte[] jsonPayload(JSONObject object) {
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sixteen random bytes give 32 lowercase hex characters, exactly the form isNonce accepts.
     */
    static String nonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    /**
     * Puts the context, secret, cloud nonce and device nonce on four newline-separated lines;
     * order matters, since swapping the two nonces gives a different message.
     */
    static String canonicalProofMessage(String pairSecret, String cloudNonce, String deviceNonce) {
        return PROOF_CONTEXT + '\n' + pairSecret + '\n' + cloudNonce + '\n' + deviceNonce;
    }

    static boolean isSha256Hex(String value) {
        return isHex(value, 64);
    }

    static boolean isNonce(String value) {
        return isHex(value, 32);
    }

    /**
     * Requires the exact length and only lowercase digits, so uppercase hex or null is rejected; a
     * caller can normalize with lower first.
     */
    private static boolean isHex(String value, int length) {
        if (value == null || value.length() != length) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /**
     * Each byte is split into its high and low nibble, so 0xAB becomes "ab".
     */
    static String hex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            chars[i * 2] = HEX[value >>> 4];
            chars[i * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(chars);
    }

    /**
     * A missing algorithm is wrapped in ProtocolException with code INTERNAL, so callers handle a
     * single exception type.
     */
    static byte[] sha1(byte[] data) throws ProtocolException {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new ProtocolException("INTERNAL", "SHA-1 unavailable");
        }
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so timing does not show how
     * much of the value matched; null on either side counts as unequal.
     */
    static boolean constantTimeEquals(String expected, String actual) {
        if (expected == null || actual == null) return false;
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    static byte[] int32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Reads the first four bytes big-endian and ignores any extra bytes; arrays shorter than four
     * bytes return -1.
     */
    static int readInt32(byte[] data) {
        if (data.length < 4) return -1;
        return ByteBuffer.wrap(data).getInt();
    }

    /**
     * Sizes the result from all chunks, copies the first with Arrays.copyOf, then appends the rest
     * in order; at least one chunk is required.
     */
    static byte[] concat(byte[]... chunks) {
        int length = 0;
        for (byte[] chunk : chunks) length += chunk.length;
        byte[] out = Arrays.copyOf(chunks[0], length);
        int offset = chunks[0].length;
        for (int i = 1; i < chunks.length; i++) {
            System.arraycopy(chunks[i], 0, out, offset, chunks[i].length);
            offset += chunks[i].length;
        }
        return out;
    }

    /**
     * decode calls this before the length check, so an unknown type is refused whatever its size.
     */
    private static boolean isKnownType(int type) {
        switch (type) {
            case HELLO:
            case HELLO_OK:
            case HELLO_ERROR:
            case AUTH:
            case CHALLENGE:
            case DEVICE_STATE:
            case PAIR_CODE:
            case PAIR_RESULT:
            case FLOWD_BOOTSTRAP:
            case FLOWD_FILE_RPC:
            case FLOWD_RPC:
            case DEVICE_EVENT:
            case DEVICE_DATA_RPC:
            case FLOWD_MEDIA_REQUEST:
            case PING:
            case PONG:
            case REVOKE:
            case OPEN:
            case OPEN_OK:
            case OPEN_ERROR:
            case DATA:
            case EOF:
            case RESET:
            case WINDOW:
                return true;
            default:
                return false;
        }
    }

    /**
     * These seven types must carry a non-zero stream id; every other known type must use 0.
     */
    private static boolean isStreamScoped(int type) {
        switch (type) {
            case OPEN:
            case OPEN_OK:
            case OPEN_ERROR:
            case DATA:
            case EOF:
            case RESET:
            case WINDOW:
                return true;
            default:
                return false;
        }
    }
}
