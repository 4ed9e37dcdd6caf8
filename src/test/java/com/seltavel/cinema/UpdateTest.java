/*
 * Drives the update entry of the ··· menu end to end: check, offer, download, verify, install, and
 * the installer's result. An UpdateStandIn serves one APK from target/updates. serve closes any
 * running UpdateStandIn before starting one for the chosen file, so a test can serve several files
 * in turn. offer starts a new MainActivity and runs check, which presses ··· and picks the entry.
 * The static tv() is the application, distinct from the tv field, which holds the activity and
 * stays null until offer.
 */
package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.seltavel.cinema.update.UpdateResultReceiver;

import stubs.Tv;
import stubs.UpdateStandIn;

/** "Actualizar Cinema": check, offer, download, verify, install, and the installer's result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class UpdateTest {
    private UpdateStandIn updates;
    private ActivityController<MainActivity> tv;

    private void serve(String version) throws Exception {
        serve(new File("target/updates/Example-Cinema-TV-" + version + ".apk"));
    }

    private void serve(File release) throws Exception {
        // The previous UpdateStandIn is closed before a new one is built with the same 443, so the
        // last test's loop can serve one file after another.
        if (updates != null) updates.close();
        updates = new UpdateStandIn(443, release);
    }

    @Before public void start() throws Exception {
        Fixtures.resetSingletons();
    }

    @After public void close() { if (updates != null) updates.close(); }

    private void check() {
        Fixtures.press(tv, "···");
        Fixtures.choose("Actualizar Cinema");
    }

    @Test public void withNoNewerVersionCinemaIsUpToDate() throws Exception {
        serve("1.0.0");
        tv = Fixtures.start(null);
        check();
        Tv.waitFor("the answer", () -> Fixtures.showing("Cinema está al día"));
    }

    private void offered() throws Exception {
        serve("1.1.0");
        offer();
    }

    private void offer() {
        tv = Fixtures.start(null);
        check();
        Tv.waitFor("the offer", () -> Fixtures.showing("Cinema 1.1.0 disponible"));
    }

    @Test public void laterIsRememberedByTheAutomaticCheck() throws Exception {
        offered();
        Fixtures.click("Más tarde");
        tv.pause().resume();
        // The check count is taken before the clock moves, so only a check started by the
        // 31-minute advance can raise it.
        int checks = updates.checks;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(31));
        Tv.waitFor("the automatic check", () -> updates.checks > checks);
        // A condition that is already true still turns the main looper once, which lets the
        // automatic check's answer reach the screen before the assertion.
        Tv.waitFor("its answer", () -> true);
        // The offer must not reappear, because the version put off with Más tarde is remembered.
        assertTrue(!Fixtures.showing("Cinema 1.1.0 disponible"));
    }

    @Test public void aNewerVersionIsVerifiedInstalledAndItsResultShown() throws Exception {
        // This is the application's package manager, set before offered starts the activity; the
        // tv field is still null here.
        shadowOf(tv().getPackageManager()).setCanRequestPackageInstalls(true);
        offered();
        Fixtures.click("Actualizar");
        Tv.waitFor("the installer", () -> Fixtures.showing("Android te pedirá confirmar la instalación."));
        android.content.SharedPreferences state = tv.get().getSharedPreferences("cinema-updates-v1", 0);
        // The installer session id is read from the app's update preferences, where -1 means none
        // yet.
        Tv.waitFor("the session", () -> state.getInt("session", -1) >= 0);
        PackageInstaller.SessionInfo session = tv.get().getPackageManager().getPackageInstaller()
                .getSessionInfo(state.getInt("session", -1));
        assertEquals("com.seltavel.cinema", session.getAppPackageName());
        // The installer's result broadcast is delivered by hand, carrying this session's id and a
        // success status.
        new UpdateResultReceiver().onReceive(tv.get(), new Intent("com.seltavel.cinema.UPDATE_RESULT")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.getSessionId())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // The toast is checked only after a pause and resume of the activity.
        tv.pause().resume();
        assertEquals("Cinema se actualizó correctamente.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void withoutThePermissionAndroidsSettingsAreOffered() throws Exception {
        shadowOf(tv().getPackageManager()).setCanRequestPackageInstalls(false);
        offered();
        Fixtures.click("Actualizar");
        Tv.waitFor("the permission", () -> Fixtures.showing("Permitir la actualización"));
    }

    @Test public void aChangedFileIsRefused() throws Exception {
        offered();
        // The served file is tampered with after the offer, so the download no longer matches and
        // is refused as incomplete.
        updates.tampered = true;
        Fixtures.click("Actualizar");
        Tv.waitFor("the refusal", () -> Fixtures.showing("La descarga quedó incompleta. Vuelve a intentarlo."));
        // The refused download must not be left in the cache.
        assertTrue(!new File(tv.get().getCacheDir(), "cinema-update-tv.apk").exists());
    }

    private static android.app.Application tv() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test public void aReleaseSignedByAnotherKeyOrChangedAfterSigningIsNotInstalled() throws Exception {
        // Each folder holds a 1.1.0 APK that must be refused for its signature.
        for (String release : new String[] {"foreign", "changed"}) {
            serve(new File("target/updates/" + release + "/Example-Cinema-TV-1.1.0.apk"));
            offer();
            Fixtures.click("Actualizar");
            Tv.waitFor("the refusal", () -> Fixtures.showing("La firma del instalador no coincide con Cinema. No se instaló el archivo."));
            // The refusal dialog is dismissed and the activity destroyed, so the next round starts
            // afresh through offer.
            Fixtures.top().dismiss();
            tv.pause().stop().destroy();
        }
    }
}
