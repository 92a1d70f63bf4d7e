package com.valvovel.flowmind;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** GET and JSON POST through {@link CloudHttp}, giving status and body. */
final class HttpJson implements RegionResolver.Fetcher, BindingFlow.Poster {
    @Override
    public RegionResolver.Reply get(String url) throws IOException {
        // A GET sends no body, and null is also passed as the final argument.
        CloudHttp.Reply reply = CloudHttp.send("GET", url, null, null);
        return new RegionResolver.Reply(reply.getStatus(), reply.getBody());
    }

    @Override
    public RegionResolver.Reply postJson(String url, String body) throws IOException {
        try {
            // The body is parsed back into a JSONObject because CloudHttp.send takes one. A string
            // that is not JSON is rethrown as IOException, so callers handle a single failure
            // type.
            CloudHttp.Reply reply = CloudHttp.send("POST", url, new JSONObject(body), null);
            return new RegionResolver.Reply(reply.getStatus(), reply.getBody());
        } catch (JSONException notJson) {
            throw new IOException("body is not JSON", notJson);
        }
    }
}
