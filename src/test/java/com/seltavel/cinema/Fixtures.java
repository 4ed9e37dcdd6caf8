/*
 * Shared helpers for the Robolectric tests. start and withCatalogue launch MainActivity and wait
 * until its first screen, or the imported test catalogue, shows; tests call resetSingletons before
 * them so the app's static instances start empty. press, click and choose find views or list items
 * by their visible text on the main screen, the top dialog or the latest list dialog and click
 * them, throwing AssertionError with what was on screen when nothing matches. Files serves byte
 * arrays over loopback HTTP, and Documents serves files under content URIs.
 */
package com.seltavel.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowDialog;

/** Test helpers: files served over local HTTP, a document provider, and dialog clicks. */
final class Fixtures {
    private Fixtures() { }

    /** The first view of the type in the tree. */
    static <T extends View> T first(View view, Class<T> type) {
        // Depth first with a parent checked before its children; the view itself counts, and null
        // means no match anywhere in the tree.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = first(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** MainActivity showing the own test catalogue (OwnCatalogueTest.CATALOGUE) with media at base. */
    static org.robolectric.android.controller.ActivityController<MainActivity> withCatalogue(String base) throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> tv = start(null);
        // The catalogue is imported into the running activity's storage, and recreate() makes the
        // activity build its screen again from it.
        new CatalogIO(tv.get()).importCatalog(base + "/catalogo.json", String.format(OwnCatalogueTest.CATALOGUE, base));
        tv.recreate();
        stubs.Tv.waitFor("the catalogue", () -> stubs.Tv.find(screen(tv), "Valle Alto") != null);
        return tv;
    }

    /** Tests share one class loader: the app's singletons start afresh for each test. */
    static void resetSingletons() throws Exception {
        // Tv.allowPatch runs first; then each class's static instance field is cleared by
        // reflection, which throws if a class has no such field.
        stubs.Tv.allowPatch();
        for (Class<?> type : new Class<?>[] {PortalClient.class, CloudAccount.class, CloudSync.class, LiveClient.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** MainActivity started as the launcher does, its first screen loaded. */
    static org.robolectric.android.controller.ActivityController<MainActivity> start(android.content.Intent intent) {
        // setup() takes the activity through create, start and resume, and the wait then holds
        // until the loading text has left the window.
        org.robolectric.android.controller.ActivityController<MainActivity> tv = intent == null
                ? org.robolectric.Robolectric.buildActivity(MainActivity.class)
                : org.robolectric.Robolectric.buildActivity(MainActivity.class, intent);
        tv.setup();
        stubs.Tv.waitFor("the first screen", () -> !stubs.Tv.texts(tv.get().getWindow().getDecorView()).contains("Cargando tu biblioteca…"));
        return tv;
    }

    static View screen(org.robolectric.android.controller.ActivityController<MainActivity> tv) {
        return tv.get().getWindow().getDecorView();
    }

    /** Presses the first thing on the main screen that shows this text and takes a click. */
    static void press(org.robolectric.android.controller.ActivityController<MainActivity> tv, String text) {
        View target = clickable(screen(tv), text);
        // The error lists every text on the screen, so a failing test shows what was there
        // instead.
        if (target == null) throw new AssertionError("No \"" + text + "\" in " + stubs.Tv.texts(screen(tv)));
        target.performClick();
        stubs.Tv.waitFor("the click", () -> true);
    }

    /** A card's title is a plain text: the card around it takes the click. */
    private static View clickable(View view, String text) {
        // A view that is not VISIBLE prunes its whole subtree, so nothing inside it can match.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The text must match exactly; the walk then climbs from the text view through its parents
        // to the first clickable one, such as the card around a title.
        if (view instanceof android.widget.TextView shown && text.contentEquals(shown.getText())) {
            for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) {
                if (at.isClickable()) return at;
            }
        }
        // Reached when nothing matched here or no ancestor took clicks; the children are searched
        // in order and the first hit wins.
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = clickable(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks an entry of the latest list dialog, such as the options menu. */
    static void choose(String item) {
        // The latest dialog must be an AlertDialog or the cast throws, and items are compared by
        // their String.valueOf text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int index = 0; index < list.getCount(); index++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(index)))) {
                shadowOf(dialog).clickOnItem(index);
                stubs.Tv.waitFor("the choice", () -> true);
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    /** Serves the given paths from loopback; the map may change while it runs. */
    static final class Files implements AutoCloseable {
        /**
         * Keyed by the request path, such as /catalogo.json; a missing key gets a 404.
         */
        final Map<String, byte[]> paths = new ConcurrentHashMap<>();
        final HttpServer server;
        final String base;
        /** A wait before each answer, as a slow network has. */
        volatile long delayMs;

        Files() throws IOException {
            // Port 0 lets the system pick a free port, and base is built from the port actually
            // bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Try-with-resources closes the exchange on every path, including the early return
                // when the sleep is interrupted, which sends no response.
                try (exchange) {
                    if (delayMs > 0) try { Thread.sleep(delayMs); } catch (InterruptedException stop) { return; }
                    byte[] body = paths.get(exchange.getRequestURI().getPath());
                    // A length of -1 sends the 404 with no body; otherwise the body's exact length
                    // is declared before it is written.
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                    if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        /**
         * stop(0) closes at once without waiting for exchanges in progress.
         */
        @Override public void close() { server.stop(0); }
    }

    /** Documents as a picker would hand them on: content://fixtures/<name>, named and readable. */
    public static final class Documents extends ContentProvider {
        /**
         * Static, so entries put by one test stay for later tests in the same class loader.
         */
        static final Map<String, File> FILES = new ConcurrentHashMap<>();

        static Uri put(String name, byte[] data) throws IOException {
            // The name becomes the temp file's suffix and the key that the content URI's last
            // segment looks up.
            File file = File.createTempFile("doc", name);
            java.nio.file.Files.write(file.toPath(), data);
            FILES.put(name, file);
            return Uri.parse("content://fixtures/" + name);
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Always one row whose display name is the URI's last segment, whatever the projection or
         * selection asks for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = FILES.get(uri.getLastPathSegment());
            // Unknown names fail with FileNotFoundException; known ones open read-only.
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every document reports the same MIME type, and the write methods change nothing.
         */
        @Override public String getType(Uri uri) { return "video/wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The dialog on top: the last shown that is still showing. */
    static Dialog top() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards, skipping those already
        // dismissed.
        for (int index = shown.size() - 1; index >= 0; index--) if (shown.get(index).isShowing()) return shown.get(index);
        throw new AssertionError("No dialog on screen");
    }

    /** Whether the dialog on top, if any, shows this text. */
    static boolean showing(String text) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int index = shown.size() - 1; index >= 0; index--) {
            // Only the topmost showing dialog is checked; an older one below it is never searched.
            if (shown.get(index).isShowing()) return stubs.Tv.find(shown.get(index).getWindow().getDecorView(), text) != null;
        }
        return false;
    }

    /** Clicks the first view in the dialog on top that shows this text. */
    static void click(String text) {
        Dialog dialog = top();
        // Uses the same visible-text match as press, limited to the top dialog.
        View found = clickable(dialog.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("No \"" + text + "\" in " + stubs.Tv.texts(dialog.getWindow().getDecorView()));
        found.performClick();
        stubs.Tv.waitFor("the click", () -> true);
    }
}
