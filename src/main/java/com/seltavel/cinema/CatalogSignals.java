/*
 * Turns catalog JSON into per-entry signals: shelf and update dates, first-seen time, episode
 * counts and a credits text. provider builds a shelf-shaped object from a source asset, merge
 * folds a stored shelf into a fresh entry through combine, and info reads the result into an
 * immutable Info. Every date passes through dateKey, which parses a strict "uuuu-MM-dd HH:mm:ss"
 * string as UTC epoch milliseconds and memoizes the result. A date that does not parse becomes ""
 * or 0, so later code treats 0 as absent.
 */
package com.seltavel.cinema;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Date, credit and episode-count signals kept for catalog entries. */
final class CatalogSignals {
    /**
     * Immutable value read from one entry; equality and hashing cover all eight fields, and EMPTY
     * holds blank strings, zeros and false.
     */
    static final class Info {
        static final Info EMPTY = new Info("", "", 0, 0, 0, false, "", 0);
        private final String added, updated, credits;
        private final long firstSeen, episodeChange, rank;
        private final int episodes;
        private final boolean stale;
        Info(String added, String updated, long firstSeen, int episodes, long episodeChange, boolean stale,
             String credits, long rank) {
            this.added = added; this.updated = updated; this.firstSeen = firstSeen; this.episodes = episodes;
            this.episodeChange = episodeChange; this.stale = stale; this.credits = credits; this.rank = rank;
        }
        public String added() { return added; }
        public String credits() { return credits; }
        public long episodeChange() { return episodeChange; }
        public int episodes() { return episodes; }
        @Override public final boolean equals(Object other) { return sameFields(other); }
        public long firstSeen() { return firstSeen; }
        @Override public final int hashCode() {
            return RecordHashes.hash(stale, episodes, firstSeen, episodeChange, rank, added, updated, credits);
        }
        public long rank() { return rank; }
        public boolean stale() { return stale; }
        @Override public final String toString() {
            return RecordText.of(fieldValues(), Info.class,
                "added;updated;firstSeen;episodes;episodeChange;stale;credits;rank");
        }
        public String updated() { return updated; }

        private boolean sameFields(Object other) {
            if (!(other instanceof Info value)) return false;
            return stale == value.stale && episodes == value.episodes && firstSeen == value.firstSeen
                && episodeChange == value.episodeChange && rank == value.rank && Objects.equals(added, value.added)
                && Objects.equals(updated, value.updated) && Objects.equals(credits, value.credits);
        }

        private Object[] fieldValues() {
            return new Object[] {added, updated, firstSeen, episodes, episodeChange, stale, credits, rank};
        }
    }
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);
    private static final Map<String, Long> DATES = new ConcurrentHashMap<>();
    /**
     * Returns 0 for null, any length other than 19, or text the strict formatter rejects, such as
     * month 13. Failed parses are cached as 0 too, and once the cache holds more than 4096 entries
     * it is emptied before the next insert, which bounds its size.
     */
    static long dateKey(String date) {
        if (date == null || date.length() != 19) return 0;
        Long cached = DATES.get(date); if (cached != null) return cached;
        long value;
        try { value = LocalDateTime.parse(date, DATE).toEpochSecond(ZoneOffset.UTC) * 1000L; }
        catch (Exception ignored) { value = 0; }
        if (DATES.size() > 4096) DATES.clear(); DATES.put(date, value); return value;
    }
    private static String date(String value) { return dateKey(value) > 0 ? value : ""; }

    /**
     * rank uses the shelf time when it parses and otherwise falls back to firstSeenAt; negative
     * counts and times are clamped to 0, and credits are cut to 8192 characters.
     */
    static Info info(JSONObject item) {
        String raw = item.optString("shelvedAt");
        long rank = dateKey(raw); String added = rank > 0 ? raw : "";
        String updated = date(item.optString("contentUpdatedAt"));
        long first = Math.max(0L, item.optLong("firstSeenAt"));
        String credits = item.optString("credits");
        if (credits.length() > 8192) credits = credits.substring(0, 8192);
        return new Info(added, updated, first, Math.max(0, item.optInt("availableEpisodes")),
            Math.max(0L, item.optLong("episodesChangedAt")), item.optBoolean("episodesStale"), credits, rank > 0 ? rank : first);
    }

    /**
     * Each non-blank field becomes one "Label: value" line joined by newlines, and the output uses
     * the same keys that info and combine read.
     */
    static JSONObject provider(JSONObject asset) throws Exception {
        StringBuilder credits = new StringBuilder();
        add(credits, "Géneros", asset.optString("tags"));
        add(credits, "Duración", asset.optString("duration"));
        add(credits, "Dirección", asset.optString("director"));
        add(credits, "Reparto", asset.optString("actorDisplay"));
        // Only scores above 0 and up to 10 are listed.
        if (asset.optDouble("score", 0) > 0 && asset.optDouble("score", 0) <= 10)
            add(credits, "Puntuación de la fuente", String.valueOf(asset.optDouble("score")));
        return new JSONObject()
            .put("shelvedAt", date(asset.optString("shelveTime")))
            .put("contentUpdatedAt", date(asset.optString("updateTime")))
            .put("availableEpisodes", Math.max(0, asset.optInt("updateCount")))
            .put("credits", credits.toString());
    }
    /**
     * Skips null, blank and the literal text "null", and truncates a value to 1800 characters.
     */
    private static void add(StringBuilder into, String label, String value) {
        if (value == null || value.isBlank() || "null".equals(value)) return;
        if (into.length() > 0) into.append('\n');
        into.append(label).append(": ").append(value.length() > 1800 ? value.substring(0, 1800) : value);
    }
    /**
     * The day drops any leading zero and the month field selects an abbreviation, so month "07"
     * gives "jul"; null, short text or a month outside 1–12 yields "Reciente".
     */
    static String shortDate(String date) {
        try { return Integer.parseInt(date.substring(8, 10)) + " " + new String[]{"ene","feb","mar","abr","may","jun","jul","ago","sep","oct","nov","dic"}[Integer.parseInt(date.substring(5,7)) - 1]; }
        catch (Exception ignored) { return "Reciente"; }
    }

    /**
     * Updates target in place: a date is replaced only when other's parses later, times and counts
     * keep the maximum, the stale flag is ORed, and credits are copied only when target has none.
     * Per-source counts {a:3} with incoming {a:5,b:2} become {a:5,b:2}.
     */
    static void combine(JSONObject target, JSONObject other) throws Exception {
        if (other == null) return;
        for (String key: new String[] {"shelvedAt", "contentUpdatedAt"})
            if (dateKey(other.optString(key)) > dateKey(target.optString(key)))
                target.put(key, other.optString(key));
        for (String key: new String[] {"firstSeenAt", "episodesChangedAt"})
            target.put(key, Math.max(target.optLong(key), other.optLong(key)));
        target.put("episodesStale", target.optBoolean("episodesStale") || other.optBoolean("episodesStale"));
        // Per-source episode counts keep the larger value from either side.
        JSONObject combined = target.optJSONObject("sourceEpisodeCounts");
        if (combined == null) combined = new JSONObject();
        JSONObject incoming = other.optJSONObject("sourceEpisodeCounts");
        if (incoming != null)
            for (String source: PortalProtocol.keys(incoming))
                combined.put(source, Math.max(combined.optInt(source), incoming.optInt(source)));
        target.put("sourceEpisodeCounts", combined);
        target.put("availableEpisodes", Math.max(target.optInt("availableEpisodes"), other.optInt("availableEpisodes")));
        if (target.optString("credits").isEmpty()) target.put("credits", other.optString("credits"));
    }

    /**
     * playable is the entry's own count; history is a deep copy of the shelf's per-source counts,
     * so changes to it never reach the shelf object.
     */
    static void merge(JSONObject entry, JSONObject shelf, String id, boolean shelfOk, long now)
            throws Exception {
        // Episode growth stays flagged stale until a detail fetch has completed.
        boolean fullGeneration = entry.optLong("detailUpdated") > 0;
        int playable = entry.optInt("availableEpisodes");
        JSONObject history = shelf == null ? new JSONObject() : shelf.optJSONObject("sourceEpisodeCounts");
        history = history == null ? new JSONObject() : new JSONObject(history.toString());
        // With no count for id, older shelf records are read by counting vod episode URLs per
        // series parameter: two links ending in "?series=x" give x:2. These only fill sources
        // history lacks.
        if (shelf != null && !history.has(id)) {
            JSONArray old = shelf.optJSONArray("episodes"); JSONObject legacy = new JSONObject();
            if (old != null) for (int i = 0; i < old.length(); i++) {
                String url = old.getJSONObject(i).optString("url"); int at = url.indexOf("?series=");
                if (url.startsWith("cinema-portal://vod/") && at >= 0) {
                    String source = url.substring(at + 8); legacy.put(source, legacy.optInt(source) + 1);
                }
            }
            for (String source: PortalProtocol.keys(legacy)) if (!history.has(source)) history.put(source, legacy.getInt(source));
        }
        // Growth needs a known earlier count: 10 recorded and 12 playable gives true; no record or
        // 0 playable gives false.
        boolean grew = playable > 0 && history.optInt(id) > 0 && playable > history.optInt(id);
        JSONObject current = entry.optJSONObject("sourceEpisodeCounts");
        if (current != null) for (String source: PortalProtocol.keys(current)) history.put(source, current.optInt(source));
        if (playable > 0) history.put(id, playable);
        // combine runs before these puts so the copied history and playable replace the maxima it
        // wrote.
        combine(entry, shelf); entry.put("sourceEpisodeCounts", history);
        if (playable > 0) entry.put("availableEpisodes", playable);
        // firstSeenAt is set to now only when no shelf record exists and shelfOk is true.
        if (shelf == null && shelfOk) entry.put("firstSeenAt", now);
        if (grew) entry.put("episodesChangedAt", now);
        // A positive detailUpdated clears the flag; otherwise growth now, or a flag from either
        // side, keeps it set.
        entry.put("episodesStale", !fullGeneration && (grew || entry.optBoolean("episodesStale")));
    }
}
