/*
 * Feeds boundary inputs straight into static helpers and small objects, with no activity and no
 * network, and asserts the result or the exception for each case. Every test covers one rule:
 * where the accepted side ends and what the first refused input looks like. Robolectric is the
 * runner because some cases build Android and Media3 objects such as Uri and PlaybackException.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import com.seltavel.cinema.update.UpdatePolicy;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first commit's rules that the jobs rest on, each with the cases where a fault would show. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void mediaAddressesAreHttpsOrLocal() {
        // Surrounding spaces are trimmed, and the https address comes back without them.
        assertEquals("https://cdn.example/a.mp4", UrlPolicy.media(" https://cdn.example/a.mp4 ", false));
        // http is accepted for the private 192.168 range.
        assertEquals("http://192.168.1.20/a.mp4", UrlPolicy.media("http://192.168.1.20/a.mp4", false));
        assertThrows(IllegalArgumentException.class, () -> UrlPolicy.media("http://172.32.0.1/a.mp4", false));
        // An address that carries user info is refused even over https.
        assertThrows(IllegalArgumentException.class, () -> UrlPolicy.media("https://user@cdn.example/a.mp4", false));
        // A content: address passes only when the second argument is true.
        assertThrows(IllegalArgumentException.class, () -> UrlPolicy.media("content://docs/1", false));
        assertEquals("content://docs/1", UrlPolicy.media("content://docs/1", true));
    }

    @Test public void catalogueParsingRefusesWhatItCannotKeep() throws Exception {
        // An item whose url is a content: address makes the whole parse fail.
        assertThrows(IllegalArgumentException.class, () -> Catalog.parse("https://c.example/c.json",
                "{\"items\":[{\"id\":\"a\",\"title\":\"A\",\"url\":\"content://docs/1\"}]}"));
        // Two items sharing id a make parsing fail, so ids stay unique within one catalogue.
        assertThrows(IllegalArgumentException.class, () -> Catalog.parse("https://c.example/c.json",
                "{\"items\":[{\"id\":\"a\",\"title\":\"A\",\"url\":\"https://m.example/1\"},{\"id\":\"a\",\"title\":\"B\",\"url\":\"https://m.example/2\"}]}"));
        // With a portal-library: source, a series may arrive with an empty episode list and still
        // parse.
        Catalog series = Catalog.parse("portal-library:x", "{\"items\":[{\"id\":\"s\",\"title\":\"S\",\"type\":\"series\",\"episodes\":[]}]}");
        assertTrue(series.titles.get(0).episodes().isEmpty());
        // Encoding then decoding with the same second argument gives back equal titles.
        Catalog cached = CatalogCache.decode(CatalogCache.encode(series, "f"), "f");
        assertEquals(series.titles, cached.titles);
        // Decoding with a different second argument (g instead of f) throws IOException, so a copy
        // encoded under one value is not read under another.
        assertThrows(java.io.IOException.class, () -> CatalogCache.decode(CatalogCache.encode(series, "f"), "g"));
    }

    @Test public void signalsMarkNewTitlesAndGrownSeries() throws Exception {
        JSONObject first = new JSONObject().put("availableEpisodes", 8);
        // A first sighting (no earlier object, fourth argument true) stamps firstSeenAt with the
        // given time, 1000.
        CatalogSignals.merge(first, null, "s1", true, 1000);
        assertEquals(1000, first.getLong("firstSeenAt"));
        JSONObject grown = new JSONObject().put("availableEpisodes", 9);
        // Against the earlier object, 8 episodes growing to 9 stamps episodesChangedAt with 2000
        // and sets episodesStale.
        CatalogSignals.merge(grown, first, "s1", true, 2000);
        assertEquals(2000, grown.getLong("episodesChangedAt"));
        assertTrue(grown.getBoolean("episodesStale"));
        JSONObject unseen = new JSONObject();
        // With false as the fourth argument, no firstSeenAt is written even on a first sighting.
        CatalogSignals.merge(unseen, null, "m1", false, 3000);
        assertFalse(unseen.has("firstSeenAt"));
        // At page 2, a total of 90 still leaves more and a total of 80 does not, so the edge lies
        // between those totals.
        assertTrue(CatalogBrowse.more(new JSONObject().put("totalSize", 90), 2));
        assertFalse(CatalogBrowse.more(new JSONObject().put("totalSize", 80), 2));
    }

    @Test public void progressFinishesNearTheEndAndRecommendsTheNextEpisode() {
        // 5,340,000 of 5,400,000 (60,000 before the end) counts as finished; 5,000,000 (400,000
        // before) does not.
        assertTrue(ProgressLogic.capture(5_340_000, 5_400_000, 1, false).finished());
        assertFalse(ProgressLogic.capture(5_000_000, 5_400_000, 1, false).finished());
        // Resuming at the very end gives 4,999,000, which is 1,000 short of the end rather than
        // the end itself.
        assertEquals(4_999_000, ProgressLogic.resume(new ProgressLogic.State(5_000_000, 5_000_000, 1, false)));
        Map<String, ProgressLogic.State> states = Map.of("b", new ProgressLogic.State(10, 10, 5, true));
        // With b's state, the recommendation is index 2, the entry after b. When b is last there
        // is nothing after it, so the result is -1. With no states at all it is 0, the first
        // entry.
        assertEquals(2, ProgressLogic.recommend(List.of("a", "b", "c"), states));
        assertEquals(-1, ProgressLogic.recommend(List.of("a", "b"), states));
        assertEquals(0, ProgressLogic.recommend(List.of("a"), Collections.emptyMap()));
        ProgressLogic.State older = new ProgressLogic.State(100, 1000, 1, false);
        // compare ranks the state with the higher third field (2 against 1) first, and also the
        // one whose fourth field is true. Both win even at position 50 against 100, and a null
        // state ranks below.
        assertTrue(CloudMerge.compare(new ProgressLogic.State(50, 1000, 2, false), older) > 0);
        assertTrue(CloudMerge.compare(new ProgressLogic.State(50, 1000, 1, true), older) > 0);
        assertTrue(CloudMerge.compare(null, older) < 0);
    }

    @Test public void aMembershipCheckIsReusedOnlyBriefly() {
        // Reuse needs the same user, less than 300,000 elapsed (1000 to 301,000 fails) and the
        // fifth argument within the sixth (150 against 100 fails).
        assertTrue(MembershipPolicy.reusable("u1", "u1", 1000, 2000, 50, 100));
        assertFalse(MembershipPolicy.reusable("u2", "u1", 1000, 2000, 50, 100));
        assertFalse(MembershipPolicy.reusable("u1", "u1", 1000, 301_000, 50, 100));
        assertFalse(MembershipPolicy.reusable("u1", "u1", 1000, 2000, 150, 100));
    }

    @Test public void livePlaybackRecoversFromWhatPasses() {
        DataSpec spec = new DataSpec(android.net.Uri.parse("https://cdn.example/seg.ts"));
        PlaybackException unavailable = new PlaybackException("x", new HttpDataSource.InvalidResponseCodeException(
                503, null, null, Collections.emptyMap(), spec, new byte[0]), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        // A 503 from a segment host gets RECONNECT with 0 earlier attempts but STOP at 2, so
        // retries are bounded.
        assertEquals(LivePlaybackRecovery.Action.RECONNECT, LivePlaybackRecovery.forError(unavailable, 0));
        assertEquals(LivePlaybackRecovery.Action.STOP, LivePlaybackRecovery.forError(unavailable, 2));
        PlaybackException teapot = new PlaybackException("x", new HttpDataSource.InvalidResponseCodeException(
                418, null, null, Collections.emptyMap(), spec, new byte[0]), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        // A 418 stops at once, even on the first attempt.
        assertEquals(LivePlaybackRecovery.Action.STOP, LivePlaybackRecovery.forError(teapot, 0));
        // Falling behind the live window is met by seeking back to live rather than reconnecting.
        assertEquals(LivePlaybackRecovery.Action.SEEK_TO_LIVE, LivePlaybackRecovery.forError(
                new PlaybackException("x", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW), 0));
    }

    @Test public void aLivePlaylistNeverGoesBack() {
        // One normalizer serves all three calls for url u, so each answer depends on the ones
        // before it.
        HlsSequenceNormalizer normalizer = new HlsSequenceNormalizer();
        String first = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:100\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n";
        // The first playlist passes through unchanged.
        assertEquals(first, normalizer.normalize("u", first));
        String reset = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2,\nb.ts\n#EXTINF:2,\nc.ts\n";
        // The first list numbered a.ts 100 and b.ts 101. The reset to 0 starts with b.ts, so it is
        // renumbered 101 and the sequence never goes back.
        assertTrue(normalizer.normalize("u", reset).contains("#EXT-X-MEDIA-SEQUENCE:101\n"));
        String older = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n";
        // An older list numbered 5 is likewise lifted to 101 rather than accepted.
        assertTrue(normalizer.normalize("u", older).contains("#EXT-X-MEDIA-SEQUENCE:101\n"));
    }

    @Test public void releasesComeOnlyFromTheUpdateOriginWithTheSameSigners() {
        // Sixty-four hex characters, the length of a SHA-256 digest in hex.
        String sha = "a".repeat(64);
        UpdatePolicy.Release release = new UpdatePolicy.Release("tv", "1.1.0", 2,
                "/downloads/Example-Cinema-TV-1.1.0.apk", 10, sha);
        // A relative download path is resolved against the update origin.
        assertEquals("https://updates.example/downloads/Example-Cinema-TV-1.1.0.apk", release.href());
        // newerThan is strict: version code 2 is not newer than 2.
        assertFalse(release.newerThan(2));
        // An archive that reports version name 1.1.1 does not match the release's 1.1.0.
        assertFalse(release.archiveMatches("com.seltavel.cinema", "com.seltavel.cinema", "1.1.1", 2, 1));
        // An absolute href on another host is refused, even one whose name starts with the
        // origin's.
        assertThrows(IllegalArgumentException.class, () -> new UpdatePolicy.Release("tv", "1.1.0", 2,
                "https://updates.example.evil/downloads/Example-Cinema-TV-1.1.0.apk", 10, sha));
        // A file name carrying version 1.2.0 does not match the release's 1.1.0 and is refused.
        assertThrows(IllegalArgumentException.class, () -> new UpdatePolicy.Release("tv", "1.1.0", 2,
                "/downloads/Example-Cinema-TV-1.2.0.apk", 10, sha));
        byte[] key = {1, 2};
        // Signers are compared by content, not by array identity.
        assertTrue(UpdatePolicy.sameSigners(new byte[][] {key}, new byte[][] {{1, 2}}));
        assertFalse(UpdatePolicy.sameSigners(new byte[][] {key, key}, new byte[][] {key, {3}}));
        // Two empty signer lists do not count as a match.
        assertFalse(UpdatePolicy.sameSigners(new byte[0][], new byte[0][]));
    }
}
