package com.valvovel.flowmind;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The public region record returned by the 入口服务 / 区域路由服务.
 *
 * <p>CN/INTL region ids are preset. The record only supplies the chosen
 * region's service/tunnel addresses.</p>
 */
final class RegionRecord {
    static final int VERSION = 1;
    static final String STATUS_ACTIVE = "active";
    static final String STATUS_DISABLED = "disabled";

    /** The answer is rejected as a whole. */
    static final class Untrusted extends Exception {
        Untrusted(String reason) {
            super(reason);
        }
    }

    final String regionId;
    final String status;
    final String serviceUrl;
    final String tunnelUrl;

    RegionRecord(String regionId, String status, String serviceUrl, String tunnelUrl) {
        this.regionId = regionId;
        this.status = status;
        // Null addresses become "", so later checks and comparisons never see null.
        this.serviceUrl = serviceUrl == null ? "" : serviceUrl;
        this.tunnelUrl = tunnelUrl == null ? "" : tunnelUrl;
    }

    boolean isActive() {
        return STATUS_ACTIVE.equals(status);
    }

    static boolean isRegionId(String id) {
        return "cn".equals(id) || "intl".equals(id);
    }

    /**
     * Reads the entry service wire shape. Anything unexpected rejects the entire
     * record, so a half-trustworthy answer can never leave one address
     * fresh and the other stale.
     */
    static RegionRecord parse(String body, String expectedRegionId) throws Untrusted {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception bad) {
            throw new Untrusted("区域应答不是 JSON");
        }
        // A missing or non-numeric v reads as 0 and is rejected; only version 1 is accepted.
        if (json.optInt("v", 0) != VERSION) {
            throw new Untrusted("区域应答版本不认识");
        }
        // expectedRegionId must be non-null. A reply for another region is refused as a whole.
        if (!expectedRegionId.equals(json.optString("region_id", ""))) {
            throw new Untrusted("区域应答与所问区域不符");
        }
        String status = json.optString("status", "");
        // A disabled region keeps no addresses, even if the body lists some.
        if (STATUS_DISABLED.equals(status)) {
            return new RegionRecord(expectedRegionId, status, "", "");
        }
        if (!STATUS_ACTIVE.equals(status)) {
            throw new Untrusted("区域状态不认识");
        }
        return new RegionRecord(
                expectedRegionId,
                status,
                text(json, "service_url"),
                text(json, "tunnel_url"));
    }

    private static String text(JSONObject json, String name) {
        // An explicit JSON null reads as "" instead of a text value.
        return json.isNull(name) ? "" : json.optString(name, "");
    }

    /**
     * Checks both addresses against the allowed hosts and rebuilds them from
     * scheme, host, port (and the tunnel path). Any failed check discards the
     * entire record.
     */
    RegionRecord trusted(EntryConfig config) throws Untrusted {
        // The id comes from parse's expected id, so only ids other than cn and intl are rejected
        // here.
        if (!isRegionId(regionId)) {
            throw new Untrusted("区域不认识");
        }
        URI service = parts(serviceUrl, "服务地址");
        String serviceScheme = scheme(service);
        // Only an empty path or a single "/" passes. Any query is refused, even an empty one after
        // "?".
        if ((service.getRawPath() != null && !service.getRawPath().isEmpty()
                && !"/".equals(service.getRawPath())) || service.getRawQuery() != null) {
            throw new Untrusted("服务地址不能带路径或参数");
        }
        requireAllowed(config, service, serviceScheme, "https", "http", "服务地址");
        String trustedServiceUrl = serviceScheme + "://" + authority(service);

        // An empty tunnel stays empty; effectiveTunnelUrl later derives the default from the
        // service address.
        if (tunnelUrl.isEmpty()) {
            return new RegionRecord(regionId, status, trustedServiceUrl, "");
        }
        URI tunnel = parts(tunnelUrl, "通道地址");
        String tunnelScheme = scheme(tunnel);
        if (tunnel.getRawQuery() != null) {
            throw new Untrusted("通道地址不能带参数");
        }
        requireAllowed(config, tunnel, tunnelScheme, "wss", "ws", "通道地址");
        // The tunnel keeps its raw path but never a query, userinfo or fragment.
        String path = tunnel.getRawPath() != null ? tunnel.getRawPath() : "";
        return new RegionRecord(regionId, status, trustedServiceUrl,
                tunnelScheme + "://" + authority(tunnel) + path);
    }

    private static URI parts(String url, String errorLabel) throws Untrusted {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception bad) {
            throw new Untrusted(errorLabel + "不是合法地址");
        }
        // URI gives a null host for authorities it cannot parse as server-based, and those are
        // refused here.
        if (uri.getHost() == null || uri.getHost().endsWith(".")) {
            throw new Untrusted(errorLabel + "缺少合法主机名");
        }
        // Userinfo and fragments are refused.
        if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
            throw new Untrusted(errorLabel + "不能带账号或片段");
        }
        return uri;
    }

    private static String scheme(URI uri) {
        return uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    }

    /** Re-serialises kept parts, so any smuggled userinfo/query/fragment is discarded. */
    private static String authority(URI uri) {
        // An absent port (-1) is left out; no default port is filled in.
        return uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }

    /** Trusted host over the secure scheme, or a local address in development. */
    private static void requireAllowed(EntryConfig config, URI uri,
                                       String scheme, String secureScheme,
                                       String insecureScheme, String errorLabel) throws Untrusted {
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // A trusted host passes only over the secure scheme. Over the insecure scheme it must pass
        // the development local-host check.
        if (secureScheme.equals(scheme) && config.trustsHost(host)) return;
        // Development builds also accept a local-network host over either scheme.
        if (!config.dev || !(secureScheme.equals(scheme) || insecureScheme.equals(scheme))
                || !isLocal(host)) {
            throw new Untrusted(errorLabel + "不在内置域名范围内");
        }
    }

    private static boolean isLocal(String host) throws Untrusted {
        try {
            return ConnectionConfig.isPrivateHost(host);
        } catch (UnknownHostException unknown) {
            return false;
        } catch (Exception bad) {
            throw new Untrusted("无法判断地址是否为局域网地址");
        }
    }

    /** Whether both records point at the same region and addresses. */
    boolean sameAddresses(RegionRecord other) {
        // Tunnels are compared by the address actually dialled, so an empty tunnel equals the
        // derived default.
        return other != null
                && regionId.equals(other.regionId)
                && serviceUrl.equals(other.serviceUrl)
                && effectiveTunnelUrl().equals(other.effectiveTunnelUrl());
    }

    /**
     * The tunnel the connection actually dials: the record's own, or the product
     * default derived from the service address.
     */
    String effectiveTunnelUrl() {
        return tunnelUrl.isEmpty() ? ConnectionConfig.productTunnelUrl(serviceUrl) : tunnelUrl;
    }
}
