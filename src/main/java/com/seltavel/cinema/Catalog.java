/*
 * Parses a JSON catalogue into an unmodifiable list of titles with sorted episodes, plus a sparse
 * map of per-title signal info keyed by title id. parse reads the "items" array and checks
 * required strings, duplicate ids and size limits. It turns an item without an "episodes" array
 * into a single synthesized episode. Each media or image URL goes through UrlPolicy, using a
 * different call depending on whether the source is a portal library. The namespace is the SHA-256
 * hex of the source string, so one source always maps to one namespace. restored rebuilds a
 * catalogue from already-checked parts without parsing again.
 */
package com.seltavel.cinema;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Catalog {
    public final String namespace;
    public final List<Title> titles;
    /**
     * Keyed by title id, holding only entries that differ from CatalogSignals.Info.EMPTY;
     * package-private so CatalogCache can read it, and wrapped read-only by the constructor.
     */
    final Map<String, CatalogSignals.Info> signals;

    /**
     * Used when there is no signal data; the map is then empty.
     */
    private Catalog(String namespace, List<Title> titles) {
        this(namespace, titles, Collections.emptyMap());
    }

    private Catalog(
            String namespace,
            List<Title> titles,
            Map<String, CatalogSignals.Info> signals
    ) {
        this.namespace = namespace;
        this.titles = titles;
        this.signals = Collections.unmodifiableMap(signals);
    }

    /**
     * Wraps the given list in an unmodifiable view rather than copying it, so the caller should
     * not keep changing that list.
     */
    static Catalog restored(String namespace, List<Title> titles) {
        return new Catalog(namespace, Collections.unmodifiableList(titles));
    }

    static Catalog restored(
            String namespace,
            List<Title> titles,
            Map<String, CatalogSignals.Info> signals
    ) {
        return new Catalog(namespace, Collections.unmodifiableList(titles), signals);
    }

    public static Catalog parse(String source, String data) throws Exception {
        return parse(source, new JSONObject(data));
    }

    static Catalog parse(String source, JSONObject root) throws Exception {
        // The portal flag decides three things below: whether a series may have an empty episode
        // array, how "cinema-portal:" URLs are resolved, and which UrlPolicy method handles
        // images.
        boolean portal = source.startsWith("portal-library:");
        JSONArray items = root.getJSONArray("items");
        // This 3000 limit matches the title count that CatalogCache.decode accepts.
        if (items.length() > 3_000) throw new IllegalArgumentException("El catálogo supera los 3000 títulos.");
        List<Title> titles = new ArrayList<>();
        // Set.add returns false for an id already seen, which turns a repeat anywhere in the array
        // into a rejection.
        Set<String> itemIds = new HashSet<>();
        Map<String, CatalogSignals.Info> signals = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = required(item, "id");
            String title = required(item, "title");
            if (!itemIds.add(id)) throw new IllegalArgumentException("Hay títulos con identificadores repetidos.");
            // Any "type" other than exactly "series", including a missing one, makes the title a
            // movie.
            boolean series = "series".equals(item.optString("type"));
            JSONArray rawEpisodes = item.optJSONArray("episodes");
            // Without an "episodes" array, the item becomes one episode that reuses its trimmed id
            // and title and its "url", and getString throws if "url" is absent. An explicit array
            // may hold at most 2000 episodes.
            if (rawEpisodes == null) {
                rawEpisodes = new JSONArray().put(new JSONObject()
                        .put("id", id)
                        .put("title", title)
                        .put("url", item.getString("url")));
            }
            // Portal series may arrive without episodes; everything else needs at least one.
            if (rawEpisodes.length() == 0 && (!portal || !series) || rawEpisodes.length() > 2_000) throw new IllegalArgumentException("Revisa los episodios del catálogo.");
            List<Episode> episodes = new ArrayList<>();
            // Episode ids only need to be unique within one title; two titles may reuse the same
            // episode id.
            Set<String> episodeIds = new HashSet<>();
            for (int index = 0; index < rawEpisodes.length(); index++) {
                JSONObject raw = rawEpisodes.getJSONObject(index);
                String episodeId = required(raw, "id");
                if (!episodeIds.add(episodeId)) throw new IllegalArgumentException("Hay episodios repetidos.");
                String media = required(raw, "url");
                // Only portal sources resolve "cinema-portal:" references. Every other URL goes
                // through UrlPolicy.media, whose flag is true only when the source is exactly
                // "local-video".
                if (portal && media.startsWith("cinema-portal:")) media = UrlPolicy.portalReference(media);
                else media = UrlPolicy.media(
                    media,
                    source.equals("local-video")
                );
                // A missing season defaults to 1 and a missing number to the 1-based position, and
                // negatives clamp to 0; for example, the third raw entry with neither field
                // becomes season 1, episode 3.
                episodes.add(new Episode(
                        episodeId,
                        required(raw, "title"),
                        Math.max(0, raw.optInt("season", 1)),
                        Math.max(0, raw.optInt("episode", index + 1)),
                        media
                ));
            }
            // List.sort is stable, so episodes with the same season and number keep their input
            // order.
            episodes.sort(Comparator.comparingInt(Episode::season)
                    .thenComparingInt(Episode::number));
            // A blank poster is kept as it is and skips UrlPolicy; portal images use providerImage
            // instead of media.
            String poster = item.optString("poster", "");
            if (!poster.trim().isEmpty())
                poster = portal ? UrlPolicy.providerImage(poster) : UrlPolicy.media(poster, false);
            String backdrop = item.optString("backdrop", "");
            if (!backdrop.isBlank())
                backdrop = portal ? UrlPolicy.providerImage(backdrop) : UrlPolicy.media(backdrop, false);
            titles.add(new Title(id, title, item.optString("description", ""), poster, series, Collections.unmodifiableList(episodes), portal, backdrop));
            // Only non-empty info is stored, so the map stays sparse and CatalogCache can write
            // EMPTY for any title that is absent.
            CatalogSignals.Info info = CatalogSignals.info(item);
            if (!info.equals(CatalogSignals.Info.EMPTY)) signals.put(id, info);
        }
        // The namespace hashes the source, not the data, so a reloaded payload from the same
        // source keeps its namespace.
        return new Catalog(hash(source), Collections.unmodifiableList(titles), signals);
    }

    /**
     * getString throws JSONException when the key is missing. After trimming, an empty value or
     * one longer than 4096 characters is rejected.
     */
    private static String required(JSONObject object, String key) throws JSONException {
        String value = object.getString(key).trim();
        if (value.isEmpty() || value.length() > 4_096) throw new IllegalArgumentException("Falta un dato del catálogo.");
        return value;
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and hex-encodes the result; any checked failure is
     * rethrown unchecked.
     */
    public static String hash(String source) {
        try {
            return com.seltavel.cinema.update.UpdatePolicy.hex(MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public record Episode(String id, String title, int season, int number, String url) {
        /**
         * Season 0 marks an unnumbered episode and shows just the title; season 2, number 5 gives
         * "T2 · E5  " followed by the title.
         */
        public String label() {
            if (season > 0)
                return "T" + season + " · E" + number + "  " + title;
            return title;
        }

        /**
         * The number is written under "episode", the key that parse reads it back from.
         */
        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("season", season)
                    .put("episode", number)
                    .put("url", url);
        }
    }

    public record Title(String id, String title, String description,
                        String poster, boolean series,
                        List<Episode> episodes, boolean portal,
                        String backdrop) {
        /**
         * Convenience form that sets the backdrop to an empty string.
         */
        public Title(
                String id,
                String title,
                String description,
                String poster,
                boolean series,
                List<Episode> episodes,
                boolean portal
        ) {
            this(
                    id,
                    title,
                    description,
                    poster,
                    series,
                    episodes,
                    portal,
                    ""
            );
        }
        /**
         * The portal flag and signal info are not written, so a reparse gets portal status from
         * the source prefix alone.
         */
        public JSONObject json() throws JSONException {
            JSONArray rawEpisodes = new JSONArray();
            for (Episode episode : episodes) rawEpisodes.put(episode.json());
            return new JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("description", description)
                    .put("poster", poster)
                    .put("backdrop", backdrop)
                    .put(
                            "type",
                            series ? "series" : "movie"
                    )
                    .put("episodes", rawEpisodes);
        }

        public String episodeKey(Episode episode) {
            // The id length prefix keeps keys distinct: id "ab" with episode "c" gives "2:abc",
            // while id "a" with episode "bc" gives "1:abc".
            return id.length() + ":" + id + episode.id;
        }

        /**
         * Keys come out in the sorted episode order.
         */
        public List<String> episodeIds() {
            List<String> keys = new ArrayList<>();
            for (Episode episode : episodes)
                keys.add(episodeKey(episode));
            return keys;
        }
    }
}
