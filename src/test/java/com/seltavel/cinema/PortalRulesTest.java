/*
 * Each test gets a fresh PortalStandIn, built right after Fixtures.resetSingletons and closed
 * after the test. The client is reached only through PortalClient.get and its public calls.
 * Effects are then read from the portal's counters, the stored catalogue file or the session file
 * on disk: how many logins a search cost, whether a resolved address was reused, and what the
 * stored copy holds. The last two tests check PortalProtocol's rules and a live stream's limits on
 * origins and headers.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PortalStandIn;

/** The rules the portal client rests on: sessions, authorizations, stored details, the protocol. */
@RunWith(RobolectricTestRunner.class)
public class PortalRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PortalStandIn portal;

    @Before public void start() throws Exception {
        Fixtures.resetSingletons();
        portal = new PortalStandIn(18600);
    }

    @After public void close() { portal.close(); }

    @Test public void anExpiredSessionIsRenewedOnce() throws Exception {
        PortalClient client = PortalClient.get(context);
        client.search("faro");
        // The first search has already logged in, so the second search meets an expired session.
        portal.expireSessions();
        assertTrue(client.search("faro").titles.size() > 0);
        // Two logins means the first search's login plus exactly one renewal; any more would show
        // the renewal repeating.
        assertEquals(2, portal.logins);
    }

    @Test public void authorizationsAreReusedUntilDropped() throws Exception {
        PortalClient client = PortalClient.get(context);
        PortalProtocol.Resolved first = client.resolve("s1-e2", "s1");
        // The second and third resolve are separate calls, and both must reuse the first
        // authorization: same url, same headers.
        assertEquals(first.url, client.resolve("s1-e2", "s1").url);
        assertEquals(first.headers, client.resolve("s1-e2", "s1").headers);
        client.invalidatePlayback();
        // Once invalidatePlayback has dropped the authorization, the next resolve must fetch a new
        // one, which shows as a different url.
        assertNotEquals(first.url, client.resolve("s1-e2", "s1").url);
        try {
            // An unknown id must surface as PortalProtocol.Failure with code NOT_FOUND and the
            // user-facing message. The AssertionError below runs only if no Failure was thrown,
            // and the catch does not swallow it.
            client.resolve("nada", "");
            throw new AssertionError("resolved an unknown title");
        } catch (PortalProtocol.Failure failure) {
            assertEquals("NOT_FOUND", failure.code);
            assertEquals("La fuente ya no ofrece este título.", failure.getMessage());
        }
    }

    @Test public void detailsUpdateTheStoredCopyAndAllShareOneNamespace() throws Exception {
        PortalClient client = PortalClient.get(context);
        Catalog home = client.home();
        Catalog.Title series = home.titles.stream().filter(title -> title.id().equals("s2")).findFirst().get();
        // The home listing carries series s2 without episodes; details(series, false) has to fetch
        // them.
        assertTrue(series.episodes().isEmpty());
        Catalog.Title detailed = client.details(series, false);
        assertEquals(12, detailed.episodes().size());
        // Index 11 is the twelfth and last episode, which belongs to season 3.
        assertEquals(3, detailed.episodes().get(11).season());
        // enrichedCached reads the stored copy back; it must already hold the 12 episodes and not
        // mark s2 stale.
        Catalog cached = client.enrichedCached(series, CatalogSignals.Info.EMPTY);
        assertEquals(12, cached.titles.get(0).episodes().size());
        assertFalse(cached.signals.get("s2").stale());
        // The stored portal file is read raw to prove that details wrote a detailUpdated key into
        // it.
        JSONObject stored = new JSONObject(new CatalogIO(context).text(CatalogIO.PORTAL));
        assertTrue(stored.toString().contains("\"detailUpdated\""));
        // Home, the stored copy, search and browse must all report the same namespace.
        assertEquals(home.namespace, cached.namespace);
        assertEquals(home.namespace, client.search("faro").namespace);
        assertEquals(home.namespace, client.browse(2, null, 1, "").catalog().namespace);
    }

    @Test public void theSessionIsKeptEncryptedAndUnreadableGivesEmpty() throws Exception {
        PortalSessionStore store = new PortalSessionStore(context, "prefs", "session.enc");
        // With no file yet, load gives an empty JSONObject rather than null or an error.
        assertEquals(0, store.load().length());
        store.save(new JSONObject().put("token", "secreto-123"));
        assertEquals("secreto-123", store.load().getString("token"));
        File file = new File(context.getFilesDir(), "session.enc");
        // ISO-8859-1 maps every byte to one char, so any plain run of the token in the file would
        // show up in this string.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("secreto"));
        // The file is overwritten with 40 zero bytes; load must again give an empty object instead
        // of throwing.
        Files.write(file.toPath(), new byte[40]);
        assertEquals(0, store.load().length());
    }

    @Test public void protocolRules() throws Exception {
        JSONObject object = new JSONObject().put("a", 1).put("b", 2);
        // Keys are removed while the loop runs over them. The object ends empty without a
        // ConcurrentModificationException only if keys returns a separate list, not a live view of
        // the object.
        for (String key : PortalProtocol.keys(object)) object.remove(key);
        assertEquals(0, object.length());
        // ch-01.hd passes, while a path step such as ../ch and the empty code are refused.
        assertTrue(PortalProtocol.validLiveCode("ch-01.hd"));
        assertFalse(PortalProtocol.validLiveCode("../ch"));
        assertFalse(PortalProtocol.validLiveCode(""));
        // https passes for a remote host, and http passes for 127.0.0.1. Plain http to a remote
        // host fails.
        assertTrue(PortalProtocol.validMediaOrigin(URI.create("https://cdn.example/a.m3u8")));
        assertTrue(PortalProtocol.validMediaOrigin(URI.create("http://127.0.0.1:18600/a.wav")));
        assertFalse(PortalProtocol.validMediaOrigin(URI.create("http://cdn.example/a.m3u8")));
    }

    @Test public void aLiveStreamStaysOnThePortalsOriginsAndSendsItsHeadersOnlyHome() throws Exception {
        PortalLiveStream stream = PortalClient.get(context).resolveLive("ch01", 1);
        URI home = URI.create(stream.url);
        // The stream's own url comes back from resource unchanged, and another path on the same
        // origin is permitted.
        assertEquals(home, stream.resource(home));
        assertTrue(stream.permits(home.resolve("/live/ch01/media.m3u8")));
        try {
            // A foreign host makes resource throw IOException, and permits agrees by returning
            // false.
            stream.resource(URI.create("https://elsewhere.example/live.m3u8"));
            throw new AssertionError("left the portal's origins");
        } catch (java.io.IOException refused) {
            assertFalse(stream.permits(URI.create("https://elsewhere.example/live.m3u8")));
        }
        // headers takes milliseconds: 1_700_000_000_123 gives X-Portal-Time 1700000000, whole
        // seconds with the 123 dropped.
        assertEquals("1700000000", stream.headers(1_700_000_000_123L).get("X-Portal-Time"));
        // The grant header is sent even at time 0.
        assertTrue(stream.headers(0).containsKey("X-Portal-Grant"));
        try {
            // Channel ch07 must be refused with RESTRICTED instead of yielding a stream.
            PortalClient.get(context).resolveLive("ch07", 1);
            throw new AssertionError("authorized a restricted channel");
        } catch (PortalProtocol.Failure failure) {
            assertEquals("RESTRICTED", failure.code);
        }
    }
}
