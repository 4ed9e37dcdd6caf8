package com.seltavel.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.CloudStandIn;
import stubs.PortalStandIn;
import stubs.Tv;

/** The account's jobs on the TV: progress from elsewhere, Mi lista, account options, membership. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class CloudJobsTest {
    private PortalStandIn portal;
    private CloudStandIn cloud;
    private ActivityController<MainActivity> tv;
    private View screen;

    @Before public void start() throws Exception {
        Fixtures.resetSingletons();
        portal = new PortalStandIn(18600);
        cloud = new CloudStandIn(18643);
        tv = Fixtures.start(null);
        screen = Fixtures.screen(tv);
        Tv.waitFor("the portal library", () -> Tv.find(screen, "Casa de los Vientos") != null);
    }

    @After public void close() {
        portal.close();
        cloud.close();
    }

    private Catalog.Title portalTitle(String id) throws Exception {
        // Reads the portal catalogue CatalogIO has stored; get() throws if no title has the id.
        return new CatalogIO(tv.get()).portal().titles.stream().filter(title -> title.id().equals(id)).findFirst().get();
    }

    @Test public void progressMadeElsewhereShowsInContinuarViendo() throws Exception {
        String uid = AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        String profile = cloud.profiles(uid).getJSONObject(0).getString("id");
        // The other device knows the series' episodes from its details; this TV has not opened them.
        Catalog.Title listed = portalTitle("s2");
        // The stored listing has no episodes, so the series is built here with four episodes, all
        // in season 1, as the other device would know it.
        assertTrue(listed.episodes().isEmpty());
        Catalog.Title series = new Catalog.Title(listed.id(), listed.title(), listed.description(), listed.poster(), true,
                java.util.stream.IntStream.rangeClosed(1, 4).mapToObj(number -> new Catalog.Episode("s2-e" + number,
                        "Capítulo " + number, 1, number, PortalCatalog.reference("s2-e" + number, "s2"))).toList(), true);
        // The namespace and scope are taken from this TV, so the recorded entry uses the same keys
        // as this TV's own storage.
        String namespace = ProfileKeys.cloudNamespace(PortalStandIn.CODE), scope = CloudAccount.get(tv.get()).scope();
        // Episode index 2 is the third episode, and a position of 600,000 ms is 10 minutes, which
        // the card shows as "T1 · E3 · 10 min".
        cloud.recordElsewhere(profile, new JSONObject()
                .put("namespace", namespace)
                .put("episode", ProfileKeys.storageEpisode(series.episodeKey(series.episodes().get(2)), true, scope))
                .put("titleId", CloudTitleCodec.identity(series))
                .put("position", 600_000).put("duration", 2_700_000).put("updated", System.currentTimeMillis()).put("finished", false)
                .put("library", CloudTitleCodec.encode(namespace, series, 2)));
        // The row's heading shows at once; its card follows once the list's diff has run.
        Tv.waitFor("Continuar viendo", () -> Tv.find(screen, "T1 · E3 · 10 min") != null);
        java.util.List<String> texts = Tv.texts(screen);
        int row = texts.indexOf("Continuar viendo");
        // The row's texts come in order: the heading, then the series title, then the episode
        // line.
        assertEquals(series.title(), texts.get(row + 1));
        assertEquals("T1 · E3 · 10 min", texts.get(row + 2));
    }

    @Test public void miListaSavesListsAndRemovesAPortalTitle() throws Exception {
        Fixtures.press(tv, "Mi lista");
        // With no chosen profile, Mi lista asks for one.
        Tv.waitFor("the prompt", () -> Tv.find(screen, "Elegir perfil") != null);
        Fixtures.press(tv, "Inicio");
        String uid = AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        String profile = cloud.profiles(uid).getJSONObject(0).getString("id");
        Fixtures.press(tv, "Río de Cristal");
        Tv.waitFor("the details", () -> Fixtures.showing("＋ Mi lista"));
        Fixtures.click("＋ Mi lista");
        // The button shows ✓ at once, while the upload to the cloud is waited for separately.
        assertNotNull(Tv.find(Fixtures.top().getWindow().getDecorView(), "✓ Mi lista"));
        Tv.waitFor("the upload", () -> cloud.watchlist(profile).size() == 1);
        Fixtures.top().dismiss();
        Fixtures.press(tv, "Mi lista");
        Tv.waitFor("the list", () -> Tv.find(screen, "Mi lista · Ana") != null);
        assertNotNull(Tv.find(screen, "Río de Cristal"));
        Fixtures.press(tv, "Río de Cristal");
        Tv.waitFor("the details", () -> Fixtures.showing("✓ Mi lista"));
        Fixtures.click("✓ Mi lista");
        // Removing keeps the cloud entry and marks it removed rather than deleting it.
        Tv.waitFor("the removal", () -> cloud.watchlist(profile).get(0).optBoolean("removed"));
        Fixtures.top().dismiss();
        Fixtures.press(tv, "Mi lista");
        Tv.waitFor("the empty list", () -> Tv.find(screen, "Tu lista empieza con una buena historia.") != null);
    }

    /**
     * Opens the account dialog through the top button, which shows the chosen profile's name Ana,
     * and picks an entry from the account options list.
     */
    private void option(String item) {
        Fixtures.press(tv, "Ana");
        Tv.waitFor("the profiles", () -> Fixtures.showing("Opciones de cuenta"));
        Fixtures.click("Opciones de cuenta");
        Fixtures.choose(item);
    }

    @Test public void guestProgressIsImportedIntoTheProfile() throws Exception {
        Catalog.Title movie = portalTitle("m003");
        String namespace = new CatalogIO(tv.get()).portal().namespace;
        // Progress saved before pairing is guest progress: 120,000 ms into the movie's first
        // episode, under the portal's namespace.
        new WatchStore(tv.get(), namespace, movie).save(movie.episodeKey(movie.episodes().get(0)),
                new ProgressLogic.State(120_000, 5_400_000, System.currentTimeMillis(), false), true);
        String uid = AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        option("Importar avance de invitado");
        ((AlertDialog) Fixtures.top()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Tv.waitFor("the import", () -> Fixtures.showing("1 avances importados."));
        String profile = cloud.profiles(uid).getJSONObject(0).getString("id");
        // The imported entry keeps the guest position unchanged.
        assertEquals(120_000, cloud.progress(profile).get(0).getLong("position"));
    }

    @Test public void guestModeSwitchAndSignOut() throws Exception {
        AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        option("Seguir como invitado");
        Tv.waitFor("guest", () -> Tv.find(screen, "Perfil") != null);
        // Guest mode drops the profile scope but keeps the signed-in user.
        assertTrue(CloudAccount.get(tv.get()).scope().isEmpty());
        assertNotNull(CloudAccount.get(tv.get()).user());

        Fixtures.press(tv, "Perfil");
        Tv.waitFor("the profiles", () -> Fixtures.showing("Opciones de cuenta"));
        Fixtures.click("Opciones de cuenta");
        Fixtures.choose("Vincular otra cuenta");
        ((AlertDialog) Fixtures.top()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the dialog shows a new pairing code and the old user is gone.
        Tv.waitFor("a new code", () -> Tv.texts(Fixtures.top().getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Código: ")));
        assertNull(CloudAccount.get(tv.get()).user());
    }

    @Test public void signOutEndsTheSessionOnThisTv() throws Exception {
        AccountTest.pair(tv, cloud);
        AccountTest.addAndChoose(tv, "Ana");
        option("Cerrar sesión en este TV");
        ((AlertDialog) Fixtures.top()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out is checked on the account first, then on the pairing dialog that follows it.
        Tv.waitFor("signed out", () -> CloudAccount.get(tv.get()).user() == null);
        Tv.waitFor("the pairing screen", () -> Tv.texts(Fixtures.top().getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Código: ")));
        Fixtures.top().dismiss();
        // Dismissing that dialog leaves the main screen with the Perfil button again.
        Tv.waitFor("the profile button", () -> Tv.find(screen, "Perfil") != null);
    }

    @Test public void membresiaYPagosShowsItsDialogWithTheQr() {
        // Membresía y pagos is reached through the ··· menu, which is a list dialog.
        Fixtures.press(tv, "···");
        Fixtures.choose("Membresía y pagos");
        View dialog = Fixtures.top().getWindow().getDecorView();
        assertEquals("Membresía y pagos", Tv.texts(dialog).get(0));
        ArrayList<View> described = new ArrayList<>();
        dialog.findViewsWithText(described, "Código QR para abrir Cinema en tu teléfono", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageView qr = (ImageView) described.get(0);
        // The QR is waited for, since its drawable may be set after the dialog shows.
        Tv.waitFor("the QR", () -> qr.getDrawable() != null);
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() >= 100);
        assertFalse(ShadowDialog.getLatestDialog() == null);
    }
}
