/*
 * Plays portal titles in PlayerActivity while a CloudStandIn holds the account, and checks the
 * membership gate. Signed out or unpaid, the player shows a blocking dialog and asks for no
 * authorization. With an active membership, it plays. mediaDelayMs makes media answer late, which
 * LocalPlaybackTest.playing relies on to turn audio off first.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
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

/** A portal title plays through its authorization, behind the membership check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PortalPlaybackTest {
    private PortalStandIn portal;
    private CloudStandIn cloud;
    private ActivityController<MainActivity> tv;

    @Before public void start() throws Exception {
        Fixtures.resetSingletons();
        portal = new PortalStandIn(18600);
        portal.mediaDelayMs = 300;
        cloud = new CloudStandIn(18643);
        tv = Fixtures.start(null);
        Tv.waitFor("the portal library", () -> Tv.find(Fixtures.screen(tv), "Casa de los Vientos") != null);
    }

    @After public void close() {
        portal.close();
        cloud.close();
    }

    /**
     * Presses the hero's Reproducir, waits for the started intent, and builds the player from it.
     */
    private ActivityController<PlayerActivity> heroPlayer() {
        Fixtures.press(tv, "Reproducir");
        Tv.waitFor("the player", () -> shadowOf(tv.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(tv.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static String blockedTitle() {
        // Polls until the top window is an AlertDialog, treating an AssertionError from
        // Fixtures.top as not there yet. It then returns the dialog's first text, its title.
        Tv.waitFor("the membership check", () -> {
            try {
                return Fixtures.top() instanceof AlertDialog;
            } catch (AssertionError none) {
                return false;
            }
        });
        return Tv.texts(Fixtures.top().getWindow().getDecorView()).get(0);
    }

    @Test public void withAnActiveMembershipItPlaysAndA403GetsOneNewAuthorization() throws Exception {
        String uid = AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        cloud.activateMembership(uid, null);
        // One dead grant makes the first authorization fail, so exactly two grants are given
        // before playback starts.
        portal.deadGrants = 1;
        ActivityController<PlayerActivity> player = heroPlayer();
        LocalPlaybackTest.playing(player);
        assertEquals(2, portal.grantsGiven);
        player.pause().stop().destroy();
        // The progress saved while watching reaches the account.
        String profile = cloud.profiles(uid).getJSONObject(0).getString("id");
        Tv.waitFor("the upload", () -> !cloud.progress(profile).isEmpty());
        JSONObject saved = cloud.progress(profile).get(0);
        // The uploaded progress carries the cloud namespace derived from the portal code, not the
        // local one.
        assertEquals(ProfileKeys.cloudNamespace(PortalStandIn.CODE), saved.getString("namespace"));
    }

    @Test public void leavingAndComingBackDuringARecheckPlaysAgain() throws Exception {
        String uid = AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        cloud.activateMembership(uid, null);
        ActivityController<PlayerActivity> player = heroPlayer();
        LocalPlaybackTest.playing(player);
        CloudAccount account = CloudAccount.get(tv.get());
        // Holding the account keeps the periodic check under way while the person leaves and comes back.
        synchronized (account) {
            // Thirty seconds of looper time pass while the account is held, then the player
            // activity is stopped and restarted. Playback must still come back afterwards.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            player.pause().stop().start().resume();
        }
        LocalPlaybackTest.playing(player);
    }

    @Test public void unpaidItIsBlockedUntilTheMembershipIsActive() throws Exception {
        String uid = AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        ActivityController<PlayerActivity> player = heroPlayer();
        // Without a membership the dialog reads Membresía vencida, and no grant has been asked
        // for.
        assertEquals("Membresía vencida", blockedTitle());
        assertEquals(0, portal.grantsGiven);
        // Activates the membership until one day from now, 86,400,000 ms. The dialog's neutral
        // button then retries, and playback must start with a grant given.
        cloud.activateMembership(uid, System.currentTimeMillis() + 86_400_000L);
        ((AlertDialog) Fixtures.top()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        LocalPlaybackTest.playing(player);
        assertTrue(portal.grantsGiven > 0);
    }

    @Test public void signedOutItAsksToSignIn() {
        heroPlayer();
        // With no account paired, the player's blocking dialog asks the person to sign in.
        assertEquals("Entra en tu cuenta", blockedTitle());
    }
}
