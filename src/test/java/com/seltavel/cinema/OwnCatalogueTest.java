/*
 * Connects a catalogue by address through the Mi catálogo dialog, with the files served by
 * Fixtures.Files. A valid catalogue must fill the home screen. A broken file or a malformed
 * address must leave the stored source and titles as they were. CATALOGUE is a format string whose
 * %1$s becomes the server's base address, and OwnVideosTest reuses it.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.Tv;

/** "Mi catálogo": a catalogue connected by its address, replaced only by a good one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class OwnCatalogueTest {
    /**
     * Two films and one series with three episodes across two seasons. Every url is under %1$s, so
     * a single String.format points them all at one server.
     */
    static final String CATALOGUE = "{\"items\":["
            + "{\"id\":\"luna\",\"title\":\"Luna de Agosto\",\"credits\":\"Géneros: Drama, Romántico\",\"description\":\"Tráiler: https://youtu.be/abcDEF12345\",\"url\":\"%1$s/luna.wav\"},"
            + "{\"id\":\"tren\",\"title\":\"El Tren Azul\",\"credits\":\"Géneros: Acción\",\"url\":\"%1$s/tren.wav\"},"
            + "{\"id\":\"valle\",\"title\":\"Valle Alto\",\"description\":\"Dos hermanas vuelven al valle.\",\"credits\":\"Géneros: Drama\",\"type\":\"series\",\"episodes\":["
            + "{\"id\":\"a1\",\"title\":\"Inicio\",\"season\":1,\"episode\":1,\"url\":\"%1$s/a1.wav\"},"
            + "{\"id\":\"a2\",\"title\":\"Camino\",\"season\":1,\"episode\":2,\"url\":\"%1$s/a2.wav\"},"
            + "{\"id\":\"b1\",\"title\":\"Regreso\",\"season\":2,\"episode\":1,\"url\":\"%1$s/b1.wav\"}]}]}";
    private Fixtures.Files files;

    @Before public void serve() throws Exception {
        Fixtures.resetSingletons();
        files = new Fixtures.Files();
        files.paths.put("/catalogo.json", String.format(CATALOGUE, files.base).getBytes(StandardCharsets.UTF_8));
        // roto.json holds a single item with nothing but an id, so the app must refuse it.
        files.paths.put("/roto.json", "{\"items\":[{\"id\":\"x\"}]}".getBytes(StandardCharsets.UTF_8));
    }

    @After public void close() { files.close(); }

    /**
     * Opens Mi catálogo from the overflow menu, types the address into the dialog's first text
     * field and presses Conectar. It returns the field so that callers can read its error.
     */
    private EditText connect(ActivityController<MainActivity> tv, String address) {
        Fixtures.press(tv, "···");
        Fixtures.choose("Mi catálogo");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText input = Fixtures.first(dialog, EditText.class);
        input.setText(address);
        Fixtures.click("Conectar");
        return input;
    }

    @Test public void connectShowsTheCatalogueAndABadOneKeepsIt() throws Exception {
        ActivityController<MainActivity> tv = Fixtures.start(null);
        View screen = Fixtures.screen(tv);
        connect(tv, files.base + "/catalogo.json");
        Tv.waitFor("the catalogue", () -> Tv.find(screen, "Valle Alto") != null);
        assertNotNull(Tv.find(screen, "Luna de Agosto"));
        // The series card reports 3 episodios, one for each episode in CATALOGUE.
        assertNotNull(Tv.find(screen, "3 episodios"));
        assertEquals(files.base + "/catalogo.json", new CatalogIO(tv.get()).source());

        // Connecting the broken file must show Revisa tu fuente in the dialog. The source, the 3
        // stored titles and the cards from the first connect must all stay in place.
        connect(tv, files.base + "/roto.json");
        Tv.waitFor("the refusal", () -> Tv.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Revisa tu fuente"));
        assertEquals(files.base + "/catalogo.json", new CatalogIO(tv.get()).source());
        assertEquals(3, new CatalogIO(tv.get()).remote().titles.size());
        assertNotNull(Tv.find(screen, "Valle Alto"));
    }

    /**
     * An ftp address is refused on the field itself: the dialog stays open and no remote.json is
     * written under catalogs.
     */
    @Test public void aMalformedAddressShowsTheFieldsError() {
        ActivityController<MainActivity> tv = Fixtures.start(null);
        EditText input = connect(tv, "ftp://catalogo");
        assertNotNull(input.getError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new java.io.File(tv.get().getFilesDir(), "catalogs/remote.json").exists());
    }
}
