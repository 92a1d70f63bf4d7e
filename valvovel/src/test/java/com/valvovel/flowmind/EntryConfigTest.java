package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class EntryConfigTest {
    @Test
    public void parseRules() {
        EntryConfig build = EntryConfig.fromBuild();
        // The build config holds only this origin and is not dev.
        assertEquals(List.of("https://api.entry.example"), build.entryOrigins);
        assertFalse(build.dev);
        // Hosts are trimmed and lower-cased, empty items are dropped, and https is added. A null
        // suffix list is empty.
        EntryConfig config = EntryConfig.parse(" A.Example.COM , ,b.example.com", null, false);
        assertEquals(List.of("https://a.example.com", "https://b.example.com"), config.entryOrigins);
        assertEquals(List.of("a.example.com", "b.example.com"), config.entryHosts);
        assertTrue(config.regionSuffixes.isEmpty());
        // Outside dev, localhost, IP literals, bad labels, schemes, ports and case-insensitive
        // duplicates are all refused.
        for (String bad : new String[] {"localhost", "1.2.3.4", "-a.example", "a_b.example",
                "https://a.example", "a.example:443", "a.example,A.EXAMPLE"}) {
            refused(bad, false);
        }
        // Dev allows http with a port and lower-cases it. Bare hosts still get https.
        EntryConfig dev = EntryConfig.parse("HTTP://LocalHost:8080,b.example", "", true);
        assertEquals(List.of("http://localhost:8080", "https://b.example"), dev.entryOrigins);
        // Even in dev, only http and https are allowed, with no path, user, query or fragment. The
        // same host under another scheme or port counts as a duplicate.
        for (String bad : new String[] {"ftp://a.example", "http://a.example/path", "http://u@a.example",
                "http://a.example?q", "http://a.example#f", "http://a.example,https://a.example:8443"}) {
            refused(bad, true);
        }
        try {
            EntryConfig.parse("a.example", "bad_suffix", false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void placeholderAndTrustedHosts() {
        // Only empty or all-".invalid" lists are placeholders, and one real host is enough to not
        // be one.
        assertTrue(EntryConfig.parse("", "", false).isPlaceholder());
        assertTrue(EntryConfig.parse("a.invalid,b.invalid", "", false).isPlaceholder());
        assertFalse(EntryConfig.parse("a.invalid,b.example", "", false).isPlaceholder());
        EntryConfig config = EntryConfig.parse("api.entry.example", "region.example", false);
        assertTrue(config.trustsHost("API.Entry.Example"));
        assertTrue(config.trustsHost("region.example"));
        assertTrue(config.trustsHost("eu.region.example"));
        assertFalse(config.trustsHost("notregion.example"));
        // Entry hosts match only exactly. Only region suffixes also match subdomains, and the
        // match is on a label boundary.
        assertFalse(config.trustsHost("x.api.entry.example"));
        assertFalse(config.trustsHost(""));
        assertFalse(config.trustsHost(null));
    }

    private static void refused(String spec, boolean dev) {
        try {
            EntryConfig.parse(spec, "", dev);
            fail("accepted " + spec);
        } catch (IllegalArgumentException expected) {
        }
    }
}
