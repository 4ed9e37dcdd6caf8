/*
 * Keeps three catalogue slots on disk and fetches catalogue bytes over the network. Each slot has
 * a .json text file and a .bin CatalogCache encoding under files/catalogs, and SharedPreferences
 * hold the slot's source and fingerprint. store writes all three; load prefers the binary when it
 * decodes under the stored fingerprint and otherwise parses the text again and stores the result.
 * Files are written to a temporary file, synced and renamed into place. read caps any stream by
 * size, and download follows redirects one hop at a time so UrlPolicy checks every address.
 */
package com.seltavel.cinema;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored catalogues: the portal library, the imported catalogue and the own videos. Each is
 * kept as its text with a CatalogCache binary copy beside it; the fingerprint of what was stored
 * tells a current binary copy from a stale one.
 */
final class CatalogIO {
    /**
     * Slot names become file names (portal.json, portal.bin) and preference key prefixes
     * (portal.source, portal.fingerprint).
     */
    static final String PORTAL = "portal", REMOTE = "remote", LOCAL = "local";
    private static final String LOCAL_SOURCE = "local-video";
    private final Context context;
    private final File directory;
    private final SharedPreferences state;

    CatalogIO(Context context) {
        // The application context lets this object outlive the component that created it.
        this.context = context.getApplicationContext();
        directory = new File(this.context.getFilesDir(), "catalogs");
        state = this.context.getSharedPreferences("cinema-catalogs", Context.MODE_PRIVATE);
    }

    Catalog portal() throws Exception { return load(PORTAL); }
    Catalog remote() throws Exception { return load(REMOTE); }
    Catalog local() throws Exception { return load(LOCAL); }

    /** Where the imported catalogue came from: its URL, "document:<uri>", or "". */
    String source() { return state.getString(REMOTE + ".source", ""); }

    /** A catalogue that Catalog.parse refuses leaves the stored one in place. */
    void importCatalog(String source, String text) throws Exception {
        // Parsing runs before store, so a parse exception leaves the files and preferences as they
        // were.
        store(REMOTE, source, text, Catalog.parse(source, text));
    }

    String readDocument(Uri uri) throws Exception {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("No se pudo abrir el documento.");
        return new String(read(stream, 4 * 1024 * 1024), StandardCharsets.UTF_8);
    }

    /** Adds the video as a one-episode movie; the same URI again adds nothing. */
    synchronized void addVideo(Uri uri, String name) throws Exception {
        String url = uri.toString();
        String stored = text(LOCAL);
        // The first video creates {"items":[]}; later ones extend the stored list.
        JSONObject root = stored == null ? new JSONObject().put("items", new JSONArray()) : new JSONObject(stored);
        JSONArray items = root.getJSONArray("items");
        for (int index = 0; index < items.length(); index++) {
            if (url.equals(items.getJSONObject(index).optString("url"))) return;
        }
        // The id comes from the first 16 characters of the URL's hash.
        items.put(new JSONObject().put("id", "video-" + Catalog.hash(url).substring(0, 16))
                .put("title", name).put("type", "movie").put("url", url));
        String text = root.toString();
        store(LOCAL, LOCAL_SOURCE, text, Catalog.parse(LOCAL_SOURCE, text));
    }

    /** Keeps a parsed catalogue under its slot: text, source, fingerprint and binary copy. */
    synchronized void store(String slot, String source, String text, Catalog catalog) throws IOException {
        // The fingerprint covers the source as well as the text, so the same text stored under
        // another source gets a different fingerprint.
        String fingerprint = Catalog.hash(source + "\n" + text);
        write(new File(directory, slot + ".json"), text.getBytes(StandardCharsets.UTF_8));
        // Preferences are written after both files, so until the commit the stored fingerprint
        // still names the previous contents.
        write(new File(directory, slot + ".bin"), CatalogCache.encode(catalog, fingerprint));
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception.
        if (!state.edit().putString(slot + ".source", source).putString(slot + ".fingerprint", fingerprint).commit()) {
            throw new IOException("No se pudo guardar el catálogo.");
        }
    }

    /** The stored text of a slot, or null when none is stored. */
    synchronized String text(String slot) throws IOException {
        File file = new File(directory, slot + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private synchronized Catalog load(String slot) throws Exception {
        String fingerprint = state.getString(slot + ".fingerprint", "");
        File binary = new File(directory, slot + ".bin");
        // An empty fingerprint means the slot was never stored, so the binary is not tried.
        if (!fingerprint.isEmpty() && binary.isFile()) {
            try {
                // Any IOException from decode counts as a stale binary, and the text below is used
                // instead.
                return CatalogCache.decode(Files.readAllBytes(binary.toPath()), fingerprint);
            } catch (IOException stale) {
                // Rebuilt from the text below.
            }
        }
        String text = text(slot);
        // Nothing stored gives null, so callers must handle a null catalogue.
        if (text == null) return null;
        String source = state.getString(slot + ".source", "");
        Catalog catalog = Catalog.parse(source, text);
        // Storing again refreshes the binary and fingerprint, so the next load takes the fast
        // path; a parse exception reaches the caller.
        store(slot, source, text, catalog);
        return catalog;
    }

    private static void write(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // The catalogs directory is created on the first write.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Sin espacio para el catálogo.");
        File next = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(next)) {
            out.write(data);
            // Syncing before the rename means the renamed file already holds all its bytes, so a
            // reader sees the old file or the new one whole.
            out.getFD().sync();
        }
        // When the rename fails, the old file stays and the .tmp file is left beside it.
        if (!next.renameTo(file)) throw new IOException("No se pudo guardar el catálogo.");
    }

    /** All of the stream's bytes, closing it; more than max bytes throws. */
    static byte[] read(InputStream stream, int max) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int count; (count = in.read(buffer)) >= 0; ) {
                // The check comes before the write, so exactly max bytes pass and one byte more
                // throws.
                if (out.size() + count > max) throw new IOException("El contenido supera el tamaño permitido.");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /** A catalogue from an address that UrlPolicy.media accepts. */
    static byte[] download(String url, int max) throws IOException {
        // A 10 s connect and 15 s read timeout, with the media rule rather than the portal-image
        // rule.
        return download(url, max, false, 10_000, 15_000);
    }

    /**
     * provider marks a portal image, checked by UrlPolicy.providerImage. Redirects are followed
     * by hand, each hop checked by the same rule.
     */
    static byte[] download(String url, int max, boolean provider, int connectMs, int readMs) throws IOException {
        String address = url;
        // At most five requests; a fifth redirect ends the loop and throws below.
        for (int hop = 0; hop < 5; hop++) {
            // Every hop is checked, the first one included, and the checked address is the one
            // used.
            address = provider ? UrlPolicy.providerImage(address) : UrlPolicy.media(address, false);
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(connectMs);
                connection.setReadTimeout(readMs);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx answer without Location falls through to the status check and throws.
                if (status >= 300 && status < 400 && location != null) {
                    address = new URL(new URL(address), location).toString();
                    continue;
                }
                if (status != 200) throw new IOException("HTTP " + status);
                // An unknown length (-1) passes here; read still enforces the cap.
                if (connection.getContentLengthLong() > max) throw new IOException("El contenido supera el tamaño permitido.");
                return read(connection.getInputStream(), max);
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Demasiadas redirecciones.");
    }
}
