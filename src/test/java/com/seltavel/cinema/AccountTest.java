package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.CloudStandIn;
import stubs.Tv;

/** "Cuenta y perfiles": pairing by code and QR, then the profiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AccountTest {
    private CloudStandIn cloud;
    private ActivityController<MainActivity> tv;

    /**
     * Singletons are cleared first so the new activity does not reuse a previous test's account
     * state.
     */
    @Before public void start() throws Exception {
        Fixtures.resetSingletons();
        cloud = new CloudStandIn(18643);
        tv = Fixtures.start(null);
    }

    @After public void close() { cloud.close(); }

    static View dialog() {
        return Fixtures.top().getWindow().getDecorView();
    }

    /** Pairs the TV as the person would: the code on screen, confirmed on the phone. Returns the user id. */
    static String pair(ActivityController<MainActivity> tv, CloudStandIn cloud) throws Exception {
        Fixtures.press(tv, "Perfil");
        // The code is read only after this wait sees it, since it need not be on screen as soon as
        // Perfil is pressed.
        Tv.waitFor("the code", () -> Tv.texts(dialog()).stream().anyMatch(text -> text.startsWith("Código: ")));
        // substring(8) drops the eight characters of "Código: ", so "Código: 1234" gives "1234".
        String code = Tv.texts(dialog()).stream().filter(text -> text.startsWith("Código: ")).findFirst().get().substring(8);
        java.util.ArrayList<View> described = new java.util.ArrayList<>();
        dialog().findViewsWithText(described, "Código QR para vincular este TV", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageView qr = (ImageView) described.get(0);
        // A width above 100 px shows that a real QR bitmap was drawn, not an empty image.
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 100);
        String uid = cloud.confirm(code);
        // Idles the main looper through three seconds of its clock, so delayed callbacks due
        // within that span run before the wait for the profiles.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Tv.waitFor("the profiles", () -> Tv.find(dialog(), "Agregar perfil") != null);
        return uid;
    }

    /** Adds a profile through the editor; the profiles show it. */
    static void add(String name) {
        Fixtures.click("Agregar perfil");
        Fixtures.first(dialog(), EditText.class).setText(name);
        Fixtures.click("Guardar");
        // Requires the manage button and the new name together, so the wait ends only on a list
        // that already holds the profile.
        Tv.waitFor("the new profile", () -> Tv.find(dialog(), "Administrar perfiles") != null && Tv.find(dialog(), name) != null);
    }

    /** Adds a profile through the editor and chooses it; the account dialog closes. */
    static void addAndChoose(ActivityController<MainActivity> tv, String name) {
        add(name);
        Fixtures.click(name);
        // Looks on the main screen rather than in a dialog, where the chosen name shows once the
        // account dialog has closed.
        Tv.waitFor("the choice", () -> Tv.find(Fixtures.screen(tv), name) != null);
    }

    @Test public void pairingOpensTheProfilesWhereOneIsAddedEditedAndChosen() throws Exception {
        String uid = pair(tv, cloud);
        Fixtures.click("Agregar perfil");
        // Saving with the field still empty must leave the editor open with the error "Escribe un
        // nombre" on the field.
        Fixtures.click("Guardar");
        assertEquals("Escribe un nombre", String.valueOf(Fixtures.first(dialog(), EditText.class).getError()));
        Fixtures.first(dialog(), EditText.class).setText("Ana");
        Fixtures.click("Guardar");
        Tv.waitFor("Ana", () -> Tv.find(dialog(), "Administrar perfiles") != null && Tv.find(dialog(), "Ana") != null);
        Fixtures.click("Administrar perfiles");
        Fixtures.click("Ana");
        Fixtures.first(dialog(), EditText.class).setText("Ana María");
        // The avatar is found by content description because it carries no visible text.
        java.util.ArrayList<View> avatars = new java.util.ArrayList<>();
        dialog().findViewsWithText(avatars, "Avatar Sol", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        avatars.get(0).performClick();
        Fixtures.click("Guardar");
        Tv.waitFor("the new name", () -> Tv.find(dialog(), "Administrar perfiles") != null && Tv.find(dialog(), "Ana María") != null);
        assertEquals("Ana María", cloud.profiles(uid).getJSONObject(0).getString("name"));
        assertEquals(2, cloud.profiles(uid).getJSONObject(0).getInt("avatar"));
        Fixtures.click("Ana María");
        Tv.waitFor("the profile", () -> Tv.find(Fixtures.screen(tv), "Ana María") != null);
        assertNotNull(CloudAccount.get(tv.get()).profile());
    }

    @Test public void aProfileChosenAsTheDialogClosesIsTakenUpOnScreen() throws Exception {
        pair(tv, cloud);
        add("Ana");
        CloudAccount account = CloudAccount.get(tv.get());
        // Holding the account keeps the profile's progress loading while the dialog is closed.
        synchronized (account) {
            Fixtures.click("Ana");
            Fixtures.click("Volver a Cinema");
        }
        Tv.waitFor("the chosen profile", () -> Tv.find(Fixtures.screen(tv), "Ana") != null);
        // label() must report the profile that was chosen just before the dialog closed.
        assertEquals("Ana", account.label());
    }
}
