/*
 * Adds own videos and catalogue files through Fixtures.Documents, a content provider registered
 * under the fixtures authority. The documents are reached either through the document picker or
 * through a VIEW intent. picked confirms what MainActivity asked the picker for, then answers as
 * if the given document had been chosen. Picked videos end up in CatalogIO's local catalogue. An
 * imported catalogue becomes the remote one, with a document: source.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.PortalStandIn;
import stubs.Tv;

/** Own videos and catalogue files that the document picker hands on, or a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class OwnVideosTest {
    @Before public void provider() throws Exception {
        Fixtures.resetSingletons();
        Robolectric.setupContentProvider(Fixtures.Documents.class, "fixtures");
    }

    /**
     * Takes the pending start-for-result request and checks that it is ACTION_OPEN_DOCUMENT with
     * the given MIME type. It then delivers RESULT_OK with the document uri as data.
     */
    private static void picked(ActivityController<MainActivity> tv, String type, Uri document) {
        Intent request = shadowOf(tv.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals(type, request.getType());
        shadowOf(tv.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
    }

    /**
     * Picking the same video twice must still leave exactly one title in the local catalogue.
     */
    @Test public void aPickedVideoBecomesACardOnceOnly() throws Exception {
        Uri video = Fixtures.Documents.put("paseo.wav", PortalStandIn.wav(2));
        ActivityController<MainActivity> tv = Fixtures.start(null);
        View screen = Fixtures.screen(tv);
        Fixtures.press(tv, "···");
        Fixtures.choose("Abrir un vídeo");
        picked(tv, "video/*", video);
        Tv.waitFor("the video", () -> Tv.find(screen, "paseo.wav") != null);
        Fixtures.press(tv, "···");
        Fixtures.choose("Abrir un vídeo");
        picked(tv, "video/*", video);
        // The wait on a condition that is true at once only lets the second pick be handled before
        // the titles are counted.
        Tv.waitFor("the second pick", () -> true);
        assertEquals(1, new CatalogIO(tv.get()).local().titles.size());
    }

    @Test public void aViewIntentAddsTheVideo() throws Exception {
        Uri video = Fixtures.Documents.put("viaje.wav", PortalStandIn.wav(2));
        // A VIEW intent at launch adds the video without going through the menu. The content uri
        // itself becomes the episode url.
        ActivityController<MainActivity> tv = Fixtures.start(new Intent(Intent.ACTION_VIEW, video));
        Tv.waitFor("the video", () -> Tv.find(Fixtures.screen(tv), "viaje.wav") != null);
        assertEquals(video.toString(), new CatalogIO(tv.get()).local().titles.get(0).episodes().get(0).url());
    }

    @Test public void anImportedCatalogueFileFillsTheRows() throws Exception {
        Uri file = Fixtures.Documents.put("catalogo.json", String.format(OwnCatalogueTest.CATALOGUE,
                "http://127.0.0.1:9").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> tv = Fixtures.start(null);
        Fixtures.press(tv, "···");
        Fixtures.choose("Mi catálogo");
        Fixtures.click("Importar archivo");
        picked(tv, "*/*", file);
        Tv.waitFor("the catalogue", () -> Tv.find(Fixtures.screen(tv), "El Tren Azul") != null);
        // An imported catalogue records document: followed by the picked uri as its source.
        assertEquals("document:" + file, new CatalogIO(tv.get()).source());
        assertNotNull(Tv.find(Fixtures.screen(tv), "Valle Alto"));
    }
}
