package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BindingCodeTest {

    /**
     * devOrigin is compared as well. Codes without a dev origin are expected to carry the empty
     * string, not null.
     */
    private static void assertCode(BindingCode parsed, String region, String code, String origin) {
        assertEquals(region, parsed.regionId);
        assertEquals(code, parsed.code);
        assertEquals(origin, parsed.devOrigin);
    }

    /**
     * Fails the test unless parseText throws Rejected, then returns its reason for comparison.
     */
    private static BindingCode.Reason textReason(String raw) {
        return assertThrows(BindingCode.Rejected.class, () -> BindingCode.parseText(raw)).reason;
    }

    private static BindingCode.Reason qrReason(String raw, boolean allowDev) {
        return assertThrows(BindingCode.Rejected.class, () -> BindingCode.parseQr(raw, allowDev)).reason;
    }

    @Test
    public void formatsParseBackInEveryWrittenForm() throws Exception {
        // Regions are given in lowercase. The text form starts with CN or WW, and the QR form
        // carries the uppercased region.
        String[][] cases = {{"cn", "ABCDEFGH"}, {"intl", "Z9Y8X7W6"}, {"intl", "22222222"}};
        for (String[] c : cases) {
            String text = BindingCode.formatText(c[0], c[1]);
            assertEquals(c[0].equals("cn") ? "CN" : "WW", text.substring(0, 2));
            assertCode(BindingCode.parseText(text), c[0], c[1], "");
            assertCode(BindingCode.parseText(text.replace("-", "")), c[0], c[1], "");
            // Case is ignored, and so are surrounding whitespace and separators written as
            // underscore, middle dot or long dash.
            assertCode(BindingCode.parseText(" " + text.toLowerCase().replaceFirst("-", "_ ")
                    .replaceFirst("-", "·").replaceFirst("-", "—") + "\n"), c[0], c[1], "");
            // A dot inserted after the fifth character is ignored as well.
            assertCode(BindingCode.parseText(text.substring(0, 5) + "." + text.substring(5)),
                    c[0], c[1], "");
            String qr = BindingCode.formatQr(c[0], c[1]);
            assertEquals("VALVOVEL-BIND:1:" + c[0].toUpperCase() + ":" + c[1], qr);
            assertCode(BindingCode.parseQr(qr, false), c[0], c[1], "");
        }
        // A dev origin is accepted only with allowDev true, and it comes back whole, port
        // included.
        assertCode(BindingCode.parseQr("VALVOVEL-BIND:1:CN:ABCDEFGH:DEV:http://localhost:8080", true),
                "cn", "ABCDEFGH", "http://localhost:8080");
        // The formatters refuse an unknown region, a character outside the code alphabet and a
        // seven-character code.
        assertThrows(IllegalArgumentException.class, () -> BindingCode.formatText("eu", "ABCDEFGH"));
        assertThrows(IllegalArgumentException.class, () -> BindingCode.formatText("cn", "ABCDEFG0"));
        assertThrows(IllegalArgumentException.class, () -> BindingCode.formatQr("cn", "ABCDEFG"));
    }

    @Test
    public void everySingleWrongCharacterAfterTheMarkerFailsTheCheck() {
        // Indexes 0 and 1 hold the region marker and are skipped. Wrong markers are covered by the
        // reason test below.
        String text = BindingCode.formatText("cn", "KMNPQRST").replace("-", "");
        for (int i = 2; i < text.length(); i++) {
            for (char glyph : BindingCode.ALPHABET.toCharArray()) {
                if (glyph != text.charAt(i)) {
                    String typo = text.substring(0, i) + glyph + text.substring(i + 1);
                    // Every substitution of another alphabet glyph at every position must be
                    // caught by the check.
                    assertEquals(typo, BindingCode.Reason.BAD_CHECK, textReason(typo));
                }
            }
        }
    }

    @Test
    public void textCodesAreRejectedWithTheirReason() {
        String good = BindingCode.formatText("intl", "ABCDEFGH");
        assertEquals(BindingCode.Reason.EMPTY, textReason(null));
        assertEquals(BindingCode.Reason.EMPTY, textReason(" - _ "));
        assertEquals(BindingCode.Reason.BAD_CODE, textReason(good.replace('A', '0')));
        assertEquals(BindingCode.Reason.BAD_CODE, textReason(good.replace('B', 'I')));
        assertEquals(BindingCode.Reason.BAD_CODE, textReason(good + "A"));
        // A valid region and code with no check part is BAD_CODE, not BAD_CHECK.
        assertEquals(BindingCode.Reason.BAD_CODE, textReason("WW-ABCD-EFGH"));
        assertEquals(BindingCode.Reason.BAD_CODE, textReason(good.replace("-", "/")));
        // An unknown marker is BAD_REGION. A known marker over another region's code is BAD_CHECK,
        // so the region is part of what the check covers.
        assertEquals(BindingCode.Reason.BAD_REGION, textReason("EU" + good.substring(2)));
        assertEquals(BindingCode.Reason.BAD_CHECK, textReason("CN" + good.substring(2)));
    }

    @Test
    public void qrPayloadsAreRejectedWithTheirReason() {
        String dev = "VALVOVEL-BIND:1:INTL:ABCDEFGH:DEV:";
        Object[][] cases = {
                {"", BindingCode.Reason.EMPTY},
                {null, BindingCode.Reason.EMPTY},
                {"https://example.com/bind", BindingCode.Reason.NOT_VALVOVEL},
                {"valvovel-bind:1:CN:ABCDEFGH", BindingCode.Reason.NOT_VALVOVEL},
                {"VALVOVEL-BIND:v1:CN:ABCDEFGH", BindingCode.Reason.NOT_VALVOVEL},
                {"VALVOVEL-BIND:12345:CN:ABCDEFGH", BindingCode.Reason.NOT_VALVOVEL},
                {"VALVOVEL-BIND:1:CN:" + "A".repeat(BindingCode.QR_MAX_LENGTH), BindingCode.Reason.NOT_VALVOVEL},
                {"VALVOVEL-BIND:2:CN:ABCDEFGH:NEW:LAYOUT:X", BindingCode.Reason.UNSUPPORTED_VERSION},
                {"VALVOVEL-BIND:1:CN", BindingCode.Reason.EXTRA_FIELDS},
                {"VALVOVEL-BIND:1:CN:ABCDEFGH:", BindingCode.Reason.EXTRA_FIELDS},
                {"VALVOVEL-BIND:1:CN:ABCDEFGH:PROD:https://example.com", BindingCode.Reason.EXTRA_FIELDS},
                {"VALVOVEL-BIND:1:WW:ABCDEFGH", BindingCode.Reason.BAD_REGION},
                {"VALVOVEL-BIND:1:cn:ABCDEFGH", BindingCode.Reason.BAD_REGION},
                {"VALVOVEL-BIND:1:CN:ABCDEFGO", BindingCode.Reason.BAD_CODE},
                {"VALVOVEL-BIND:1:CN:abcdefgh", BindingCode.Reason.BAD_CODE},
                {"VALVOVEL-BIND:1:CN:ABCDEFGH7", BindingCode.Reason.BAD_CODE},
        };
        // Every case parses with allowDev true, so none of them fails merely for carrying a dev
        // origin.
        for (Object[] c : cases) {
            assertEquals(String.valueOf(c[0]), c[1], qrReason((String) c[0], true));
        }
        // The same origin is refused as not allowed when allowDev is false.
        assertEquals(BindingCode.Reason.DEV_ORIGIN_NOT_ALLOWED, qrReason(dev + "https://localhost", false));
        // An accepted origin is http or https with a host and nothing more: no path, user info,
        // query, fragment or space.
        for (String origin : new String[] {"ftp://localhost", "https://localhost/path",
                "https://user@localhost", "https://localhost?x=1", "https://localhost#f",
                "localhost", "http://", "https://local host"}) {
            assertEquals(origin, BindingCode.Reason.BAD_DEV_ORIGIN, qrReason(dev + origin, true));
        }
    }
}
