package com.valvovel.flowd;

import com.valvovel.contract.Response;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Length-prefixed framing for requests and responses on the flowd socket.
 */
public final class Framing {
    public static final int MAX_REQUEST_BYTES = 65536, MAX_HEADER_BYTES = 4 * 1024 * 1024, MAX_BINARY_BYTES = 16 * 1024 * 1024;

    private Framing() {}

    public static byte[] readRequest(InputStream rawIn) throws IOException {
        DataInputStream in = new DataInputStream(rawIn);
        int n = in.readInt();
        // Reject length before allocation so malformed input cannot trigger unbounded memory use.
        if (n < 0 || n > MAX_REQUEST_BYTES) throw new IOException("request length out of range");
        byte[] payload = new byte[n];
        // readFully throws EOFException if the peer closes before n bytes arrive.
        in.readFully(payload);
        return payload;
    }

    public static void writeRequest(OutputStream rawOut, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(rawOut);
        // The length is written as a 4-byte big-endian int, which readRequest reads back.
        // readRequest rejects anything above 65536 bytes.
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    public static void writeResponse(OutputStream rawOut, Response response) throws IOException {
        byte[] header = response.json.getBytes("UTF-8");
        // A null binary is written as length zero, and readResponse turns zero back into null, so
        // an empty array also reads back as null.
        byte[] binary = response.binary == null ? new byte[0] : response.binary;
        DataOutputStream out = new DataOutputStream(rawOut);
        // Header and trailer lengths precede both payloads so readers can verify bounds and then
        // consume exactly the expected number of bytes from the socket.
        out.writeInt(header.length);
        out.writeInt(binary.length);
        out.write(header);
        out.write(binary);
        out.flush();
    }

    public static Response readResponse(InputStream rawIn) throws IOException {
        DataInputStream in = new DataInputStream(rawIn);
        // Both lengths are read before either payload, which matches the order used by
        // writeResponse. Changing one side breaks the other.
        int h = in.readInt(), b = in.readInt();
        if (h < 0 || h > MAX_HEADER_BYTES) throw new IOException("header length out of range");
        if (b < 0 || b > MAX_BINARY_BYTES) throw new IOException("binary length out of range");
        byte[] head = new byte[h];
        in.readFully(head);
        byte[] tail = new byte[b];
        // The binary payload is optional; a zero length means none.
        if (b > 0) in.readFully(tail);
        return new Response(new String(head, "UTF-8"), b <= 0 ? null : tail);
    }
}
