package com.valvovel.flowmind;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * 保存的绑定：区域地址、设备编号与设备令牌，存于 app files 下的 connection.json。
 */
public final class ConnectionConfig {
    /**
     * File name under getFilesDir; raw and write both resolve it through file(), so they always
     * touch the same path.
     */
    private static final String FILE = "connection.json";

    final String regionId;
    public final String serviceUrl;
    final String tunnelUrl;
    final String token;

    /**
     * Each absent key becomes an empty string, so a partial file still loads without throwing, and
     * isUsable decides whether it can be used.
     */
    private ConnectionConfig(JSONObject raw) {
        regionId = raw.optString("region_id", "");
        serviceUrl = raw.optString("service_url", "");
        tunnelUrl = raw.optString("tunnel_url", "");
        token = raw.optString("bridge_token", "");
    }

    /** A missing file reads as an empty, unusable config; an unreadable one throws. */
    public static ConnectionConfig load(Context context) throws Exception {
        return new ConnectionConfig(raw(context));
    }

    /** Both a service address and a device token are needed to call the service. */
    public boolean isUsable() {
        return !serviceUrl.isEmpty() && !token.isEmpty();
    }

    /**
     * The saved binding stores no region status, so the record is always built as active.
     */
    RegionRecord region() {
        return new RegionRecord(regionId, RegionRecord.STATUS_ACTIVE, serviceUrl, tunnelUrl);
    }

    /** Stores a new binding, keeping every other saved key. */
    static void saveBinding(Context context, RegionRecord region, String deviceId, String token)
            throws Exception {
        // safeRaw rather than raw, so an unreadable file does not block a new binding. Its old
        // keys are lost, though, because writing starts from an empty object.
        JSONObject root = safeRaw(context);
        root.put("region_id", region.regionId);
        root.put("service_url", region.serviceUrl);
        root.put("tunnel_url", region.tunnelUrl);
        root.put("device_id", deviceId);
        root.put("bridge_token", token);
        write(context, root);
    }

    /** The saved JSON, or an empty object when it is missing or unreadable. */
    static JSONObject safeRaw(Context context) {
        try {
            return raw(context);
        } catch (Exception unreadable) {
            return new JSONObject();
        }
    }

    private static JSONObject raw(Context context) throws Exception {
        File file = file(context);
        if (!file.isFile()) return new JSONObject();
        // Malformed JSON throws JSONException, and load passes it on to its caller.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Replaces the file in one move, so a reader never sees half a write. */
    static void write(Context context, JSONObject root) throws Exception {
        File file = file(context);
        // The temp file sits beside the target in the same directory, which ATOMIC_MOVE needs. A
        // leftover temp file from an earlier attempt is truncated by the next Files.write.
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /** Whether every address the host resolves to is loopback, site-local or link-local. */
    static boolean isPrivateHost(String host) throws UnknownHostException {
        // An unresolvable host throws UnknownHostException. A single public address among several
        // is enough to return false.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (!address.isLoopbackAddress() && !address.isSiteLocalAddress()
                    && !address.isLinkLocalAddress()) {
                return false;
            }
        }
        return true;
    }

    /** The tunnel address derived from the service address: https → wss, http → ws. */
    static String productTunnelUrl(String serviceUrl) {
        URI service = URI.create(serviceUrl);
        String scheme = "http".equalsIgnoreCase(service.getScheme()) ? "ws" : "wss";
        return scheme + "://" + service.getRawAuthority();
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }
}
