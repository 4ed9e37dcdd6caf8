/*
 * Checks CatalogIO, CatalogGenres and CatalogMetadata directly, without a screen. It covers how
 * the stored binary copy of an imported catalogue is rebuilt from its text, what an empty store
 * returns, the read cap and URL rules of downloads, how genres are parsed from credits, and which
 * links count as trailers.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the stored catalogues, genres and trailers rest on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String catalogue = String.format(OwnCatalogueTest.CATALOGUE, "https://media.example");

    @Test public void aBrokenOrStaleBinaryCopyIsRebuiltFromTheText() throws Exception {
        new CatalogIO(context).importCatalog("https://c.example/a.json", catalogue);
        File binary = new File(context.getFilesDir(), "catalogs/remote.bin");
        // Three junk bytes stand in for a broken binary copy; remote() must still give all three
        // titles and write a larger copy in its place.
        Files.write(binary.toPath(), new byte[] {1, 2, 3});
        assertEquals(3, new CatalogIO(context).remote().titles.size());
        assertTrue(binary.length() > 3);
        // Another text under the same binary copy: the fingerprint tells it is stale.
        byte[] old = Files.readAllBytes(binary.toPath());
        new CatalogIO(context).importCatalog("https://c.example/a.json",
                "{\"items\":[{\"id\":\"x\",\"title\":\"Solo\",\"url\":\"https://m.example/x.mp4\"}]}");
        // Writing the first text's binary back over the second leaves only the fingerprint check
        // to make remote() return Solo.
        Files.write(binary.toPath(), old);
        assertEquals("Solo", new CatalogIO(context).remote().titles.get(0).title());
    }

    @Test public void theBinaryCopyKeepsEachBackdrop() throws Exception {
        new CatalogIO(context).importCatalog("https://c.example/a.json", "{\"items\":[{\"id\":\"x\",\"title\":\"Solo\","
                + "\"url\":\"https://m.example/x.mp4\",\"backdrop\":\"https://m.example/x.jpg\"}]}");
        assertEquals("https://m.example/x.jpg", new CatalogIO(context).remote().titles.get(0).backdrop());
    }

    @Test public void nothingStoredGivesNull() throws Exception {
        CatalogIO io = new CatalogIO(context);
        assertEquals(null, io.portal());
        assertEquals(null, io.local());
        // With nothing imported, source() gives an empty string rather than null.
        assertEquals("", io.source());
    }

    @Test public void readStopsPastItsCap() throws Exception {
        // A stream exactly at the cap of 4 bytes is read whole; one byte more throws IOException.
        assertEquals(4, CatalogIO.read(new ByteArrayInputStream(new byte[4]), 4).length);
        assertThrows(IOException.class, () -> CatalogIO.read(new ByteArrayInputStream(new byte[5]), 4));
    }

    @Test public void downloadsFollowTheMediaAndImageRules() {
        // A plain http catalogue URL and an ftp image URL are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CatalogIO.download("http://catalogo.example/c.json", 10));
        assertThrows(IllegalArgumentException.class, () -> CatalogIO.download("ftp://127.0.0.1/p.png", 10, true, 10, 10));
    }

    @Test public void genresComeFromLabelsOrPortalTags() {
        // Only a line starting with "Géneros:" counts; names match regardless of case and spacing,
        // Occidental maps to WESTERN, Ópera is dropped, and the result comes as DRAMA, HORROR,
        // WESTERN rather than in the order written.
        assertEquals(List.of(CatalogGenres.Genre.DRAMA, CatalogGenres.Genre.HORROR, CatalogGenres.Genre.WESTERN),
                CatalogGenres.fromCredits("Duración: 90 min\nGéneros: Occidental, horror ,DRAMA,Ópera"));
        assertEquals(List.of(CatalogGenres.Genre.FANTASY), CatalogGenres.fromCredits("Géneros: fantasia"));
        // A genre word on another line, such as Drama after "Reparto:", gives UNCLASSIFIED.
        assertEquals(List.of(CatalogGenres.Genre.UNCLASSIFIED), CatalogGenres.fromCredits("Reparto: Drama"));
        List<CatalogGenres.Genre> present = CatalogGenres.available(List.of(
                List.of(CatalogGenres.Genre.COMEDY), List.of(CatalogGenres.Genre.ACTION, CatalogGenres.Genre.COMEDY)));
        // available() merges the titles' genres without duplicates, here ACTION before COMEDY, and
        // returns a list the caller may add to.
        assertEquals(List.of(CatalogGenres.Genre.ACTION, CatalogGenres.Genre.COMEDY), present);
        present.add(CatalogGenres.Genre.WAR);
        assertEquals("game_show", CatalogGenres.Genre.GAME_SHOW.key());
    }

    @Test public void onlyAnHttpsYouTubeLinkIsATrailer() {
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", CatalogMetadata.trailer(title(
                "Mira https://www.youtube.com/watch?v=abcdefghijk ya")));
        // Plain http and a non-YouTube host both give an empty string.
        assertEquals("", CatalogMetadata.trailer(title("http://youtu.be/abcdefghijk")));
        assertEquals("", CatalogMetadata.trailer(title("https://vimeo.com/12345678")));
    }

    private static Catalog.Title title(String description) {
        return new Catalog.Title("t", "T", description, "", false, new ArrayList<>(), false);
    }
}
