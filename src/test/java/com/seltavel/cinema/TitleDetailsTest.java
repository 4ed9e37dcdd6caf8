/*
 * Opens titles from the catalogue built by Fixtures.withCatalogue on a TV-sized landscape screen,
 * pressing each by its visible name. It then inspects the latest dialog or the next started
 * activity: the season picker and episode list, the information view, and the trailer intent.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.Tv;

/** A title's details: seasons and episodes, Información and the trailer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TitleDetailsTest {
    private ActivityController<MainActivity> tv;

    @Before public void library() throws Exception {
        Fixtures.resetSingletons();
        tv = Fixtures.withCatalogue("https://media.example");
    }

    @Test public void aSeriesShowsItsSeasonsAndPlaysTheChosenEpisode() {
        Fixtures.press(tv, "Valle Alto");
        Dialog details = ShadowDialog.getLatestDialog();
        View page = details.getWindow().getDecorView();
        // The header counts both seasons and all 3 episodes, while the list starts on season 1
        // with its 2.
        assertNotNull(Tv.find(page, "2 temporadas · 3 episodios"));
        Spinner seasons = Fixtures.first(page, Spinner.class);
        assertEquals(2, seasons.getCount());
        ListView episodes = Fixtures.first(page, ListView.class);
        assertEquals(2, episodes.getAdapter().getCount());
        seasons.setSelection(1);
        // The list is refilled only once the spinner's selection reaches its listener, so the test
        // waits instead of reading at once.
        Tv.waitFor("season 2", () -> episodes.getAdapter().getCount() == 1);
        assertTrue(String.valueOf(episodes.getAdapter().getItem(0)).contains("Regreso"));
        shadowOf(episodes).performItemClick(0);
        Intent play = shadowOf(tv.get()).getNextStartedActivity();
        // The extra is 2, not the clicked row's list position 0.
        assertEquals(2, play.getIntExtra("episode", -1));
    }

    @Test public void informationShowsTheDescriptionAndCredits() {
        Fixtures.press(tv, "Valle Alto");
        Fixtures.click("Información");
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The description and the genres appear as one text, separated by a blank line.
        assertNotNull(Tv.find(info, "Dos hermanas vuelven al valle.\n\nGéneros: Drama"));
    }

    @Test public void aTrailerLinkIsOpenedElseSearched() {
        Fixtures.press(tv, "Luna de Agosto");
        Fixtures.click("Ver tráiler");
        // A title that has a trailer link opens that link directly.
        assertEquals("https://youtu.be/abcDEF12345", shadowOf(tv.get()).getNextStartedActivity().getDataString());
        // The details dialog is dismissed before the next title is pressed.
        ShadowDialog.getLatestDialog().dismiss();
        Fixtures.press(tv, "El Tren Azul");
        Fixtures.click("Buscar tráiler");
        Intent search = shadowOf(tv.get()).getNextStartedActivity();
        // Without a link, a search starts whose search_query is the title followed by a fixed
        // phrase.
        assertEquals("El Tren Azul tráiler oficial español", search.getData().getQueryParameter("search_query"));
    }
}
