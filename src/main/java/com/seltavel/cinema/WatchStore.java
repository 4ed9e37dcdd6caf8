/*
 * Keeps per-episode watch progress in the "watch-progress" shared preferences as JSON with
 * position, duration, updated and finished fields, under keys shaped scope + namespace + "/" +
 * storage episode id. Instances read and write one title's episodes, and save queues each accepted
 * change to CloudSync. mergeRemote applies incoming states without queuing. Both writers rank
 * candidate against stored state through CloudMerge under one static lock, and Snapshot reads the
 * same keys for list screens.
 */
package com.seltavel.cinema;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class WatchStore {
    /**
     * Static, so writes from every instance and from mergeRemote are serialized and each
     * read-compare-write step runs without interleaving inside the process.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences prefs;
    private final Catalog.Title title;
    private final String scope;
    private final String namespace;
    private final String prefix;

    /**
     * scope and namespace come from the current CloudAccount, and prefix is built from both. The
     * application context is kept for the CloudSync call in save.
     */
    public WatchStore(Context context, String catalogNamespace, Catalog.Title title) {
        this.context = context.getApplicationContext();
        this.title = title;
        scope = CloudAccount.get(context).scope();
        namespace = CloudAccount.get(context).namespace(catalogNamespace, title.portal(), scope);
        prefs = context.getSharedPreferences("watch-progress", Context.MODE_PRIVATE);
        prefix = scope + namespace + "/";
    }

    /**
     * Missing keys and unreadable or incomplete JSON both give null, so callers see a corrupt
     * entry the same as no progress.
     */
    public ProgressLogic.State get(String episodeId) {
        try {
            String value = prefs.getString(prefix + ProfileKeys.storageEpisode(episodeId, title.portal(), scope), null);
            if (value == null) {
                return null;
            }
            JSONObject json = new JSONObject(value);
            return new ProgressLogic.State(
                    json.getLong("position"),
                    json.getLong("duration"),
                    json.getLong("updated"),
                    json.getBoolean("finished"));
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Ids without a stored state are left out of the map rather than mapped to null.
     */
    public Map<String, ProgressLogic.State> states(List<String> episodeIds) {
        Map<String, ProgressLogic.State> states = new HashMap<>();
        for (String id : episodeIds) {
            ProgressLogic.State state = get(id);
            if (state != null) {
                states.put(id, state);
            }
        }
        return states;
    }

    /**
     * Returns true both when the state is stored and when it is skipped as ranking below the
     * stored one; a skipped state is neither written nor queued.
     */
    public boolean save(String id, ProgressLogic.State state, boolean critical) {
        synchronized (LOCK) {
            try {
                JSONObject json = new JSONObject()
                        .put("position", state.positionMs())
                        .put("duration", state.durationMs())
                        .put("updated", state.updatedAt())
                        .put("finished", state.finished());
                ProgressLogic.State previous = get(id);
                if (CloudMerge.compare(state, previous) < 0) return true;
                String storageId = ProfileKeys.storageEpisode(id, title.portal(), scope);
                SharedPreferences.Editor edit = prefs.edit().putString(prefix + storageId, json.toString());
                // With critical the write is committed synchronously and its result decides
                // success; otherwise apply writes in the background and saved stays true. The
                // cloud queue is fed only after this point.
                boolean saved = !critical || edit.commit();
                if (!critical) edit.apply();
                if (!saved) return false;
                CloudSync.get(context).enqueue(scope, namespace, storageId, title, id, state);
                return true;
            } catch (Exception exception) {
                // Any JSON or storage exception reports false.
                return false;
            }
        }
    }

    /**
     * Rejects an empty scope, or a namespace or episode key that is not exactly 64 lowercase hex
     * characters. The key has the same shape instance writes use, so accepted states land where
     * get and Snapshot read them.
     */
    static void mergeRemote(Context context, String scope, String namespace, String episodeKey,
            ProgressLogic.State candidate) throws Exception {
        if (scope.isEmpty() || !namespace.matches("[0-9a-f]{64}") || !episodeKey.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException();
        }
        synchronized (LOCK) {
            SharedPreferences local = context.getSharedPreferences("watch-progress", Context.MODE_PRIVATE);
            String key = scope + namespace + "/" + episodeKey;
            String raw = local.getString(key, null);
            ProgressLogic.State current = null;
            if (raw != null) {
                JSONObject json = new JSONObject(raw);
                current = new ProgressLogic.State(json.getLong("position"), json.getLong("duration"),
                        json.getLong("updated"), json.getBoolean("finished"));
            }
            // Only a candidate that ranks strictly higher replaces the local state; a tie keeps
            // the local one. A stored value that fails to parse throws out of this method.
            if (CloudMerge.compare(candidate, current) > 0) {
                local.edit().putString(key, new JSONObject()
                        .put("position", candidate.positionMs()).put("duration", candidate.durationMs())
                        .put("updated", candidate.updatedAt()).put("finished", candidate.finished()).toString())
                        .commit();
            }
        }
    }

    /**
     * TitleDialog treats a negative result as nothing to resume.
     */
    public int recommend(Catalog.Title titleToRead) {
        List<String> ids = titleToRead.episodeIds();
        return ProgressLogic.recommend(ids, states(ids));
    }

    /**
     * Newest updatedAt across the title's episodes, or 0 when none has progress.
     */
    public long latest(Catalog.Title titleToRead) {
        long moment = 0;
        for (String id : titleToRead.episodeIds()) {
            ProgressLogic.State state = get(id);
            if (state != null) moment = Math.max(moment, state.updatedAt());
        }
        return moment;
    }

    /** Avances del perfil actual leídos una sola vez, con resúmenes por título en caché. */
    public static final class Snapshot {
        /**
         * Keyed by the stored key without its scope prefix, that is namespace + "/" + storage
         * episode id.
         */
        private final Map<String, ProgressLogic.State> values = new HashMap<>();
        /**
         * Titles are matched by identity, so an equal but distinct Title instance is computed
         * again. The inner map is keyed by namespace.
         */
        private final Map<Catalog.Title, Map<String, Summary>> summaries = new IdentityHashMap<>();
        private final CloudAccount account;
        private final String scope;
        /**
         * Without an account, summary uses catalogNamespace directly as the namespace.
         */
        Snapshot(String scope, Map<String, ProgressLogic.State> states) {
            this.scope = scope; account = null; values.putAll(states);
        }

        /**
         * Entries outside the current scope, non-string values and unreadable JSON are skipped
         * silently.
         */
        public Snapshot(Context context) {
            account = CloudAccount.get(context);
            scope = account.scope();
            SharedPreferences preferences = context.getSharedPreferences("watch-progress", Context.MODE_PRIVATE);
            preferences.getAll().forEach((key, value) -> {
                if (!ProfileKeys.belongs(key, scope) || !(value instanceof String)) return;
                try {
                    JSONObject json = new JSONObject((String) value);
                    values.put(key.substring(scope.length()), new ProgressLogic.State(json.getLong("position"),
                            json.getLong("duration"), json.getLong("updated"), json.getBoolean("finished")));
                } catch (Exception ignored) {}
            });
        }
        /**
         * After resolving the namespace, returns a cached Summary when one exists; otherwise it
         * gathers the stored state of each episode id, tracks the newest updatedAt and asks
         * ProgressLogic for a recommendation before caching the result.
         */
        public Summary summary(String catalogNamespace, Catalog.Title title) {
            if (account != null) catalogNamespace = account.namespace(catalogNamespace, title.portal(), scope);
            Map<String, Summary> namespaceSummaries = summaries.computeIfAbsent(title, ignored -> new HashMap<>());
            Summary cached = namespaceSummaries.get(catalogNamespace);
            if (cached != null) return cached;
            Map<String, ProgressLogic.State> current = new HashMap<>();
            long newest = 0; List<String> ids = title.episodeIds();
            for (String id : ids) {
                ProgressLogic.State state = values.get(catalogNamespace + "/"
                        + ProfileKeys.storageEpisode(id, title.portal(), scope));
                if (state == null) continue;
                current.put(id, state); newest = Math.max(newest, state.updatedAt());
            }
            Summary result = new Summary(newest, ProgressLogic.recommend(ids, current));
            namespaceSummaries.put(catalogNamespace, result); return result;
        }
        public ProgressLogic.State get(String catalogNamespace, Catalog.Title title, Catalog.Episode episode) {
            return values.get(account.namespace(catalogNamespace, title.portal(), scope) + "/"
                    + ProfileKeys.storageEpisode(title.episodeKey(episode), title.portal(), scope));
        }
    }

    /**
     * latest is 0 when no episode has progress; recommended is the value from
     * ProgressLogic.recommend.
     */
    public record Summary(long latest, int recommended) {}
}
