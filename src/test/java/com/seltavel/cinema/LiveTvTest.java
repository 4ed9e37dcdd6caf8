/*
 * Covers the live TV flow that starts from the home screen's TV button: the guide in LiveActivity
 * with its categories, paging and search, and playback in LivePlayerActivity. Setup starts
 * MainActivity, presses TV and builds LiveActivity from the intent that press started, so every
 * test begins on a guide showing 50 channels. Playback tests first pair an account with
 * CloudStandIn, choose a profile and activate the membership. The signed-out test skips that and
 * expects a block. The tests steer the PortalStandIn through resetSequence and failSegments, and
 * read its liveRequests and grantsGiven.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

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

import stubs.CloudStandIn;
import stubs.PortalStandIn;
import stubs.Tv;

/** The "TV" tab: the live guide and live playback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LiveTvTest {
    private PortalStandIn portal;
    private CloudStandIn cloud;
    private ActivityController<MainActivity> tv;
    private ActivityController<LiveActivity> guide;
    private View screen;

    /**
     * The order matters: decoders are set up and both servers exist before MainActivity starts.
     * The wait for the 50-channel status confirms that the guide's first page has loaded.
     */
    @Before public void start() throws Exception {
        Fixtures.resetSingletons();
        Tv.decoders();
        portal = new PortalStandIn(18600);
        cloud = new CloudStandIn(18643);
        tv = Fixtures.start(null);
        Fixtures.press(tv, "TV");
        // The TV button opens a separate LiveActivity through an intent. The assert pins that, and
        // the same intent is then handed to Robolectric to build the guide.
        Intent intent = shadowOf(tv.get()).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), intent.getComponent().getClassName());
        guide = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        screen = guide.get().getWindow().getDecorView();
        Tv.waitFor("the channels", () -> Tv.find(screen, "50 canales · selecciona uno para verlo") != null);
    }

    @After public void close() {
        portal.close();
        cloud.close();
    }

    /**
     * Clicks the nearest clickable ancestor of the view showing the text, because the text itself
     * may sit in a non-clickable child of a row. When nothing matches, it fails and lists every
     * visible text. The wait on a condition that is true at once lets the click's follow-up work
     * run before the caller looks at the screen.
     */
    private void press(String text) {
        View found = Tv.find(screen, text);
        if (found == null) throw new AssertionError("No " + text + " in " + Tv.texts(screen));
        while (!found.isClickable()) found = (View) found.getParent();
        found.performClick();
        Tv.waitFor("the click", () -> true);
    }

    /**
     * Paging raises the count from 50 to 60, and the news category narrows it to 8. All channels
     * are restored before the search, so the text filter runs over the whole list. A restricted
     * channel shows its notice inside the guide and starts no player activity.
     */
    @Test public void theGuideShowsCategoriesPagesAndSearch() {
        assertNotNull(Tv.find(screen, "Todos los canales"));
        press("Cargar más canales");
        Tv.waitFor("page 2", () -> Tv.find(screen, "60 canales · selecciona uno para verlo") != null);
        press("Noticias");
        Tv.waitFor("one category", () -> Tv.find(screen, "8 canales · selecciona uno para verlo") != null);
        press("Todos los canales");
        Fixtures.first(screen, EditText.class).setText("reservado");
        Tv.waitFor("the search", () -> Tv.find(screen, "1 canales · selecciona uno para verlo") != null);
        press("7   Canal Reservado 7 · Restringido");
        assertNotNull(Tv.find(screen, "La fuente marca este canal como restringido."));
        assertNull(shadowOf(guide.get()).getNextStartedActivity());
    }

    /**
     * Presses a channel row in the guide and builds LivePlayerActivity from the intent that press
     * started.
     */
    private ActivityController<LivePlayerActivity> watch(String channel) {
        press(channel);
        Intent intent = shadowOf(guide.get()).getNextStartedActivity();
        return Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
    }

    /**
     * The PlayerView gets its player after setup returns, so this waits for it before returning
     * it.
     */
    private static Player player(ActivityController<LivePlayerActivity> live) {
        PlayerView view = Fixtures.first(live.get().getWindow().getDecorView(), PlayerView.class);
        Tv.waitFor("the player", () -> view.getPlayer() != null);
        return view.getPlayer();
    }

    /**
     * The first request must be play.m3u8 and the next media.m3u8, with segment files named seg-
     * following. This shows the player reached the media playlist through the first one.
     */
    @Test public void aChannelPlaysThroughItsRedirectedPlaylist() throws Exception {
        paidAndWatching("3   Canal 3");
        ActivityController<LivePlayerActivity> live = watch("3   Canal 3");
        Player exo = player(live);
        View page = live.get().getWindow().getDecorView();
        Tv.waitFor("the signal", () -> exo.getPlaybackState() == Player.STATE_READY
                && Tv.find(page, "Conectando con el canal…") == null);
        assertEquals("play.m3u8", portal.liveRequests.get(0));
        assertEquals("media.m3u8", portal.liveRequests.get(1));
        assertTrue(portal.liveRequests.stream().anyMatch(file -> file.startsWith("seg-")));
        assertNotNull(Tv.find(page, "Canal 3 · EN VIVO"));
        // An origin that restarts its sequence: the playlist is kept from going back, so the
        // player goes on without a reset.
        portal.resetSequence = 2;
        // Counts only the requests made after the reset is set, so earlier playlist loads can't
        // satisfy the wait.
        int seen = portal.liveRequests.size();
        // Waits for three fresh media.m3u8 loads. By then the reset must have been served, which
        // the next assert checks by resetSequence being back at 0.
        Tv.waitFor("two reloads", () -> portal.liveRequests.subList(seen, portal.liveRequests.size()).stream()
                .filter(file -> file.equals("media.m3u8")).count() >= 3);
        assertEquals(0, portal.resetSequence);
        assertNull(exo.getPlayerError());
        assertEquals(Player.STATE_READY, exo.getPlaybackState());
    }

    /**
     * Pairs an account with CloudStandIn, adds and chooses a profile, activates the membership so
     * that playback is allowed, and returns the account uid.
     */
    private String paidAndWatching(String channel) throws Exception {
        String uid = AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        cloud.activateMembership(uid, null);
        return uid;
    }

    /**
     * A failing segment must end in a reconnect with a new authorization and a new player, not in
     * a lasting error.
     */
    @Test public void a503FromASegmentReconnects() throws Exception {
        paidAndWatching("2   Canal 2");
        ActivityController<LivePlayerActivity> live = watch("2   Canal 2");
        View page = live.get().getWindow().getDecorView();
        Player first = player(live);
        Tv.waitFor("the signal", () -> first.getPlaybackState() == Player.STATE_READY);
        // grantsGiven is sampled before the failures begin, so the wait below can require a fresh
        // authorization after reconnecting.
        int grants = portal.grantsGiven;
        // With failSegments this high, every segment request keeps failing until it is set back to
        // 0.
        portal.failSegments = 1000;
        // The player gives up on the segment after its own retries, then the activity reconnects.
        Tv.waitFor("the recovery", 90, () -> Tv.find(page, "Recuperando la señal…") != null);
        portal.failSegments = 0;
        // Recovery counts only when all of these hold: a new grant, a Player instance other than
        // the first, READY state, and the recovery notice gone.
        Tv.waitFor("the signal again", () -> portal.grantsGiven > grants && player(live) != first
                && player(live).getPlaybackState() == Player.STATE_READY && Tv.find(page, "Recuperando la señal…") == null);
    }

    /**
     * Channel 7 is the restricted one, so next from 6 lands on 8 and previous from 8 returns to 6.
     * This holds for both the on-screen buttons and the channel keys.
     */
    @Test public void channelsChangeAndSkipTheRestrictedOne() throws Exception {
        paidAndWatching("6   Canal 6");
        androidx.recyclerview.widget.RecyclerView list = Fixtures.first(screen, androidx.recyclerview.widget.RecyclerView.class);
        // The RecyclerView only holds views for rows near the visible ones, so it scrolls first to
        // make the channel 6 row findable.
        list.scrollToPosition(8);
        Tv.waitFor("channel 6 in the guide", () -> Tv.find(screen, "6   Canal 6") != null);
        ActivityController<LivePlayerActivity> live = watch("6   Canal 6");
        View page = live.get().getWindow().getDecorView();
        Tv.waitFor("channel 6", () -> Tv.find(page, "Canal 6 · EN VIVO") != null);
        Tv.find(page, "Siguiente").performClick();
        Tv.waitFor("channel 8", () -> Tv.find(page, "Canal 8 · EN VIVO") != null);
        // Key events go straight to onKeyDown, which tests the activity's channel-key handling
        // without any focus routing.
        live.get().onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        Tv.waitFor("channel 6 again", () -> Tv.find(page, "Canal 6 · EN VIVO") != null);
        live.get().onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        Tv.waitFor("channel 8 again", () -> Tv.find(page, "Canal 8 · EN VIVO") != null);
        Tv.find(page, "Anterior").performClick();
        Tv.waitFor("channel 6 once more", () -> Tv.find(page, "Canal 6 · EN VIVO") != null);
    }

    /**
     * With no account paired, the player shows the sign-in prompt and the PortalStandIn receives
     * no live request at all.
     */
    @Test public void signedOutTheChannelIsBlocked() {
        ActivityController<LivePlayerActivity> live = watch("4   Canal 4");
        Tv.waitFor("the check", () -> Fixtures.showing("Entra en tu cuenta"));
        assertTrue(portal.liveRequests.isEmpty());
    }
}
