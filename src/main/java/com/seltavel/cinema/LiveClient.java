/*
 * Process-wide cache in front of PortalClient for live TV. Categories are kept for ten minutes and
 * channel pages for two minutes in an eight-entry least-recently-used map. The guide's latest
 * channel list is kept as the lineup. categories and channels may block on the portal, while the
 * peek methods and lineup only return what is already held.
 */
package com.seltavel.cinema;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

final class LiveClient {
    /**
     * Created on first use under the lock in get and kept for the life of the process.
     */
    private static LiveClient instance;

    private final Context context;
    /**
     * Replaced as a whole, never edited in place, so readers on other threads see either the old
     * or the new list.
     */
    private volatile List<LiveCatalog.Category> categories = Collections.emptyList();
    private volatile List<LiveCatalog.Channel> lineup = Collections.emptyList();
    /**
     * The third constructor argument enables access order, so iteration starts at the least
     * recently used page.
     */
    private final LinkedHashMap<String, SavedPage> pages = new LinkedHashMap<>(16, .75f, true);
    /**
     * Time of the last successful category fetch, in milliseconds.
     */
    private long categoryTime;

    /** A fetched channel page together with the time it was fetched. */
    private record SavedPage(LiveCatalog.Page page, long time) {}

    private LiveClient(Context context) { this.context = context; }

    static synchronized LiveClient get(Context caller) {
        // Holds the application context, so no activity is retained.
        if (instance == null) instance = new LiveClient(caller.getApplicationContext());
        return instance;
    }

    /** Cached categories without forcing a portal request. */
    List<LiveCatalog.Category> peekCategories() { return categories; }

    /** Channel list last shown in the guide. */
    List<LiveCatalog.Channel> lineup() { return lineup; }

    void lineup(List<LiveCatalog.Channel> channels) {
        // Stores an unmodifiable copy, so later changes to the guide's list do not affect it.
        lineup = List.copyOf(channels);
    }

    List<LiveCatalog.Category> categories(boolean refresh) throws Exception {
        // A cached non-empty list younger than 600 000 ms (ten minutes) is returned unless refresh
        // is set.
        if (!refresh && !categories.isEmpty()
                && System.currentTimeMillis() - categoryTime < 600_000) return categories;
        List<LiveCatalog.Category> result = PortalClient.get(context).liveCategories();
        // An empty answer is an error, so the cache keeps its previous list and callers never
        // receive an empty one.
        if (result.isEmpty()) throw new IOException(
                "La fuente no devolvió categorías de TV en vivo.");
        categories = result;
        categoryTime = System.currentTimeMillis();
        return result;
    }

    /** Includes the normalized search term: the same category/page can return a
     * different channel list after a new query. */
    private static String pageKey(long category, int page, String query) {
        // Category 12, page 2 and a query give "12/2/" followed by the normalized query.
        return category + "/" + page + "/" + CatalogFilters.normalize(query);
    }

    /** Returns a cached page without issuing any portal request. */
    LiveCatalog.Page peekPage(long category, int page, String query) {
        synchronized (pages) {
            SavedPage saved = pages.get(pageKey(category, page, query));
            return saved == null ? null : saved.page();
        }
    }

    LiveCatalog.Page channels(long category, int page, String query, boolean refresh)
            throws Exception {
        String key = pageKey(category, page, query);
        synchronized (pages) {
            SavedPage saved = pages.get(key);
            // A cached page younger than 120 000 ms (two minutes) is reused unless refresh is set.
            if (!refresh && saved != null && System.currentTimeMillis() - saved.time() < 120_000)
                return saved.page();
        }
        // The lock is not held during the portal request, so lookups on other threads are not
        // blocked by it.
        LiveCatalog.Page result = PortalClient.get(context).liveChannels(category, page, query);
        synchronized (pages) {
            // Storing the page marks it most recent; the least recently used entries are then
            // dropped until at most 8 remain.
            pages.put(key, new SavedPage(result, System.currentTimeMillis()));
            while (pages.size() > 8) pages.remove(pages.keySet().iterator().next());
        }
        return result;
    }

    /**
     * Restricted channels fail before any portal call; a negative category is sent as 0.
     */
    PortalLiveStream stream(LiveCatalog.Channel channel) throws Exception {
        if (channel.restricted()) throw new IOException(
                "La fuente marca este canal como restringido.");
        return PortalClient.get(context).resolveLive(channel.code(),
                Math.max(0, channel.category()));
    }
}
