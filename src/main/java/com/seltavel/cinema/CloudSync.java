/*
 * Keeps watch progress, library titles and a watchlist for the signed-in profile in step with a
 * cloud service. Local changes are written to a journal preferences file under keys prefixed by
 * the profile scope, then uploaded on a single upload thread: watchlist entries one at a time,
 * then progress in batches. Remote state comes from a snapshot followed by a server-sent event
 * stream on a second single thread, which runs while at least one client has entered and is
 * stopped by bumping a shared generation counter. Every merge keeps the entry with the newer
 * "updated" stamp, and listeners are run on the main thread after changes.
 */
package com.seltavel.cinema;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSync {
    private static CloudSync instance;

    record ImportTitle(String namespace, Catalog.Title title) {
    }

    /**
     * Lazily builds the single shared instance from the application context, which outlives any
     * one screen that calls this.
     */
    static synchronized CloudSync get(Context context) {
        if (instance == null) instance = new CloudSync(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final CloudAccount account;
    private final SharedPreferences journal;
    private final SharedPreferences library, watchlist, cursors;
    /**
     * Explicit flush() calls and the periodic tick run one after another on this thread; the event
     * loop has its own thread because it blocks on a long-lived read.
     */
    private final ScheduledExecutorService upload = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean foreground;
    /**
     * Each restart or return to background increments this; a running event loop compares it with
     * the value it captured and stops when they differ.
     */
    private volatile int generation;
    /**
     * Number of enter() calls not yet balanced by leave(); read and written only under this
     * object's lock.
     */
    private int clients;
    private long lastStamp;
    /**
     * Kept so disconnect() on another thread can close the socket and unblock the event loop's
     * pending read.
     */
    private volatile HttpURLConnection stream;

    private CloudSync(Context app) {
        context = app;
        account = CloudAccount.get(app);
        journal = app.getSharedPreferences("cloud-pending", Context.MODE_PRIVATE);
        library = app.getSharedPreferences("cloud-library", Context.MODE_PRIVATE);
        watchlist = app.getSharedPreferences("cloud-watchlist", Context.MODE_PRIVATE);
        cursors = app.getSharedPreferences("cloud-cursors", Context.MODE_PRIVATE);
        // Uploads every 15 seconds, first after 15 seconds, but only while some client is in the
        // foreground.
        upload.scheduleWithFixedDelay(() -> {
            if (foreground) flushSafe();
        }, 15, 15, TimeUnit.SECONDS);
    }

    /**
     * Returns a strictly increasing stamp: with lastStamp 1000, an account time of 1000 gives 1001
     * and 5000 gives 5000. Because mergeProgress raises lastStamp to remote stamps, a local stamp
     * always beats any stamp already seen.
     */
    synchronized long time() {
        lastStamp = Math.max(account.time(), lastStamp + 1);
        return lastStamp;
    }

    void listen(Runnable r) {
        listeners.add(r);
    }

    void unlisten(Runnable r) {
        listeners.remove(r);
    }

    /**
     * Listeners run on the main thread; the copy-on-write list lets a listener unlisten itself
     * while the loop is iterating.
     */
    private void changed() {
        ui.post(() -> {
            for (Runnable r : listeners) r.run();
        });
    }

    /**
     * Only the first client moves the sync to the foreground and starts the stream; later calls
     * just count.
     */
    synchronized void enter() {
        clients++;
        if (!foreground) {
            foreground = true;
            restart();
        }
    }

    /**
     * The count is clamped at zero so an extra leave() cannot make it negative, and pending
     * changes are pushed at once.
     */
    synchronized void leave() {
        clients = Math.max(0, clients - 1);
        flush();
        // The 5 second delay lets a quick leave followed by enter keep the stream open: enter()
        // sees foreground still true and only counts, so the delayed task finds clients above zero
        // and does nothing.
        ui.postDelayed(() -> {
            synchronized (this) {
                if (clients == 0) {
                    foreground = false;
                    // Makes the running event loop exit at its next generation check.
                    generation++;
                    disconnect();
                }
            }
        }, 5000);
    }

    /**
     * Bumps the generation and closes the old stream before starting a new loop, so at most the
     * newest loop keeps reading; scope and profile are captured now so the loop stops if the
     * account switches.
     */
    synchronized void restart() {
        generation++;
        disconnect();
        if (foreground && !account.scope().isEmpty()) {
            int g = generation;
            String scope = account.scope();
            String pid = account.profileId();
            events.execute(() -> runEvents(g, scope, pid));
        }
        flush();
        changed();
    }

    /**
     * Copies the field first because the event thread may clear it at the same moment.
     */
    private void disconnect() {
        HttpURLConnection c = stream;
        if (c != null) c.disconnect();
        stream = null;
    }

    void flush() {
        upload.execute(this::flushSafe);
    }

    /**
     * Runs the upload on the calling thread and blocks until its network calls end.
     */
    void flushNow() {
        flushSafe();
    }

    /**
     * Copies guest progress records, stored as JSON strings under "namespace/episode", into the
     * current profile by merging each locally and journaling it for upload. Throws when no profile
     * is chosen; a malformed record throws and stops the import. The returned count includes
     * records whose journaling failed, since enqueue only shows a toast.
     */
    int importGuest(List<ImportTitle> targets) throws Exception {
        String scope = account.scope();
        if (scope.isEmpty()) throw new Exception();
        int imported = 0;
        Map<String, ?> records = context
                .getSharedPreferences("watch-progress", Context.MODE_PRIVATE).getAll();
        for (ImportTitle target : targets) {
            for (String episode : target.title.episodeIds()) {
                Object raw = records.get(target.namespace + "/" + episode);
                if (!(raw instanceof String)) continue;
                JSONObject value = new JSONObject((String) raw);
                ProgressLogic.State local = new ProgressLogic.State(
                        value.getLong("position"), value.getLong("duration"),
                        value.getLong("updated"), value.getBoolean("finished"));
                // Skip records stamped too far in the future.
                if (local.updatedAt() > account.time() + 60_000) continue;
                // Converts the local names into the namespace and episode key used for this scope.
                String ns = account.namespace(target.namespace, target.title.portal(), scope);
                String key = ProfileKeys.storageEpisode(episode, target.title.portal(), scope);
                WatchStore.mergeRemote(context, scope, ns, key, local);
                enqueue(scope, ns, key, target.title, episode, local);
                imported++;
            }
        }
        flushNow();
        changed();
        return imported;
    }

    /**
     * Journals one progress update; updates for a profile that is no longer current are dropped.
     * There is one journal entry per scope, namespace and episode, so repeated calls overwrite it
     * unless the stored one is strictly newer. Any failure shows a toast while the local progress
     * stays saved.
     */
    synchronized void enqueue(String scope, String namespace, String episode,
                              Catalog.Title title, String localEpisode, ProgressLogic.State state) {
        if (scope.isEmpty() || !scope.equals(account.scope())) return;
        try {
            JSONObject update = new JSONObject()
                    .put("namespace", namespace)
                    .put("episode", episode)
                    .put("titleId", CloudTitleCodec.identity(title))
                    .put("position", state.positionMs())
                    .put("duration", state.durationMs())
                    .put("updated", state.updatedAt())
                    .put("finished", state.finished());
            // Portal titles also carry a library body for the episode's position, so other devices
            // can rebuild the title; an episode not in the list sends none.
            if (title.portal()) {
                int index = title.episodeIds().indexOf(localEpisode);
                if (index >= 0) {
                    update.put("library", CloudTitleCodec.encode(namespace, title, index));
                }
            }
            String key = scope + namespace + "/" + episode;
            String prior = journal.getString(key, null);
            // A newer pending update for the same episode wins.
            if (prior != null && new JSONObject(prior).optLong("updated") > state.updatedAt()) return;
            // commit() is synchronous and reports failure, which is turned into the toast below.
            if (!journal.edit().putString(key, update.toString()).commit()) {
                throw new Exception();
            }
        } catch (Exception e) {
            ui.post(() -> Toast.makeText(context,
                    "El avance está guardado en este TV. No se pudo preparar la sincronización.",
                    Toast.LENGTH_LONG).show());
        }
    }

    /**
     * First uploads pending watchlist entries one by one and merges the server's returned item,
     * then uploads progress. A failure other than the handled rejections ends the whole pass
     * through the outer catch, leaving entries in the journal for the next flush.
     */
    private void flushSafe() {
        String scope = account.scope();
        String profile = account.profileId();
        if (scope.isEmpty()) return;
        try {
            for (Map.Entry<String, ?> entry : journal.getAll().entrySet()) {
                if (!entry.getKey().startsWith(scope + "list/") || !(entry.getValue() instanceof String))
                    continue;
                // Stops the pass if the profile changed while earlier requests were in flight.
                if (!scope.equals(account.scope())) return;
                String raw = (String) entry.getValue();
                try {
                    JSONObject response = account.call("POST",
                            "/v1/profiles/" + profile + "/watchlist", new JSONObject(raw));
                    mergeWatchlist(scope, response.getJSONObject("item"));
                } catch (CloudAccount.Failure e) {
                    // Statuses 400, 409 and 413 mean the server will not take this entry, so it is
                    // marked removed locally and dropped instead of being retried forever.
                    if (e.status != 400 && e.status != 409 && e.status != 413) throw e;
                    // The rejected entry keeps its own stamp, and on equal stamps a removal
                    // replaces the stored entry, so the local item disappears.
                    JSONObject rejected = new JSONObject(raw).put("removed", true).put("body", "");
                    mergeWatchlist(scope, rejected);
                    ui.post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show());
                }
                synchronized (this) {
                    // Removes the entry only if saveToList did not rewrite it during the request;
                    // a newer value stays queued.
                    if (raw.equals(journal.getString(entry.getKey(), null))) {
                        journal.edit().remove(entry.getKey()).commit();
                    }
                }
                changed();
            }
            // At most 20 batches of 25 entries, 500 in all, go up per pass; anything left waits
            // for the next flush.
            for (int batchNumber = 0; batchNumber < 20; batchNumber++) {
                JSONArray updates = new JSONArray();
                List<String> keys = new ArrayList<>();
                List<String> raws = new ArrayList<>();
                synchronized (this) {
                    for (Map.Entry<String, ?> entry : journal.getAll().entrySet()) {
                        // Progress keys start with the scope; the watchlist keys handled above are
                        // excluded.
                        if (!entry.getKey().startsWith(scope) || entry.getKey().startsWith(scope + "list/")
                                || !(entry.getValue() instanceof String)) continue;
                        keys.add(entry.getKey());
                        raws.add((String) entry.getValue());
                        updates.put(new JSONObject((String) entry.getValue()));
                        if (keys.size() == 25) break;
                    }
                }
                if (keys.isEmpty() || !scope.equals(account.scope())) break;
                // The response is merged so server-side values that won are applied locally.
                JSONObject response = account.call("POST", "/v1/profiles/" + profile + "/progress",
                        new JSONObject().put("updates", updates));
                merge(scope, response);
                synchronized (this) {
                    SharedPreferences.Editor editor = journal.edit();
                    for (int i = 0; i < keys.size(); i++) {
                        // Only drop entries that were not rewritten while uploading.
                        if (raws.get(i).equals(journal.getString(keys.get(i), null))) {
                            editor.remove(keys.get(i));
                        }
                    }
                    editor.commit();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Merges a full snapshot and stores its sequence number as the event cursor, so the stream
     * resumes after it; if the merge throws, the cursor is left unchanged.
     */
    void prepare(String profile, String scope) throws Exception {
        JSONObject snapshot = account.call("GET", "/v1/profiles/" + profile + "/snapshot", null);
        merge(scope, snapshot);
        cursors.edit().putLong(scope, snapshot.getLong("seq")).commit();
    }

    /**
     * Fetches and merges the stored history of one title for the current profile; does nothing
     * without a profile.
     */
    void history(Catalog.Title title, String localNamespace) throws Exception {
        String scope = account.scope();
        if (scope.isEmpty()) return;
        String namespace = account.namespace(localNamespace, title.portal(), scope);
        String identity = CloudTitleCodec.identity(title);
        JSONObject response = account.call("GET",
                "/v1/profiles/" + account.profileId() + "/history?namespace=" + namespace
                        + "&titleId=" + identity, null);
        merge(scope, response);
    }

    /**
     * Any of the three arrays may be absent; one malformed item throws and skips the items after
     * it, and listeners are notified once at the end.
     */
    private void merge(String scope, JSONObject data) throws Exception {
        JSONArray progress = data.optJSONArray("progress");
        if (progress != null) {
            for (int i = 0; i < progress.length(); i++) {
                mergeProgress(scope, progress.getJSONObject(i));
            }
        }
        JSONArray titles = data.optJSONArray("library");
        if (titles != null) {
            for (int i = 0; i < titles.length(); i++) {
                mergeLibrary(scope, titles.getJSONObject(i));
            }
        }
        JSONArray savedTitles = data.optJSONArray("watchlist");
        if (savedTitles != null) {
            for (int i = 0; i < savedTitles.length(); i++) {
                mergeWatchlist(scope, savedTitles.getJSONObject(i));
            }
        }
        changed();
    }

    /**
     * Raising lastStamp first keeps later local stamps above this remote one; WatchStore decides
     * whether the value replaces local progress.
     */
    private void mergeProgress(String scope, JSONObject value) throws Exception {
        long candidateStamp = value.getLong("updated");
        synchronized (this) {
            lastStamp = Math.max(lastStamp, candidateStamp);
        }
        WatchStore.mergeRemote(context, scope, value.getString("namespace"), value.getString("episode"),
                new ProgressLogic.State(value.getLong("position"), value.getLong("duration"),
                        candidateStamp, value.getBoolean("finished")));
    }

    /**
     * Keys entries by scope, namespace and identity decoded from the body; an equal or newer stamp
     * replaces the stored value, written asynchronously with apply().
     */
    private synchronized void mergeLibrary(String scope, JSONObject value) throws Exception {
        CloudTitleCodec.Definition definition = CloudTitleCodec.decode(value.getString("body"));
        String key = scope + definition.namespace() + "/" + definition.identity();
        String prior = library.getString(key, null);
        if (prior == null || new JSONObject(prior).optLong("updated") <= value.getLong("updated")) {
            library.edit().putString(key, value.toString()).apply();
        }
    }

    /**
     * Decodes every stored library title of the current profile, skipping entries that fail to
     * parse.
     */
    List<CloudTitleCodec.Definition> titles() {
        String scope = account.scope();
        List<CloudTitleCodec.Definition> output = new ArrayList<>();
        if (scope.isEmpty()) return output;
        for (Map.Entry<String, ?> entry : library.getAll().entrySet()) {
            if (!entry.getKey().startsWith(scope) || !(entry.getValue() instanceof String)) continue;
            try {
                output.add(CloudTitleCodec.decode(new JSONObject((String) entry.getValue()).getString("body")));
            } catch (Exception ignored) {
            }
        }
        return output;
    }

    /**
     * Applies the change locally before journaling it, so the list updates at once; removals carry
     * no body. Throws with a user-facing message when no profile is chosen, the title is not a
     * portal title, or the journal write fails.
     */
    synchronized void saveToList(String bridgeNamespace, Catalog.Title title, boolean removed)
            throws Exception {
        String scope = account.scope();
        if (scope.isEmpty()) throw new Exception("Elige un perfil para guardar tu lista.");
        if (!title.portal()) {
            throw new Exception("Este título debe estar disponible en tu biblioteca conectada.");
        }
        String namespace = account.namespace(bridgeNamespace, true, scope);
        String identity = CloudTitleCodec.identity(title);
        JSONObject update = new JSONObject()
                .put("namespace", namespace)
                .put("titleId", identity)
                .put("updated", time())
                .put("removed", removed);
        if (!removed) update.put("body", CloudTitleCodec.encode(namespace, title, 0));
        mergeWatchlist(scope, update);
        String key = scope + "list/" + namespace + "/" + identity;
        if (!journal.edit().putString(key, update.toString()).commit()) {
            throw new Exception("No se pudo guardar la lista en este TV.");
        }
        changed();
        flush();
    }

    /**
     * True only when an entry exists and is not marked removed; unreadable entries count as not
     * listed.
     */
    synchronized boolean listed(String bridgeNamespace, Catalog.Title title) {
        String scope = account.scope();
        if (scope.isEmpty()) return false;
        String namespace = account.namespace(bridgeNamespace, title.portal(), scope);
        String value = watchlist.getString(scope + namespace + "/"
                + CloudTitleCodec.identity(title), null);
        if (value == null) return false;
        try {
            return !new JSONObject(value).getBoolean("removed");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rejects entries whose namespace is not 64 lowercase hex characters or whose title id is not
     * series- or movie- followed by 64 hex characters. A non-removed entry must also decode, so a
     * broken body is never stored.
     */
    private synchronized void mergeWatchlist(String scope, JSONObject value) throws Exception {
        String namespace = value.getString("namespace");
        String identity = value.getString("titleId");
        if (!namespace.matches("[a-f0-9]{64}")
                || !identity.matches("(series|movie)-[a-f0-9]{64}")) {
            throw new Exception();
        }
        boolean removed = value.getBoolean("removed");
        if (!removed) CloudTitleCodec.decode(value.getString("body"));
        String key = scope + namespace + "/" + identity;
        String prior = watchlist.getString(key, null);
        if (prior != null) {
            JSONObject old = new JSONObject(prior);
            long oldTime = old.getLong("updated");
            long newTime = value.getLong("updated");
            // Older updates lose; on equal stamps a removal wins.
            if (oldTime > newTime || (oldTime == newTime && old.getBoolean("removed") && !removed)) {
                return;
            }
        }
        watchlist.edit().putString(key, value.toString()).commit();
    }

    /**
     * Decodes the bodies of all non-removed watchlist entries of the current profile, skipping
     * unreadable ones.
     */
    List<CloudTitleCodec.Definition> listTitles() {
        String scope = account.scope();
        List<CloudTitleCodec.Definition> output = new ArrayList<>();
        if (scope.isEmpty()) return output;
        for (Map.Entry<String, ?> entry : watchlist.getAll().entrySet()) {
            if (!entry.getKey().startsWith(scope) || !(entry.getValue() instanceof String)) continue;
            try {
                JSONObject value = new JSONObject((String) entry.getValue());
                if (!value.getBoolean("removed")) {
                    output.add(CloudTitleCodec.decode(value.getString("body")));
                }
            } catch (Exception ignored) {
            }
        }
        return output;
    }

    /**
     * Each pass takes a fresh snapshot, then streams events from the saved cursor. After a failure
     * or a closed stream it waits 1, 2, 4, 8, 16 and then 30 seconds; the wait drops back to 1
     * after any dispatched event.
     */
    private void runEvents(int g, String scope, String profile) {
        int delay = 1;
        while (foreground && g == generation && scope.equals(account.scope())) {
            try {
                prepare(profile, scope);
                if (g != generation) return;
                long cursor = cursors.getLong(scope, 0);
                HttpURLConnection connection = account.events(profile, cursor);
                stream = connection;
                try {
                    String type = "";
                    String data = "";
                    long eventCursor = cursor;
                    // Server-sent events: fields accumulate until a blank line dispatches the event.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        // Checking the generation per line stops processing as soon as a restart
                        // happens, even while data keeps arriving.
                        while ((line = reader.readLine()) != null && g == generation) {
                            // A line over 100000 characters drops the connection and goes to the
                            // retry wait.
                            if (line.length() > 100_000) throw new Exception();
                            // Fields must have a space after the colon; a later data line replaces
                            // an earlier one rather than adding to it.
                            if (line.startsWith("id: ")) {
                                eventCursor = Long.parseLong(line.substring(4));
                            } else if (line.startsWith("event: ")) {
                                type = line.substring(7);
                            } else if (line.startsWith("data: ")) {
                                data = line.substring(6);
                            } else if (line.isEmpty() && !data.isEmpty()) {
                                JSONObject value = new JSONObject(data);
                                if (type.equals("progress")) mergeProgress(scope, value);
                                else if (type.equals("library")) mergeLibrary(scope, value);
                                else if (type.equals("watchlist")) mergeWatchlist(scope, value);
                                // The cursor is saved only after a successful merge, so an event
                                // whose merge throws is received again after reconnecting.
                                cursors.edit().putLong(scope, eventCursor).apply();
                                data = "";
                                delay = 1;
                                changed();
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                    // Clears the field only if no newer connection has been stored since.
                    if (stream == connection) stream = null;
                }
            } catch (Exception ignored) {
            }
            // A stale or backgrounded loop ends without waiting.
            if (g != generation || !foreground) return;
            try {
                Thread.sleep(delay * 1000L);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag before leaving the thread.
                Thread.currentThread().interrupt();
                return;
            }
            delay = Math.min(30, delay * 2);
        }
    }

    /**
     * Counts the current profile's pending progress and watchlist entries together.
     */
    synchronized int pending() {
        String scope = account.scope();
        return (int) journal.getAll().keySet().stream()
                .filter(key -> key.startsWith(scope)).count();
    }
}
