/*
 * Checks how the main screen narrows the own test catalogue: the Películas and Series tabs, the
 * Filtrar dialog's type and genre spinners, the genre strip and the as-you-type search. Each test
 * clears the singletons and starts MainActivity with the catalogue's media at a fixed base, then
 * presses views by their text and waits for titles to appear or vanish.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.Tv;

/** Tabs, the Filtrar dialog, the genre strip and the local search over the own catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class BrowseLibraryTest {
    private ActivityController<MainActivity> tv;
    private View screen;

    @Before public void library() throws Exception {
        Fixtures.resetSingletons();
        tv = Fixtures.withCatalogue("https://media.example");
        screen = Fixtures.screen(tv);
    }

    /**
     * Collects every view of the type in the tree, depth first with each parent before its
     * children, into the given list and returns that list.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), type, into);
        return into;
    }

    @Test public void tabsShowOneKindWithItsGenreRows() {
        Fixtures.press(tv, "Películas");
        Tv.waitFor("movies", () -> Tv.find(screen, "Todas las películas") != null);
        assertNotNull(Tv.find(screen, "Romance"));
        // Valle Alto is a series here, so the movies tab must not show it; El Tren Azul is a
        // movie, which the series tab must hide.
        assertNull(Tv.find(screen, "Valle Alto"));
        Fixtures.press(tv, "Series");
        Tv.waitFor("series", () -> Tv.find(screen, "Todas las series") != null);
        assertNotNull(Tv.find(screen, "Valle Alto"));
        assertNull(Tv.find(screen, "El Tren Azul"));
    }

    @Test public void filtrarAppliesTypeAndGenre() {
        Fixtures.press(tv, "Filtrar");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Spinner> choices = all(dialog.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
        // The first spinner is the type and the second the genre; position 1 of the type is taken,
        // and the genre is matched by its item text so the test does not rest on where Drama sits
        // in the list.
        choices.get(0).setSelection(1);
        Spinner genre = choices.get(1);
        for (int index = 0; index < genre.getCount(); index++) if ("Drama".equals(genre.getItemAtPosition(index))) genre.setSelection(index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends on the button label "Filtrar · 2", which shows once both choices are
        // applied.
        Tv.waitFor("the filter", () -> Tv.find(screen, "Filtrar · 2") != null);
        assertNotNull(Tv.find(screen, "Luna de Agosto"));
        assertNull(Tv.find(screen, "El Tren Azul"));
        assertNull(Tv.find(screen, "Valle Alto"));
    }

    @Test public void theGenreStripNarrowsToOneGenre() {
        Fixtures.press(tv, "Películas");
        Tv.waitFor("the strip", () -> Tv.find(screen, "Todos los géneros") != null);
        Fixtures.press(tv, "Acción");
        // Waits for Luna de Agosto to leave the screen before checking that the action title El
        // Tren Azul is still there.
        Tv.waitFor("one genre", () -> Tv.find(screen, "Luna de Agosto") == null);
        assertNotNull(Tv.find(screen, "El Tren Azul"));
        Fixtures.press(tv, "Todos los géneros");
        Tv.waitFor("every genre", () -> Tv.find(screen, "Luna de Agosto") != null);
    }

    @Test public void searchFiltersTheLibraryAsYouType() {
        Fixtures.press(tv, "Buscar");
        EditText input = Fixtures.first(screen, EditText.class);
        input.setText("vall");
        Tv.waitFor("the search", () -> Tv.find(screen, "El Tren Azul") == null);
        assertNotNull(Tv.find(screen, "Valle Alto"));
        input.setText("");
        Tv.waitFor("everything", () -> Tv.find(screen, "El Tren Azul") != null);
        // Clearing the query brings every title back but keeps the search field visible.
        assertEquals(View.VISIBLE, input.getVisibility());
    }
}
