/*
 * Turns portal JSON into the immutable Category, Channel and Page records used by the live guide.
 * categories reads one flat array, while channels walks the whole response tree through collect
 * and treats any object with a channelCode as a channel. clean normalizes and caps every name
 * taken from the feed.
 */
package com.seltavel.cinema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable view models for the Live TV guide. */
final class LiveCatalog {
    private LiveCatalog() {}

    record Category(long id, String name) {}

    record Channel(String code, long category, String name, String logo, int number,
                   boolean restricted) {}

    /**
     * more tells the guide whether another page is worth requesting.
     */
    record Page(List<Channel> channels, boolean more) {}

    static List<Category> categories(JSONObject root) {
        JSONArray genres = root.optJSONArray("recommendList");
        if (genres == null) return Collections.emptyList();
        List<Category> result = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        // Reads at most the first 100 entries.
        for (int index = 0; index < Math.min(100, genres.length()); index++) {
            JSONObject genre = genres.optJSONObject(index);
            if (genre == null) continue;
            long id = genre.optLong("columnId");
            // Ids that are not positive or were already seen are skipped.
            if (id <= 0 || !ids.add(id)) continue;
            String name = clean(genre.optString("name", genre.optString("title")), 80);
            // The fallback uses the position in the source array, so a name-less third entry
            // becomes "Categoría 3" even if earlier entries were skipped.
            if (name.isEmpty()) name = "Categoría " + (index + 1);
            if (name.equalsIgnoreCase("ChannelList") || name.equalsIgnoreCase("All"))
                name = "Todos los canales";
            result.add(new Category(id, name));
        }
        return List.copyOf(result);
    }

    static Page channels(JSONObject root, long category) {
        List<Channel> result = new ArrayList<>();
        collect(root, category, result, new HashSet<>(), 0);
        JSONArray page = root.optJSONArray("channelList");
        // With a channelList array, 50 or more raw entries means more pages; without one, 50 or
        // more collected channels does.
        boolean more = page == null ? result.size() >= 50 : page.length() >= 50;
        return new Page(List.copyOf(result), more);
    }

    private static void collect(Object value, long category, List<Channel> result,
                                Set<String> codes, int depth) {
        // Recursion stops past depth 8 or once 500 channels are collected.
        if (value == null || depth > 8 || result.size() >= 500) return;
        if (value instanceof JSONArray array) {
            for (int index = 0; index < array.length(); index++)
                collect(array.opt(index), category, result, codes, depth + 1);
            return;
        }
        if (!(value instanceof JSONObject object)) return;
        String code = object.optString("channelCode");
        if (!code.isEmpty()) {
            // Invalid codes and codes already collected are skipped without descending into that
            // object.
            if (!PortalProtocol.validLiveCode(code) || !codes.add(code)) return;
            String name = clean(object.optString("name", object.optString("alias")), 120);
            // Name-less channels are numbered from the collected count, e.g. "Canal 4" when three
            // are already collected.
            if (name.isEmpty()) name = "Canal " + (result.size() + 1);
            String poster = object.optString("posterUrl");
            JSONArray posters = object.optJSONArray("posterList");
            // Falls back to the fileUrl of the first posterList entry.
            if (poster.isEmpty() && posters != null && posters.optJSONObject(0) != null)
                poster = posters.optJSONObject(0).optString("fileUrl");
            String logo = "";
            try {
                // An image URL rejected by UrlPolicy leaves the channel with no logo instead of
                // failing the page.
                logo = poster.isEmpty() ? "" : UrlPolicy.providerImage(poster);
            } catch (IllegalArgumentException ignored) {
            }
            // The number defaults to the collected count plus one and is clamped to 0..99999.
            result.add(new Channel(code, category, name, logo,
                    Math.min(99999, Math.max(0, object.optInt("channelNumber", result.size() + 1))),
                    object.optBoolean("restricted") || "1".equals(object.optString("restricted"))));
            return;
        }
        // Objects without a channelCode are only containers: their object and array children are
        // searched in PortalProtocol.keys order.
        for (String key : PortalProtocol.keys(object)) {
            Object child = object.opt(key);
            if (child instanceof JSONObject || child instanceof JSONArray)
                collect(child, category, result, codes, depth + 1);
        }
    }

    static String clean(String value, int limit) {
        // Line breaks and tabs become spaces, then the text is trimmed and cut to limit
        // characters.
        String clean = PortalCatalog.description(value).replaceAll("[\\r\\n\\t]", " ").trim();
        return clean.length() > limit ? clean.substring(0, limit) : clean;
    }
}
