package com.valvovel.contract;

/** One answer on the flowd socket: a JSON header and an optional binary part. */
public final class Response {
    public final String json;
    /** Binary part, such as a screenshot PNG; null when there is none. */
    public final byte[] binary;

    /**
     * A JSON-only answer; binary stays null.
     */
    public Response(String json) { this(json, null); }

    public Response(String json, byte[] binary) {
        this.json = json;
        this.binary = binary;
    }
}
