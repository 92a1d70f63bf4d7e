/*
 * Binds this handset to an account by first choosing the service for the code's region in locate,
 * then posting the public key and device details to that service's confirm path through the
 * injected Poster, and finally reading the reply. A 2xx reply goes to accepted, which requires a
 * device id and token; any other status goes to describeRejection. Every problem surfaces as a
 * Failure whose message is user-facing text that callers display unchanged.
 */
package com.valvovel.flowmind;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The Android side of the binding ritual: a scanned QR (or typed text code)
 * names the region, the service for that region is looked up, and the
 * generated public key and this handset's identity are sent to it to be
 * confirmed. A 2xx answer is acceptance — a redirect or anything else is a
 * rejection, never a success.
 */
final class BindingFlow {

    /**
     * Appended straight onto the located region's serviceUrl, with no handling of slashes between
     * the two.
     */
    static final String CONFIRM_PATH = "/api/console/v1/bindings/confirm";

    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /**
     * What a successful bind yields: the region record the service was reached through, plus the
     * device id and token, both of which accepted guarantees are non-empty.
     */
    static final class Result {
        final RegionRecord region;
        final String deviceId;
        final String deviceToken;

        Result(RegionRecord region, String deviceId, String deviceToken) {
            this.region = region;
            this.deviceId = deviceId;
            this.deviceToken = deviceToken;
        }
    }

    /**
     * Transport is injected, and only the reply's status and body are read here; an IOException
     * becomes the network-failure message in bind.
     */
    interface Poster {
        RegionResolver.Reply postJson(String url, String body)
                throws IOException;
    }

    private final EntryConfig config;
    private final RegionResolver resolver;
    private final Poster poster;

    BindingFlow(EntryConfig config, RegionResolver resolver, Poster poster) {
        this.config = config;
        this.resolver = resolver;
        this.poster = poster;
    }

    /**
     * Passes empty model and OS strings, so those optional fields are left out of the request
     * body.
     */
    Result bind(BindingCode code, String publicKeyBase64, String companionVersion,
            String fallbackDevServiceUrl) throws Failure {
        return bind(code, publicKeyBase64, companionVersion,
                fallbackDevServiceUrl, "", "");
    }

    Result bind(BindingCode code, String publicKeyBase64, String companionVersion,
            String fallbackDevServiceUrl, String deviceModel, String osVersion)
            throws Failure {
        // The region is resolved before any JSON is built, so a dev-origin or region rejection
        // never sends a request.
        RegionRecord region = locate(code, fallbackDevServiceUrl);
        RegionResolver.Reply reply;
        try {
            JSONObject body = new JSONObject()
                    .put("code", code.code)
                    .put("public_key", publicKeyBase64)
                    .put("public_key_alg", "ecdsa-p256")
                    .put("companion_version", companionVersion);
            // Optional display-only fields; left out when empty.
            if (deviceModel != null && !deviceModel.isEmpty()) {
                body.put("device_model", deviceModel);
            }
            if (osVersion != null && !osVersion.isEmpty()) {
                body.put("os_version", osVersion);
            }
            reply = poster.postJson(
                    region.serviceUrl + CONFIRM_PATH, body.toString());
        } catch (IOException exception) {
            // IOException is caught before the general Exception so that network trouble gets its
            // own message; any other error while building or posting the body gets the generic
            // one.
            throw new Failure("连接所在区域的服务失败，请检查网络后在页面重新生成绑定码再试");
        } catch (Exception exception) {
            throw new Failure("无法生成绑定请求");
        }
        // Only 200–299 counts as acceptance; a 3xx that reaches here is reported as a rejection.
        if (reply.status < 200 || reply.status >= 300) {
            throw new Failure(describeRejection(reply));
        }
        return accepted(region, reply.body);
    }

    /**
     * A QR dev origin is used only when config.dev is set; otherwise the resolver's outcome
     * decides. Both dev paths build an "active" record and pass it through trusted(config), and
     * any Untrusted it throws becomes a Failure carrying its message.
     */
    private RegionRecord locate(BindingCode code, String fallbackDevServiceUrl)
            throws Failure {
        try {
            if (!code.devOrigin.isEmpty()) {
                if (!config.dev) {
                    throw new Failure(
                            BindingCode.Reason.DEV_ORIGIN_NOT_ALLOWED.message);
                }
                return new RegionRecord(
                        code.regionId, "active", code.devOrigin, "")
                        .trusted(config);
            }
            RegionResolver.Outcome outcome = resolver.resolve(code.regionId);
            switch (outcome.kind) {
                case RESOLVED:
                    return outcome.record;
                case DISABLED:
                    throw new Failure("这个区域暂未开放");
                case NOT_CONFIGURED:
                    // The saved dev URL is a fallback only in dev builds and only when it is
                    // non-empty; every other case reports a missing production entry.
                    if (!config.dev || fallbackDevServiceUrl == null
                            || fallbackDevServiceUrl.isEmpty()) {
                        throw new Failure(
                                "此版本尚未配置正式入口域名，无法绑定");
                    }
                    return new RegionRecord(code.regionId, "active",
                            fallbackDevServiceUrl, "").trusted(config);
                // Any other outcome kind is treated as unreachable, and the message reports how
                // many entry points were tried, e.g. "已尝试 3 个入口" when outcome.attempts holds
                // three.
                default:
                    throw new Failure("暂时连不上 VALVOVEL 入口，请检查网络后重试（已尝试 "
                            + outcome.attempts.size() + " 个入口）");
            }
        } catch (RegionRecord.Untrusted exception) {
            throw new Failure("服务地址不可用：" + exception.getMessage());
        }
    }

    private static Result accepted(RegionRecord region, String body)
            throws Failure {
        try {
            JSONObject json = new JSONObject(body);
            String token = json.optString("device_token", "");
            JSONObject device = json.optJSONObject("device");
            // A missing "device" object yields an empty id, which fails the check below like a
            // missing token does.
            String deviceId = device == null ? "" : device.optString("id", "");
            if (token.isEmpty() || deviceId.isEmpty()) {
                throw new Failure("服务端没有返回设备编号或设备令牌");
            }
            return new Result(region, deviceId, token);
        } catch (Failure failure) {
            // Rethrown so its specific message is not replaced by the generic one in the catch
            // below.
            throw failure;
        } catch (Exception exception) {
            throw new Failure("服务端的绑定应答无法识别");
        }
    }

    private static String describeRejection(RegionResolver.Reply reply) {
        String code = "";
        try {
            JSONObject json = new JSONObject(reply.body);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                code = error.optString("code", "");
            }
        } catch (Exception ignored) {
            // not every rejection carries a structured body
        }
        // A known error code takes precedence over the status: a 429 whose body has error.code
        // "device/binding_code_expired" gives the expired message, while a 429 with an unparseable
        // body gives the too-many-attempts message.
        switch (code) {
            case "device/binding_code_invalid":
                return "绑定码无效，请在页面重新生成";
            case "device/binding_code_expired":
                return "绑定码已过期，请在页面重新生成";
            case "device/binding_conflict":
                return "绑定码已被使用，或这台手机已绑定在别的账号上；请先在页面解绑再重新生成";
            default:
                if (reply.status == 429) {
                    return "尝试次数过多，请稍后再试";
                }
                if (reply.status >= 300 && reply.status < 400) {
                    return "服务应答是重定向，已拒绝";
                }
                return "绑定被拒绝（HTTP " + reply.status + "）";
        }
    }
}
