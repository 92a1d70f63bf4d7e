package com.valvovel.flowmind;

import java.net.URI;
import java.util.Locale;

/**
 * The Android side of the binding ritual: accepts exactly the two things the
 * pairing page renders and nothing else — the text code
 * (formatText, e.g. "WW-XXXX-XXXX-C") and the VALVOVEL-BIND:1:REGION:CODE QR.
 * The text code tolerates separators written differently or left out, stray
 * whitespace and mixed case; anything else is rejected with a reason.
 */
final class BindingCode {

    static final String REGION_CN = "cn";
    static final String REGION_INTL = "intl";

    static final String MARKER_CN = "CN";
    static final String MARKER_INTL = "WW";

    /** 32-glyph alphabet without 0/1/I/O, so a misread glyph is still a glyph. */
    static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final int CODE_LENGTH = 8;
    static final int QR_MAX_LENGTH = 512;

    static final String QR_PREFIX = "VALVOVEL-BIND";
    static final String QR_VERSION = "1";
    static final String QR_DEV_FIELD = "DEV";

    /** The separator forms a human legitimately writes; these and whitespace are dropped. */
    private static final String SEPARATORS = "-_.·–—";

    /** What a text code must strip down to: marker + code + check char. */
    private static final int TEXT_LENGTH = 11;
    private static final int MARKER_LENGTH = 2;

    final String regionId;
    final String code;
    /** Dev-only origin straight from a QR DEV field; empty otherwise. */
    final String devOrigin;

    private BindingCode(String regionId, String code, String devOrigin) {
        this.regionId = regionId;
        this.code = code;
        this.devOrigin = devOrigin;
    }

    static final class Rejected extends Exception {
        final Reason reason;

        Rejected(Reason reason) {
            super(reason.message);
            this.reason = reason;
        }
    }

    /** Every rejection names the concrete reason in Chinese-first copy. */
    enum Reason {
        EMPTY("没有读到内容"),
        NOT_VALVOVEL("这不是 VALVOVEL 的绑定二维码"),
        UNSUPPORTED_VERSION("二维码版本较新，请先升级 App"),
        EXTRA_FIELDS("二维码内容格式不对"),
        BAD_REGION("区域标记不对，请核对开头两位"),
        BAD_CODE("绑定码应为区域标记加 9 位字符，且不含 0、1、I、O"),
        BAD_CHECK("绑定码有抄错的字符，请对照页面重新输入"),
        DEV_ORIGIN_NOT_ALLOWED("正式版不接受二维码指定的服务地址"),
        BAD_DEV_ORIGIN("二维码里的开发地址不合法");

        final String message;

        Reason(String message) {
            this.message = message;
        }
    }

    /**
     * Parse a scanned QR payload. The DEV field is honoured only when
     * allowDev is set, so that a crafted QR can't flip a shipping build into
     * dev mode; it must still parse as a plain origin.
     */
    static BindingCode parseQr(String raw, boolean allowDev) throws Rejected {
        if (raw == null || raw.isEmpty()) {
            throw new Rejected(Reason.EMPTY);
        }
        // Length is capped before the split, so an oversized payload is rejected without being
        // split.
        if (raw.length() > QR_MAX_LENGTH || !raw.startsWith("VALVOVEL-BIND:")) {
            throw new Rejected(Reason.NOT_VALVOVEL);
        }
        // Splitting in 6 keeps any ':' in the dev origin (e.g. a port)
        // intact for the URI check instead of the split.
        String[] fields = raw.split(":", 6);
        // A non-numeric or over-long version field means the payload is not ours. A well-formed
        // number other than QR_VERSION means a newer format. The version is checked before the
        // field count, so a newer QR with a different layout asks for an upgrade rather than being
        // called malformed.
        if (fields.length < 2 || !fields[1].matches("[0-9]{1,4}")) {
            throw new Rejected(Reason.NOT_VALVOVEL);
        }
        if (!QR_VERSION.equals(fields[1])) {
            throw new Rejected(Reason.UNSUPPORTED_VERSION);
        }
        // Only 4 fields (plain) or 6 fields (DEV plus origin) are valid. Five fields means a
        // trailing field with no origin, such as a plain QR ending in ':'.
        if (fields.length < 4 || fields.length == 5) {
            throw new Rejected(Reason.EXTRA_FIELDS);
        }
        String regionId = qrRegion(fields[2]);
        String code = requireCode(fields[3]);
        if (fields.length == 4) {
            return new BindingCode(regionId, code, "");
        }
        if (!QR_DEV_FIELD.equals(fields[4])) {
            throw new Rejected(Reason.EXTRA_FIELDS);
        }
        // DEV is recognised before allowDev is consulted, so a shipping build reports the specific
        // refusal rather than a format error.
        if (!allowDev) {
            throw new Rejected(Reason.DEV_ORIGIN_NOT_ALLOWED);
        }
        return new BindingCode(regionId, code, requireOrigin(fields[5]));
    }

    /**
     * Parse a typed text code in any form the screen might be read: dashes
     * written with the other characters or left out, stray spaces, mixed
     * case. Anything else resolves to a specific reason.
     */
    static BindingCode parseText(String raw) throws Rejected {
        String stripped = stripSeparators(raw);
        if (stripped.isEmpty()) {
            throw new Rejected(Reason.EMPTY);
        }
        for (int i = 0; i < stripped.length(); i++) {
            if (ALPHABET.indexOf(stripped.charAt(i)) < 0) {
                throw new Rejected(Reason.BAD_CODE);
            }
        }
        if (stripped.length() != TEXT_LENGTH) {
            throw new Rejected(Reason.BAD_CODE);
        }
        String marker = stripped.substring(0, MARKER_LENGTH);
        String regionId;
        if (MARKER_CN.equals(marker)) {
            regionId = REGION_CN;
        } else if (MARKER_INTL.equals(marker)) {
            regionId = REGION_INTL;
        } else {
            regionId = null;
        }
        if (regionId == null) {
            throw new Rejected(Reason.BAD_REGION);
        }
        // The check char covers the marker plus the code, the first 10 glyphs. The code returned
        // is the 8 glyphs between marker and check char.
        String body = stripped.substring(0, TEXT_LENGTH - 1);
        if (stripped.charAt(TEXT_LENGTH - 1) != checkChar(body)) {
            throw new Rejected(Reason.BAD_CHECK);
        }
        return new BindingCode(
                regionId, body.substring(MARKER_LENGTH), "");
    }

    /** The canonical typed form — what the screen renders. */
    static String formatText(String regionId, String code) {
        String marker;
        if (REGION_CN.equals(regionId)) {
            marker = MARKER_CN;
        } else if (REGION_INTL.equals(regionId)) {
            marker = MARKER_INTL;
        } else {
            marker = null;
        }
        if (marker == null || !isCode(code)) {
            throw new IllegalArgumentException("region or code out of contract");
        }
        // Output is MARKER-XXXX-XXXX-C. parseText strips the dashes back to these 11 glyphs.
        return marker + "-" + code.substring(0, 4) + "-"
                + code.substring(4) + "-" + checkChar(marker + code);
    }

    /** The canonical QR form — what the screen renders. */
    static String formatQr(String regionId, String code) {
        if (!REGION_CN.equals(regionId) && !REGION_INTL.equals(regionId)
                || !isCode(code)) {
            throw new IllegalArgumentException("region or code out of contract");
        }
        return QR_PREFIX + ":" + QR_VERSION + ":"
                + regionId.toUpperCase(Locale.ROOT) + ":" + code;
    }

    /**
     * GF(32) positional check: folds marker + 8 characters into one of
     * ALPHABET's 32 glyphs, so any single substituted character is caught
     * with certainty rather than by luck.
     */
    static char checkChar(String markerAndCode) {
        // Position i is weighted by 2^(i+1) in GF(32), so ten glyphs get weights 2, 4, 8, 16, 5,
        // 10, 20, 13, 26, 17. Every weight is nonzero and the field has no zero divisors, so
        // changing any one glyph always changes acc. The weights repeat after 31 positions. Every
        // character must already be in ALPHABET, and both callers check that first.
        int weight = 1;
        int acc = 0;
        for (int i = 0; i < markerAndCode.length(); i++) {
            weight = multiply(weight, 2);
            acc ^= multiply(
                    ALPHABET.indexOf(markerAndCode.charAt(i)), weight);
        }
        return ALPHABET.charAt(acc);
    }

    private static String stripSeparators(String raw) {
        // Null becomes "", so parseText reports EMPTY. Separators are dropped wherever they
        // appear, so codes split at odd places still parse.
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isWhitespace(c) || SEPARATORS.indexOf(c) >= 0) {
                continue;
            }
            out.append(c);
        }
        return out.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * QR region names are matched exactly and case-sensitively, unlike the text code. Here intl is
     * INTL, while its text marker is WW.
     */
    private static String qrRegion(String marker) throws Rejected {
        if ("CN".equals(marker)) {
            return REGION_CN;
        }
        if ("INTL".equals(marker)) {
            return REGION_INTL;
        }
        throw new Rejected(Reason.BAD_REGION);
    }

    private static boolean isCode(String code) {
        if (code == null || code.length() != CODE_LENGTH) {
            return false;
        }
        for (int i = 0; i < CODE_LENGTH; i++) {
            if (ALPHABET.indexOf(code.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String requireCode(String code) throws Rejected {
        if (!isCode(code)) {
            throw new Rejected(Reason.BAD_CODE);
        }
        return code;
    }

    private static String requireOrigin(String candidate) throws Rejected {
        try {
            URI uri = new URI(candidate);
            String scheme = uri.getScheme() == null
                    ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            boolean pathEmpty = uri.getRawPath() == null
                    || uri.getRawPath().isEmpty();
            if ((scheme.equals("https") || scheme.equals("http"))
                    && uri.getHost() != null && pathEmpty
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null) {
                return candidate;
            }
        } catch (Exception exception) {
            throw new Rejected(Reason.BAD_DEV_ORIGIN);
        }
        throw new Rejected(Reason.BAD_DEV_ORIGIN);
    }

    /**
     * Carry-less multiply in GF(32), reduced by x^5 + x^2 + 1: when a shifts into bit 5 it is
     * XORed with 0x25. Both arguments must be 0..31. For example, multiply(16, 2) shifts 16 to 32,
     * and 32 ^ 0x25 gives 5.
     */
    private static int multiply(int a, int b) {
        int result = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                result ^= a;
            }
            a <<= 1;
            if ((a & 0x20) != 0) {
                a ^= 0x25; // x^5 + x^2 + 1
            }
            b >>= 1;
        }
        return result;
    }
}
