/*
 * Serializes a portal title into a size-bounded JSON record and parses such a record back into a
 * Definition. The record holds a 64-hex namespace, at most two episodes starting at the current
 * one, the title's total episode and season counts, and an identity string. encode validates IDs
 * and episode URLs, trims text fields and blanks an unusable poster. decode re-checks the same
 * limits and shape, then rebuilds the Title through Catalog.parse. identity gives a key that
 * depends on the series or first episode rather than on which episode is current.
 */
package com.seltavel.cinema;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import org.json.JSONObject;

final class CloudTitleCodec {
    static final int MAX_BYTES = 64 * 1024;
    private CloudTitleCodec() {}

    static String encode(String namespace, Catalog.Title title, int current) throws Exception {
        // The namespace must be exactly 64 lowercase hex characters, and current must index an
        // existing episode, so a title with no episodes always fails here.
        if (!namespace.matches("[0-9a-f]{64}") || !title.portal() || current < 0 || current >= title.episodes().size()) throw new IllegalArgumentException("Título no sincronizable.");
        validId(title.id());
        // Only the current episode and the next are carried; with 10 episodes, current 3 gives
        // indices 3 and 4, and current 9 gives only index 9.
        var slice = title.episodes().subList(current, Math.min(current + 2, title.episodes().size()));
        var episodes = new org.json.JSONArray();
        for (var e : slice) {
            validId(e.id());
            stable(e.url());
            // Each episode is rebuilt with its title cut to 256 characters, while its ID and URL
            // pass through unchanged after validation.
            episodes.put(new Catalog.Episode(e.id(), shorten(e.title(), 256), e.season(), e.number(), e.url()).json());
        }
        String poster = title.poster();
        if (!poster.isEmpty()) {
            URI uri;
            // A malformed poster becomes an empty URI whose scheme is null, so the check below
            // blanks it.
            try { uri = new URI(poster); } catch (java.net.URISyntaxException malformed) { uri = URI.create(""); }
            // An unusable poster is blanked instead of rejecting the record. That covers a
            // malformed address, a non-https scheme, a query string, or more than 2048 characters.
            if (!"https".equals(uri.getScheme()) || uri.getRawQuery() != null || poster.length() > 2048) poster = "";
        }
        var item = new JSONObject().put("id", title.id()).put("title", shorten(title.title(), 256)).put("description", shorten(title.description(), 4096)).put("poster", poster).put("type", title.series() ? "series" : "movie").put("episodes", episodes);
        // Counts distinct season numbers across the whole title, not only the slice; seasons 1, 1
        // and 2 give 2.
        int seasons = (int) title.episodes().stream().map(Catalog.Episode::season).distinct().count();
        String encoded = new JSONObject().put("version", 1).put("namespace", namespace).put("item", item)
            .put("episodeCount", title.episodes().size()).put("seasonCount", seasons).put("identity", identity(title)).toString();
        // The limit is measured in UTF-8 bytes, the same measure decode applies to its input.
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException("Ficha demasiado grande.");
        return encoded;
    }

    static Definition decode(String text) throws Exception {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException("Ficha no válida.");
        JSONObject root = new JSONObject(text);
        String namespace = root.getString("namespace");
        int episodes = root.getInt("episodeCount"), seasons = root.getInt("seasonCount");
        // Episode and season counts must each lie between 1 and 2000.
        if (root.getInt("version") != 1 || !namespace.matches("[0-9a-f]{64}") || episodes < 1 || episodes > 2000 || seasons < 1 || seasons > 2000) throw new IllegalArgumentException("Ficha no válida.");
        String identity = root.getString("identity");
        // Only series or movie identities are accepted, so a local identity from identity() is
        // rejected.
        if (!identity.matches("(series|movie)-[0-9a-f]{64}")) throw new IllegalArgumentException("Identidad no válida.");
        JSONObject item = root.getJSONObject("item");
        validId(item.getString("id"));
        var eps = item.getJSONArray("episodes");
        // One or two episodes, matching the slice that encode writes.
        if (eps.length() < 1 || eps.length() > 2) throw new IllegalArgumentException("Ficha no válida.");
        for (int i = 0; i < eps.length(); i++) { JSONObject e = eps.getJSONObject(i); validId(e.getString("id")); stable(e.getString("url")); }
        // The item is wrapped in a one-element items array so the catalog parser can build the
        // Title, and its only parsed title is taken.
        Catalog.Title title = Catalog.parse("portal-library:cloud", new JSONObject().put("items", new org.json.JSONArray().put(item))).titles.get(0);
        return new Definition(namespace, title, episodes, seasons, identity);
    }

    static String identity(Catalog.Title title) {
        if (!title.portal()) return "local-" + Catalog.hash(title.id());
        if (title.episodes().isEmpty()) return (title.series() ? "series-" : "movie-") + Catalog.hash(title.id());
        // The first episode is the one with the lowest season, then the lowest number within it.
        Catalog.Episode first = title.episodes().stream().min(Comparator.comparingInt(Catalog.Episode::season).thenComparingInt(Catalog.Episode::number)).get();
        if (title.series()) try {
            String query = new URI(first.url()).getRawQuery();
            // For series with the URL query exactly series=<id>, that id is hashed (substring(7)
            // drops "series="), so every episode of the series yields the same key; otherwise,
            // including on a parse failure, the first episode's id is hashed.
            if (query != null && query.matches("series=[A-Za-z0-9_-]{1,160}")) return "series-" + Catalog.hash(query.substring(7));
        } catch (Exception ignored) { }
        return (title.series() ? "series-" : "movie-") + Catalog.hash(first.id());
    }

    private static void validId(String value) { if (!value.matches("[A-Za-z0-9_-]{1,160}")) throw new IllegalArgumentException("Identificador no válido."); }
    private static void stable(String value) throws Exception {
        // After UrlPolicy.portalReference, the URL must have no explicit port, a single-segment
        // path and either no query or only series=<id>.
        URI uri = new URI(UrlPolicy.portalReference(value));
        String path = uri.getPath(), query = uri.getRawQuery();
        if (uri.getPort() != -1 || path == null || !path.matches("/[A-Za-z0-9_-]{1,160}") || query != null && !query.matches("series=[A-Za-z0-9_-]{1,160}")) throw new IllegalArgumentException("La ficha contiene una referencia no permitida.");
    }
    /**
     * Cuts by UTF-16 char count.
     */
    private static String shorten(String value, int max) { return value.length() <= max ? value : value.substring(0, max); }

    record Definition(String namespace, Catalog.Title title, int episodeCount, int seasonCount, String identity) {}
}
