/*
 * Plays titles of a catalogue served by Fixtures.Files through PlayerActivity. It checks that
 * watched progress lands in WatchStore, that the Continuar viendo card resumes from it, and that
 * the player queues the rest of a series unless auto-next is off. play and playing are static so
 * that other test classes reuse them. They take the intent MainActivity started, build
 * PlayerActivity from it and drive the player until its position moves.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;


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

/** Playing a title of the own catalogue: progress is saved, Continuar resumes, auto-next queues. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LocalPlaybackTest {
    private Fixtures.Files files;

    @Before public void serve() throws Exception {
        Fixtures.resetSingletons();
        files = new Fixtures.Files();
        // The player asks for the media only after the test has left its audio out (see play).
        files.delayMs = 300;
        // Serves a WAV body under each of the five names luna, tren, a1, a2 and b1, one per
        // playable item of the catalogue.
        for (String name : new String[] {"luna", "tren", "a1", "a2", "b1"}) files.paths.put("/" + name + ".wav", PortalStandIn.wav(30));
    }

    @After public void close() { files.close(); }

    private ActivityController<MainActivity> library() throws Exception {
        return Fixtures.withCatalogue(files.base);
    }

    /** The player that MainActivity asked for, started and played for a while, then left. */
    static ActivityController<PlayerActivity> play(ActivityController<MainActivity> tv, long millis) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so later calls only
        // see activities started after this one.
        Intent intent = shadowOf(tv.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Player exo = playing(player);
        long start = exo.getCurrentPosition();
        // The position must move past its starting point by more than millis, so at least that
        // much watched time exists to be saved.
        Tv.waitFor("some seconds", () -> exo.getCurrentPosition() > start + millis);
        // The callers' checks on saved progress come after this teardown of the player activity.
        player.pause().stop().destroy();
        return player;
    }

    /** Waits for the activity's player to play. */
    static Player playing(ActivityController<PlayerActivity> player) {
        PlayerView view = Fixtures.first(player.get().getWindow().getDecorView(), PlayerView.class);
        Tv.waitFor("the player", () -> view.getPlayer() != null);
        Player exo = view.getPlayer();
        // Robolectric's audio output takes any amount at once: with it left out, the player's own
        // clock moves the position, as a TV's output would. The media servers answer late enough
        // for this to come first.
        exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
        // READY alone is not enough here: isPlaying confirms that the player's clock is actually
        // moving.
        Tv.waitFor("playback", () -> exo.getPlaybackState() == Player.STATE_READY && exo.isPlaying());
        return exo;
    }

    /**
     * Plays the second title for over 1500 ms. The saved position of its first episode must then
     * be at least 1500. Pressing the title again must open a resume intent whose player starts no
     * more than 1000 ms before that point.
     */
    @Test public void playingSavesProgressAndContinuarResumes() throws Exception {
        ActivityController<MainActivity> tv = library();
        Fixtures.press(tv, "El Tren Azul");
        Fixtures.click("Reproducir");
        play(tv, 1500);
        // The home screen is paused and resumed, as it would be when coming back from the player,
        // before Continuar viendo is expected.
        tv.pause().resume();
        View screen = Fixtures.screen(tv);
        Tv.waitFor("Continuar viendo", () -> Tv.find(screen, "Continuar viendo") != null);
        // Index 1 is El Tren Azul in catalogue order. WatchStore is opened with the remote
        // catalogue's namespace and that title, so it reads the same entries playback wrote.
        Catalog.Title tren = new CatalogIO(tv.get()).remote().titles.get(1);
        WatchStore store = new WatchStore(tv.get(), new CatalogIO(tv.get()).remote().namespace, tren);
        long saved = store.get(tren.episodeKey(tren.episodes().get(0))).positionMs();
        assertTrue("saved " + saved, saved >= 1500);
        // The first "El Tren Azul" on screen is its card in Continuar viendo, which resumes.
        Fixtures.press(tv, "El Tren Azul");
        // peek leaves the intent in the queue, so it is read here without taking it out.
        Intent resume = shadowOf(tv.get()).peekNextStartedActivity();
        assertTrue(resume.getBooleanExtra("resume", false));
        ActivityController<PlayerActivity> again = Robolectric.buildActivity(PlayerActivity.class, resume).setup();
        Player exo = Fixtures.first(again.get().getWindow().getDecorView(), PlayerView.class).getPlayer();
        assertTrue(exo.getCurrentPosition() >= saved - 1000);
    }

    /**
     * Starts Valle Alto from its details, counts the media items the player queued, and tears the
     * player down so the next call starts clean.
     */
    private static int queued(ActivityController<MainActivity> tv) {
        Fixtures.press(tv, "Valle Alto");
        Fixtures.click("Reproducir");
        Intent intent = shadowOf(tv.get()).getNextStartedActivity();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        int count = Fixtures.first(player.get().getWindow().getDecorView(), PlayerView.class).getPlayer().getMediaItemCount();
        player.pause().stop().destroy();
        return count;
    }

    /**
     * With auto-next on, all 3 episodes are queued. After the option is switched off in Mi
     * catálogo, only the chosen episode is queued.
     */
    @Test public void autoNextQueuesTheWholeSeriesUntilSwitchedOff() throws Exception {
        ActivityController<MainActivity> tv = library();
        assertEquals(3, queued(tv));
        Fixtures.press(tv, "···");
        Fixtures.choose("Mi catálogo");
        Fixtures.click("Reproducir el siguiente episodio automáticamente");
        // The Mi catálogo dialog is dismissed so the next press reaches the home screen again.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        assertEquals(1, queued(tv));
    }
}
