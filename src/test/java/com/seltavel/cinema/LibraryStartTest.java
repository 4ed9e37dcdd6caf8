/*
 * Starts MainActivity in a television-sized landscape configuration against a PortalStandIn. It
 * checks that the portal's library shows up as rows of poster cards and is written to storage for
 * later starts. Each test builds a fresh PortalStandIn in setup and closes it afterwards, so the
 * before and after pair must stay matched.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.PortalStandIn;
import stubs.Tv;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LibraryStartTest {
    private PortalStandIn portal;

    @Before public void portal() throws Exception {
        // Shared state is reset before the PortalStandIn is created, so nothing from an earlier
        // test is in place when it starts.
        Fixtures.resetSingletons();
        portal = new PortalStandIn(18600);
    }
    @After public void close() { portal.close(); }

    @Test public void startLoadsThePortalLibraryIntoRows() throws Exception {
        ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = tv.get().getWindow().getDecorView();
        // The library arrives after setup returns, so the texts read below are only valid once
        // both a row heading and a title card are on screen.
        Tv.waitFor("the rows", () -> Tv.find(screen, "Series") != null && Tv.find(screen, "Casa de los Vientos") != null);
        List<String> texts = Tv.texts(screen);
        assertTrue(texts.contains("Últimas incorporaciones"));
        assertTrue(texts.contains("Películas"));
        assertTrue(texts.contains("Sombra del Norte"));
        // Cards of regular rows are posters (138 dp wide); only playback rows use wide cards.
        View card = (View) Tv.find(screen, "Casa de los Vientos").getParent();
        // The expected width is 138 dp converted to pixels. With the xhdpi qualifier the density
        // is 2, so the value is 276.
        assertEquals(Math.round(138 * tv.get().getResources().getDisplayMetrics().density), card.getLayoutParams().width);
        // The library is stored: a second start shows it from storage before any sync.
        Catalog stored = new CatalogIO(tv.get()).portal();
        assertNotNull(stored);
        // Checks the full title count of the stored copy, not only that something was written.
        assertEquals(26, stored.titles.size());
        tv.pause().stop().destroy();
    }
}
