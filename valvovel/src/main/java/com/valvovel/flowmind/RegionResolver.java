package com.valvovel.flowmind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One round of 区域刷新: look a region up at the preset 入口服务 origins.
 *
 * <p>The HTTP call itself sits behind {@link Fetcher} so the whole state
 * machine -- which origin answered, what counts as an unusable answer, the
 * 区域未开放 outcome -- is unit-testable with canned replies.</p>
 */
final class RegionResolver {
    /** A GET reply: the status and body. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            // A null body becomes "", so parse reports it as not JSON instead of failing on null.
            this.body = body == null ? "" : body;
        }
    }

    /** Performs one GET. Throws when the request did not complete at all. */
    interface Fetcher {
        Reply get(String url) throws IOException;
    }

    /** What a single resolution round ended as. */
    enum Kind {
        /** A region answer passed every check; {@link Outcome#record} is usable. */
        RESOLVED,
        /** The region is not open yet -- a normal answer, not a failure. */
        DISABLED,
        /** Every origin was tried and none answered usably. */
        UNREACHABLE,
        /** No usable origin is configured, so no refresh was attempted. */
        NOT_CONFIGURED
    }

    static final class Outcome {
        final Kind kind;
        final RegionRecord record;
        final List<String> attempts;

        Outcome(Kind kind, RegionRecord record, List<String> attempts) {
            this.kind = kind;
            this.record = record;
            // Each entry reads "origin：result", in the order the origins were tried.
            this.attempts = Collections.unmodifiableList(attempts);
        }
    }

    /** Path a 入口服务 serves regions on. */
    static final String PATH = "/api/v1/regions/";

    private final EntryConfig config;
    private final Fetcher fetcher;

    RegionResolver(EntryConfig config, Fetcher fetcher) {
        this.config = config;
        this.fetcher = fetcher;
    }

    /**
     * Tries each preset origin in order and stops at the first one that answers
     * usably. A refused or failed origin only moves on to the next one.
     */
    Outcome resolve(String regionId) {
        List<String> attempts = new ArrayList<>();
        // An unknown id is a caller error and throws, unlike an origin failure, which only moves
        // on.
        if (!RegionRecord.isRegionId(regionId)) {
            throw new IllegalArgumentException("unknown region id");
        }
        // Placeholder origins are still tried in development builds.
        if (config.entryOrigins.isEmpty() || !config.dev && config.isPlaceholder()) {
            // No origins, or only placeholder ones outside development.
            return new Outcome(Kind.NOT_CONFIGURED, null, attempts);
        }
        for (String origin : config.entryOrigins) {
            try {
                RegionRecord record = ask(origin, regionId);
                attempts.add(origin + "：" + (record.isActive() ? "已取得" : "区域未开放"));
                // A disabled region ends the round at once: later origins are not asked, and the
                // record is null.
                return new Outcome(record.isActive() ? Kind.RESOLVED : Kind.DISABLED,
                        record.isActive() ? record : null, attempts);
            } catch (IOException unreachable) {
                attempts.add(origin + "：连接失败（" + unreachable.getClass().getSimpleName() + "）");
            } catch (RegionRecord.Untrusted refused) {
                attempts.add(origin + "：" + refused.getMessage());
            }
        }
        return new Outcome(Kind.UNREACHABLE, null, attempts);
    }

    private RegionRecord ask(String origin, String regionId) throws IOException, RegionRecord.Untrusted {
        Reply reply = fetcher.get(origin + PATH + regionId);
        // Any 3xx reply is refused and not followed; only exactly 200 is parsed.
        if (reply.status >= 300 && reply.status < 400) {
            // Redirects are refused.
            throw new RegionRecord.Untrusted("应答是重定向，已拒绝");
        }
        if (reply.status != 200) {
            throw new RegionRecord.Untrusted("应答 HTTP " + reply.status);
        }
        RegionRecord record = RegionRecord.parse(reply.body, regionId);
        // Only an active record goes through the host checks; a disabled one has no addresses to
        // check.
        return record.isActive() ? record.trusted(config) : record;
    }
}
