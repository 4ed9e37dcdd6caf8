/*
 * Converts portal JSON into catalog item JSON. items() scans an arbitrary response tree for
 * program assets and builds entries with item(). seasons() and appendEpisodes() then fill a
 * series' episode list. Each episode url is a cinema-portal reference built by reference(), which
 * the player resolves on open.
 */
package com.seltavel.cinema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalCatalog {
    private PortalCatalog() {}

    public static String reference(String movie, String series) {
        if (!movie.matches("[A-Za-z0-9_.-]+") || (!series.isEmpty()
                && !series.matches("[A-Za-z0-9_.-]+"))) {
            throw new IllegalArgumentException("Referencia no válida.");
        }
        return "cinema-portal://vod/" + movie + (series.isEmpty() ? "" : "?series=" + series);
    }

    public static List<JSONObject> items(Object node) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        collect(node, items, new HashSet<>(), 0);
        return items;
    }

    /**
     * Stops below depth 12 and at 600 items. An object counts as an asset when it has a non-empty
     * contentId and name and a movie, teleplay or variety type. Assets are not searched further,
     * and repeated contentIds are dropped.
     */
    private static void collect(Object node, List<JSONObject> items, Set<String> seen,
                                int depth) throws Exception {
        if (depth > 12 || items.size() >= 600) return;
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collect(array.opt(i), items, seen, depth + 1);
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            String type = object.optString("programType");
            String id = object.optString("contentId");
            String name = object.optString("name");
            if (!id.isEmpty() && !name.isEmpty()
                    && ("movie".equals(type) || "teleplay".equals(type) || "variety".equals(type))) {
                if (seen.add(id)) items.add(item(object));
            } else {
                for (String key : PortalProtocol.keys(object)) {
                    Object value = object.opt(key);
                    if (value instanceof JSONObject || value instanceof JSONArray)
                        collect(value, items, seen, depth + 1);
                }
            }
        }
    }

    /**
     * Every type other than "movie", an empty one included, becomes a series with no episodes yet.
     * A movie gets one episode with season 0, number 1 and no parent series.
     */
    public static JSONObject item(JSONObject asset) throws Exception {
        String id = asset.getString("contentId");
        String programType = asset.optString("programType");
        boolean series = !"movie".equals(programType);
        JSONArray episodes = new JSONArray();
        if (!series) episodes.put(episode(id, asset.getString("name"), 0, 1, ""));
        return CatalogSignals.provider(asset)
                .put("id", id)
                .put("signalSourceId", id)
                .put("title", asset.getString("name"))
                .put("description", description(asset.optString("description")))
                .put("poster", poster(asset))
                .put("backdrop", backdrop(asset))
                .put("type", series ? "series" : "movie")
                .put("episodes", episodes);
    }

    static String description(String raw) {
        // "&amp;" is decoded last, so "&amp;nbsp;" ends up as the literal "&nbsp;". The result is
        // capped at 4000 characters.
        String text = raw.replaceAll("<[^>]+>", "").replace("&nbsp;", " ")
                .replace("&amp;", "&");
        return text.length() > 4000 ? text.substring(0, 4000) : text;
    }

    /**
     * Returns the first non-empty fileUrl that UrlPolicy accepts, skipping rejected ones.
     */
    private static String poster(JSONObject asset) {
        JSONArray posters = asset.optJSONArray("posterList");
        if (posters == null) return "";
        for (int i = 0; i < posters.length(); i++) {
            String url = posters.optJSONObject(i) == null
                    ? "" : posters.optJSONObject(i).optString("fileUrl");
            if (!url.isEmpty()) {
                try { return UrlPolicy.providerImage(url); }
                catch (IllegalArgumentException ignored) { }
            }
        }
        return "";
    }

    private static String backdrop(JSONObject asset) {
        JSONArray posters = asset.optJSONArray("posterList");
        if (posters == null) return "";
        // All "poster" entries are tried before any "stage" entry.
        for (String type : new String[] {"poster", "stage"}) {
            for (int i = 0; i < posters.length(); i++) {
                JSONObject poster = posters.optJSONObject(i);
                if (poster == null || !type.equals(poster.optString("fileType"))) continue;
                String[] size = poster.optString("size").split("[^0-9]+");
                // Skip images that are not clearly wider than tall, or whose size can't be read.
                try {
                    // Accepted when fewer than two size numbers are found, or width ≥ 1.3 ×
                    // height. Example: "1920x1080" gives 1920 ≥ 1404, accepted; "1000x900" gives
                    // 1000 < 1170, skipped. NumberFormatException is an IllegalArgumentException,
                    // so unparsable numbers also skip the entry.
                    if (size.length < 2 || Double.parseDouble(size[0])
                            >= Double.parseDouble(size[1]) * 1.3) {
                        return UrlPolicy.providerImage(poster.optString("fileUrl"));
                    }
                } catch (IllegalArgumentException ignored) { }
            }
        }
        return "";
    }

    public record Season(String id, int number) { }

    /**
     * Seasons are deduplicated by contentId. seasonNumber defaults to list position + 1, with 1 as
     * the minimum. With no listed seasons, current becomes season 1. The sort is stable, so equal
     * numbers keep list order. More than 100 seasons throws.
     */
    public static List<Season> seasons(JSONObject asset, String current) throws Exception {
        List<Season> result = new ArrayList<>();
        JSONArray array = asset.optJSONArray("sameSeasonSeriesList");
        Set<String> ids = new HashSet<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String id = item.optString("contentId");
                if (!id.isEmpty() && ids.add(id))
                    result.add(new Season(id, Math.max(1, item.optInt("seasonNumber", i + 1))));
            }
        }
        if (result.isEmpty()) result.add(new Season(current, 1));
        result.sort(java.util.Comparator.comparingInt(Season::number));
        if (result.size() > 100)
            throw new IllegalArgumentException("Esta serie tiene demasiadas temporadas para cargarla de una vez.");
        return result;
    }

    /**
     * seen is shared across calls, so an episode listed under several seasons is added once. The
     * name defaults to "Episodio n" and the episode number is at least 1.
     */
    public static void appendEpisodes(JSONArray target, JSONObject asset, Season season,
                                      Set<String> seen) throws Exception {
        JSONArray episodes = asset.optJSONArray("simpleProgramList");
        if (episodes == null) return;
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.getJSONObject(i);
            String id = episode.optString("contentId");
            if (!id.isEmpty() && seen.add(id))
                target.put(episode(id, episode.optString("name", "Episodio " + (i + 1)),
                        season.number(), Math.max(1, episode.optInt("seriesNumber", i + 1)),
                        season.id()));
        }
    }

    /**
     * The season ID becomes the reference's series parameter; a movie passes "" so its URL has no
     * query.
     */
    private static JSONObject episode(String id, String title, int season, int number,
                                      String parent) throws Exception {
        return new JSONObject().put("id", id).put("title", title)
                .put("season", season).put("episode", number).put("url", reference(id, parent));
    }
}
