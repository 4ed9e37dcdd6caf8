/*
 * Talks to the video portal's JSON API and turns its answers into Catalog objects that all share
 * one source. Every request passes through call, which loads the encrypted session, signs in when
 * there is no token and retries once after SESSION_EXPIRED; raw then sends the request and turns
 * error codes into PortalProtocol.Failure. home and details rewrite the stored portal library
 * through CatalogIO and keep episodes and signals from the stored copy, while browse, search and
 * known only read it. Playback authorizations are kept in memory for each id and series until
 * shortly before they expire.
 */
package com.seltavel.cinema;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal (video provider) behind the library. Its place and sign-in come from the asset
 * portal-parameters.json. Every portal catalogue is parsed under one source, so keys, progress
 * and Mi lista line up between home, browse, search and details.
 */
final class PortalClient {
    /** One page of the full catalogue. */
    record BrowsePage(Catalog catalog, int page, long total, boolean more) { }

    /**
     * Created by get; it and parameters are guarded by the class lock.
     */
    private static PortalClient instance;
    /**
     * Null until configured runs; an empty object afterwards means the asset is missing or was
     * refused, and that result is kept for the rest of the process.
     */
    private static JSONObject parameters;

    private final CatalogIO io;
    private final PortalSessionStore sessions;
    private final JSONObject settings;
    private final String base;
    private final String source;
    /**
     * Keyed by "id?series"; it has its own lock, so resolve never waits on the instance lock that
     * home and details hold.
     */
    private final Map<String, Playback> playback = new HashMap<>();
    /**
     * The portal's column tree, fetched by the first browse and then kept.
     */
    private JSONObject columns;

    private record Playback(PortalProtocol.Resolved resolved, long until) { }

    private PortalClient(Context context, JSONObject settings) {
        this.settings = settings;
        io = new CatalogIO(context);
        sessions = new PortalSessionStore(context, "seltavel-cinema-portal-v1", "cinema-portal.enc");
        base = settings.optString("baseUrl").replaceAll("/+$", "");
        source = "portal-library:" + settings.optString("portalCode");
    }

    static synchronized PortalClient get(Context context) {
        if (instance == null) {
            // Throws when the asset is unusable, so callers check configured first.
            if (!configured(context)) throw new IllegalStateException("La fuente no está configurada.");
            instance = new PortalClient(context.getApplicationContext(), parameters);
        }
        return instance;
    }

    /** True when portal-parameters.json is present with a portal code and an accepted address. */
    static synchronized boolean configured(Context context) {
        if (parameters == null) {
            try {
                JSONObject read = new JSONObject(new String(CatalogIO.read(
                        context.getAssets().open("portal-parameters.json"), 16384), StandardCharsets.UTF_8));
                // A refused address, or a missing baseUrl or portalCode, throws into the catch
                // below.
                UrlPolicy.media(read.getString("baseUrl"), false);
                if (read.getString("portalCode").isBlank()) throw new IllegalArgumentException();
                parameters = read;
            } catch (Exception missing) {
                parameters = new JSONObject();
            }
        }
        return parameters.length() > 0;
    }

    /** The home shelves, merged with the stored library's signals and stored as the new library. */
    synchronized Catalog home() throws Exception {
        // The network call comes first, so when it fails the stored library is left unchanged.
        JSONObject root = call("GET", "/api/home", null);
        String saved = io.text(CatalogIO.PORTAL);
        Map<String, JSONObject> stored = storedItems(saved);
        // Tells CatalogSignals.merge whether any library was stored before.
        boolean shelfOk = saved != null;
        long now = System.currentTimeMillis();
        JSONArray items = new JSONArray();
        for (JSONObject item : PortalCatalog.items(root)) {
            JSONObject shelf = stored.get(item.getString("id"));
            // Episodes fetched with the details stay until the next details fetch.
            if (shelf != null && item.getJSONArray("episodes").length() == 0 && shelf.has("episodes")) {
                item.put("episodes", shelf.getJSONArray("episodes"));
            }
            CatalogSignals.merge(item, shelf, item.getString("signalSourceId"), shelfOk, now);
            items.put(item);
        }
        // Only the titles home returned are written, so stored titles missing from the shelves are
        // dropped from the library.
        String text = new JSONObject().put("items", items).toString();
        Catalog catalog = Catalog.parse(source, text);
        io.store(CatalogIO.PORTAL, source, text, catalog);
        return catalog;
    }

    /** Pages the full catalogue, PAGE_SIZE titles at a time, by type, genre and query. */
    BrowsePage browse(int type, CatalogGenres.Genre genre, int page, String query) throws Exception {
        // Type 1 selects movies, 2 selects series, and any other value selects all; throws if the
        // settings lack columns.
        long requested = settings.getJSONObject("columns").getLong(type == 1 ? "movies" : type == 2 ? "series" : "all");
        JSONObject category;
        // Only the lazy fetch of columns holds the instance lock; the assets request below runs
        // without it.
        synchronized (this) {
            if (columns == null) columns = call("GET", "/api/columns", null);
            category = columns;
        }
        long root = CatalogBrowse.root(category, requested);
        // The genre tag and the query are URL-encoded; a null query is sent as an empty keyword.
        JSONObject response = call("GET", "/api/assets?columnId=" + root + "&page=" + page
                + "&pageSize=" + CatalogBrowse.PAGE_SIZE + "&tag=" + encode(CatalogBrowse.tag(genre))
                + "&keyword=" + encode(query), null);
        JSONArray assets = response.optJSONArray("assetList");
        // totalSize is -1 when the portal leaves it out.
        return new BrowsePage(known(assets == null ? new JSONArray() : assets), page,
                response.optLong("totalSize", -1), CatalogBrowse.more(response, page));
    }

    Catalog search(String query) throws Exception {
        return known(call("GET", "/api/search?keyword=" + encode(query), null));
    }

    /**
     * The title with its seasons and episodes. The stored copy, when there is one, takes them
     * with detailUpdated set and is no longer stale. Without force a stored copy that already
     * has its episodes is returned as it is.
     */
    synchronized Catalog.Title details(Catalog.Title title, boolean force) throws Exception {
        Map<String, JSONObject> stored = storedItems(io.text(CatalogIO.PORTAL));
        JSONObject shelf = stored.get(title.id());
        // A stored item with no episodes or no detailUpdated is always fetched again.
        if (!force && shelf != null && shelf.optLong("detailUpdated") > 0
                && shelf.getJSONArray("episodes").length() > 0) {
            return single(shelf).titles.get(0);
        }
        JSONObject asset = detail(title.id());
        JSONObject entry = PortalCatalog.item(asset);
        // Any programType other than "movie" is treated as a series and gets episodes.
        if (!"movie".equals(asset.optString("programType"))) {
            JSONArray episodes = new JSONArray();
            // One set is passed to every appendEpisodes call, so it spans all seasons.
            Set<String> seen = new HashSet<>();
            for (PortalCatalog.Season season : PortalCatalog.seasons(asset, title.id())) {
                // A season whose id is the title's own reuses the asset already fetched instead of
                // making another detail call.
                PortalCatalog.appendEpisodes(episodes, season.id().equals(title.id()) ? asset : detail(season.id()),
                        season, seen);
            }
            entry.put("episodes", episodes);
        }
        CatalogSignals.combine(entry, shelf);
        JSONObject counts = entry.getJSONObject("sourceEpisodeCounts");
        // The count is recorded under the title id only when it is positive.
        if (entry.optInt("availableEpisodes") > 0) counts.put(title.id(), entry.optInt("availableEpisodes"));
        // This timestamp is what lets the next call without force return the stored copy.
        entry.put("detailUpdated", System.currentTimeMillis()).put("episodesStale", false);
        Catalog.Title result = single(entry).titles.get(0);
        // Only a title already in the library is rewritten; otherwise the result is returned
        // without being stored. The LinkedHashMap keeps the stored order.
        if (shelf != null) {
            JSONArray items = new JSONArray();
            for (JSONObject item : stored.values()) items.put(item.getString("id").equals(title.id()) ? entry : item);
            String text = new JSONObject().put("items", items).toString();
            io.store(CatalogIO.PORTAL, source, text, Catalog.parse(source, text));
        }
        return result;
    }

    /** The stored copy of the title and its signals, without the network. */
    Catalog enrichedCached(Catalog.Title title, CatalogSignals.Info info) throws Exception {
        JSONObject shelf = storedItems(io.text(CatalogIO.PORTAL)).get(title.id());
        if (shelf != null) return single(shelf);
        // With no stored copy, the given title and info are used under the hash of the source.
        return Catalog.restored(Catalog.hash(source), List.of(title), Map.of(title.id(), info));
    }

    /** Authorizes cinema-portal://vod/<id>?series=<series>; authorizations are reused until they expire. */
    PortalProtocol.Resolved resolve(String id, String series) throws Exception {
        // The reference is checked before the cache or the network is touched.
        PortalCatalog.reference(id, series);
        String key = id + "?" + series;
        synchronized (playback) {
            Playback saved = playback.get(key);
            // Expired entries stay in the map until they are replaced or cleared.
            if (saved != null && saved.until() > System.currentTimeMillis()) return saved.resolved();
        }
        // The lock is not held during the request, so two callers may both authorize, and the last
        // put wins.
        JSONObject answer = call("POST", "/api/play", new JSONObject().put("contentId", id).put("seriesId", series));
        PortalProtocol.Resolved resolved = new PortalProtocol.Resolved(media(answer.getString("playUrl")), headers(answer));
        synchronized (playback) {
            playback.put(key, new Playback(resolved, System.currentTimeMillis()
                    + Math.max(0, answer.optLong("expiresIn") - 30) * 1000L));
        }
        return resolved;
    }

    /** Drops the cached authorizations, so the next resolve asks the portal again. */
    void invalidatePlayback() {
        synchronized (playback) { playback.clear(); }
    }

    List<LiveCatalog.Category> liveCategories() throws Exception {
        return LiveCatalog.categories(call("GET", "/api/live/categories", null));
    }

    LiveCatalog.Page liveChannels(long category, int page, String query) throws Exception {
        return LiveCatalog.channels(call("GET", "/api/live/channels?columnId=" + category + "&page=" + page
                + "&keyword=" + encode(query), null), category);
    }

    PortalLiveStream resolveLive(String code, long category) throws Exception {
        // The code is checked before it goes into the request.
        if (!PortalProtocol.validLiveCode(code)) throw new IllegalArgumentException("Canal no válido.");
        JSONObject answer = call("POST", "/api/live/play",
                new JSONObject().put("channelCode", code).put("columnId", category));
        String url = media(answer.getString("playUrl"));
        Set<String> origins = new HashSet<>();
        // The play URL's own origin is always allowed; each listed origin must also pass media or
        // the whole call throws.
        origins.add(PortalLiveStream.origin(URI.create(url)));
        JSONArray listed = answer.optJSONArray("mediaOrigins");
        for (int index = 0; listed != null && index < listed.length(); index++) {
            origins.add(PortalLiveStream.origin(URI.create(media(listed.getString(index)))));
        }
        return new PortalLiveStream(url, headers(answer), origins);
    }

    private JSONObject detail(String id) throws Exception {
        return call("GET", "/api/detail?contentId=" + encode(id), null).getJSONObject("asset");
    }

    /** Portal items with the stored library's signals and episodes; nothing is stored. */
    private Catalog known(Object assets) throws Exception {
        Map<String, JSONObject> stored = storedItems(io.text(CatalogIO.PORTAL));
        JSONArray items = new JSONArray();
        for (JSONObject item : PortalCatalog.items(assets)) {
            JSONObject shelf = stored.get(item.getString("id"));
            if (shelf != null) {
                // Stored episodes are used only when the fresh item has none.
                if (item.getJSONArray("episodes").length() == 0) item.put("episodes", shelf.getJSONArray("episodes"));
                CatalogSignals.combine(item, shelf);
            }
            items.put(item);
        }
        return Catalog.parse(source, new JSONObject().put("items", items).toString());
    }

    /** One portal item as a catalogue of its own, in the portal's namespace. */
    private Catalog single(JSONObject item) throws Exception {
        return Catalog.parse(source, new JSONObject().put("items", new JSONArray().put(item)).toString());
    }

    /** The items of the stored library's text (null: none stored), by id. */
    private static Map<String, JSONObject> storedItems(String text) throws Exception {
        // Keeps the stored order; when an id appears twice, the later item wins.
        Map<String, JSONObject> items = new java.util.LinkedHashMap<>();
        if (text == null) return items;
        JSONArray stored = new JSONObject(text).getJSONArray("items");
        for (int index = 0; index < stored.length(); index++) {
            items.put(stored.getJSONObject(index).getString("id"), stored.getJSONObject(index));
        }
        return items;
    }

    private static String media(String url) {
        // Throws IllegalArgumentException, not IOException, for a refused origin.
        if (!PortalProtocol.validMediaOrigin(URI.create(url))) throw new IllegalArgumentException("Origen de medios no válido.");
        return url;
    }

    private static Map<String, String> headers(JSONObject answer) throws Exception {
        Map<String, String> headers = new HashMap<>();
        JSONObject given = answer.optJSONObject("headers");
        if (given != null) for (String name : PortalProtocol.keys(given)) headers.put(name, given.getString(name));
        return headers;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** A portal call with the stored session; a session refused as expired is renewed once. */
    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        JSONObject session = sessions.load();
        // With no stored token, the client signs in before the first request.
        if (session.optString("token").isEmpty()) session = signIn();
        try {
            return raw(method, path, body, session.getString("token"));
        } catch (PortalProtocol.Failure failure) {
            // Only SESSION_EXPIRED leads to a new sign-in, and only once; UNAUTHORIZED and a
            // second failure reach the caller.
            if (!"SESSION_EXPIRED".equals(failure.code)) throw failure;
            return raw(method, path, body, signIn().getString("token"));
        }
    }

    private JSONObject signIn() throws Exception {
        // The login request is sent without a token.
        JSONObject answer = raw("POST", "/api/login", new JSONObject()
                .put("portalCode", settings.getString("portalCode"))
                .put("user", settings.optString("user"))
                .put("secret", settings.optString("secret")), null);
        JSONObject session = new JSONObject().put("token", answer.getString("token"));
        // The session is saved before it is used; a failed save fails the whole call.
        sessions.save(session);
        return session;
    }

    private JSONObject raw(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            // Redirects are not followed, so the bearer token is sent only to the base address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            // For status 400 and above, the error body is read so the portal's code can be
            // reported; with no body, a plain HTTP error is thrown.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("HTTP " + status);
            // The answer is capped at 16 MiB; a body that is not JSON throws JSONException.
            JSONObject value = new JSONObject(new String(CatalogIO.read(stream, 16 * 1024 * 1024), StandardCharsets.UTF_8));
            // Success needs a status below 400 and a code of "0" or none; e.g. 200 with code
            // "NOT_FOUND" throws NOT_FOUND, and 500 without a code gives "HTTP_500".
            if (status >= 400 || !"0".equals(value.optString("code", "0"))) {
                throw PortalProtocol.Failure.of(value.optString("code", "HTTP_" + status));
            }
            return value;
        } finally {
            connection.disconnect();
        }
    }
}
