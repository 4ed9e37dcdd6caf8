/*
 * Drives the home screen against a PortalStandIn: the periodic and manual sync, the Novedades
 * page, paging through films, online search, series details and the hero's quick play. Setup waits
 * for a known series card, so every test begins after the first sync has finished. status reads
 * the line that reports title counts, and the paging test polls it as pages load.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.PortalStandIn;
import stubs.Tv;

/** The portal's jobs on the home screen: sync, Novedades, browse pages, search, details, quick play. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PortalLibraryTest {
    private PortalStandIn portal;
    private ActivityController<MainActivity> tv;
    private View screen;

    @Before public void start() throws Exception {
        Fixtures.resetSingletons();
        portal = new PortalStandIn(18600);
        tv = Fixtures.start(null);
        screen = Fixtures.screen(tv);
        Tv.waitFor("the portal library", () -> Tv.find(screen, "Casa de los Vientos") != null);
    }

    @After public void close() { portal.close(); }

    private String status() {
        // Returns the first text containing títulos ·, or an empty string while none is shown, so
        // waits can poll it safely.
        return Tv.texts(screen).stream().filter(text -> text.contains("títulos ·")).findFirst().orElse("");
    }

    /**
     * Shelves a new film and adds an episode to a series, then advances the main looper by 61
     * seconds so the minute sync runs once. Novedades must list the film and put the series first
     * under Series con nuevos episodios.
     */
    @Test public void theMinuteSyncBringsNewTitlesAndEpisodesToNovedades() throws Exception {
        portal.shelve("m030", "2026-12-15 10:00:00");
        portal.addEpisode("s1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Fixtures.press(tv, "Novedades");
        Tv.waitFor("the news", () -> Tv.find(screen, "Series con nuevos episodios") != null
                && Tv.find(screen, "Capítulos nuevos") != null);
        // The film's title must come right before its Añadida label in the screen's text order.
        assertEquals("Sabana de Cristal", Tv.texts(screen).get(Tv.texts(screen).indexOf("Añadida · 15 dic") - 1));
        assertEquals("Casa de los Vientos", Tv.texts(screen).get(Tv.texts(screen).indexOf("Series con nuevos episodios") + 1));
    }

    @Test public void actualizarBibliotecaRefreshesAtOnce() throws Exception {
        portal.shelve("m040", "2026-12-14 10:00:00");
        Fixtures.press(tv, "···");
        Fixtures.choose("Actualizar biblioteca");
        Tv.waitFor("the new title", () -> Tv.find(screen, "Jaguar Salvaje") != null);
        // Actualizar biblioteca syncs at once, with no looper time advanced, and the stored portal
        // text then holds the new id.
        assertTrue(new CatalogIO(tv.get()).text(CatalogIO.PORTAL).contains("\"m040\""));
    }

    /**
     * The first page shows 40 of the 48 films and the second reaches all 48 with complete results.
     * The Terror genre then narrows the list to 4.
     */
    @Test public void cargarMasTitulosPagesTheWholeCatalogue() {
        Fixtures.press(tv, "Películas");
        Tv.waitFor("page 1", () -> status().startsWith("40 títulos"));
        assertTrue(status(), status().contains("48 en la fuente"));
        Fixtures.press(tv, "Cargar más títulos");
        Tv.waitFor("page 2", () -> status().startsWith("48 títulos"));
        assertTrue(status(), status().endsWith("Resultados completos"));
        Fixtures.press(tv, "Terror");
        Tv.waitFor("one genre", () -> status().startsWith("4 títulos"));
    }

    @Test public void typingTwoLettersSearchesOnline() {
        Fixtures.press(tv, "Buscar");
        Fixtures.first(screen, EditText.class).setText("llamas");
        // Exactly one portal search must be made, and the portal's match must appear.
        Tv.waitFor("online results", () -> Tv.find(screen, "Tormenta en Llamas") != null && portal.searches == 1);
        // Titles that don't match the search leave the screen.
        assertNull(Tv.find(screen, "Casa de los Vientos"));
    }

    @Test public void detailsOfAPortalSeriesFetchItsSeasonsAndEpisodes() {
        Fixtures.press(tv, "Crónicas de la Marea");
        // The details dialog counts as ready only once it shows the seasons and episodes fetched
        // for the series.
        Tv.waitFor("the details", () -> ShadowDialog.getLatestDialog() != null
                && Tv.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2 temporadas · 8 episodios") != null);
    }

    @Test public void quickPlayStartsTheHeroTitle() throws Exception {
        java.util.List<String> texts = Tv.texts(screen);
        // The hero title is the text right after Perfil in screen order.
        String hero = texts.get(texts.indexOf("Perfil") + 1);
        Fixtures.press(tv, "Reproducir");
        Tv.waitFor("the player", () -> shadowOf(tv.get()).peekNextStartedActivity() != null);
        Intent play = shadowOf(tv.get()).getNextStartedActivity();
        // The play intent marks the title as a portal one. Its namespace is the hash of
        // portal-library: plus the portal code, and the title itself travels as JSON.
        assertTrue(play.getBooleanExtra("portal", false));
        assertEquals(Catalog.hash("portal-library:" + PortalStandIn.CODE), play.getStringExtra("namespace"));
        assertEquals(hero, new org.json.JSONObject(play.getStringExtra("title")).getString("title"));
    }
}
