/*
 * Tests DnsManager end to end through DnsHost, against the local jnamed server set up as the
 * active network's only DNS server. Each test starts from a reset singleton and an empty cache,
 * then checks the answers for keys found in DNS, defaults, empty or absent records, and having no
 * network.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.landaza.generic.manager.DnsManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    @Before
    public void setUp() throws Exception {
        // As at each start of the app, DnsManager begins again from its defaults.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton field makes getInstance build a fresh manager.
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        // The cache is a static field, so it outlives the instance and must be replaced on its
        // own.
        cache.set(null, new HashMap<String, String>());
        // jnamed starts only once per JVM; each test just points the active network at it again.
        DnsHost.start("127.0.0.1");
    }

    /**
     * Expected answer for a key without a URL, in DnsHost's "error code: message" form.
     */
    private static String missing(String key) {
        return "error -2: No URL for key " + key + " in the DNS records of txt-config.portal.example.";
    }

    @Test
    public void keyOnlyInDnsRecordsIsFound() {
        assertEquals(List.of("https://www.portal.example/faq.php"), DnsHost.find("faqUrl"));
    }

    @Test
    public void cachedKeyIsAnsweredFromDefaultsThenFromDns() {
        assertEquals(List.of("https://www.portal.example/"), DnsHost.find(DnsManager.SERVER_URL));
        // The second call sees the DNS value that the first call's refresh cached.
        assertEquals(List.of("https://www2.portal.example/"), DnsHost.find(DnsManager.SERVER_URL));
    }

    @Test
    public void refreshKeepsDefaultsOfKeysWithoutTrustedRecord() {
        // Run first so that the refresh has finished before the keys below are asked.
        DnsHost.find(DnsManager.SERVER_URL);
        assertEquals(List.of("https://www.portal.example/page.php?id=-200"), DnsHost.find(DnsManager.MY_ACCOUNT_URL));
        assertEquals(List.of("https://www.portal.example/login_site.php#creation?webViewMode=1"), DnsHost.find(DnsManager.ACCOUNT_CREATION_URL));
    }

    @Test
    public void missingOrEmptyKeyGivesMissingUrlError() {
        assertEquals(List.of(missing("nowhereUrl")), DnsHost.find("nowhereUrl"));
        assertEquals(List.of(missing("promoUrl")), DnsHost.find("promoUrl"));
        DnsHost.find("faqUrl"); // the refresh puts all the records, the empty one too, in the cache
        // The empty record now in the cache still counts as missing.
        assertEquals(List.of(missing("promoUrl")), DnsHost.find("promoUrl"));
    }

    @Test
    public void noConnectedNetworkGivesNoInternetError() {
        shadowOf(DnsHost.connectivity()).setActiveNetworkInfo(null);
        // Without active network info, the answer is the -1 no-connection error.
        assertEquals(List.of("error -1: No Internet connection. Check your network and try again."), DnsHost.find("nowhereUrl"));
    }

    @Test
    public void lookupAsksTheActiveNetworksDnsServer() throws Exception {
        DnsHost.start("127.0.0.2"); // no DNS server there: the fallback at 127.0.0.1 must not be asked
        // faqUrl has no default, so the missing-URL error shows that only the empty server was
        // asked.
        assertEquals(List.of(missing("faqUrl")), DnsHost.find("faqUrl"));
    }
}
