/*
 * Derives hashed storage keys that keep progress data apart for each signed-in user profile. scope
 * validates a user id and profile id and turns them into a "cloud/<hash>/" prefix, or returns an
 * empty scope when either id is missing. progress, title and storageEpisode hash ids under a
 * scope, and belongs tests whether a key falls under one. Episode hashes are memoized in a shared
 * concurrent map.
 */
package com.seltavel.cinema;

import java.util.concurrent.ConcurrentHashMap;

final class ProfileKeys {
    /**
     * Keyed by the portal flag plus the raw id. The whole map is cleared once it passes 8,192
     * entries.
     */
    private static final ConcurrentHashMap<String, String> episodeHashes =
            new ConcurrentHashMap<>();

    private ProfileKeys() {
    }

    static String scope(String uid, String profileId) {
        // Missing ids give the empty scope, while malformed ids throw. The uid length prefix keeps
        // different splits distinct: "ab"+"c" hashes "2:abc" but "a"+"bc" hashes "1:abc".
        if (uid == null || profileId == null || uid.isEmpty() || profileId.isEmpty()) {
            return "";
        }
        if (!uid.matches("[A-Za-z0-9:_-]{1,128}")
                || !profileId.matches("[A-Za-z0-9_-]{1,40}")) {
            throw new IllegalArgumentException("Perfil no válido.");
        }
        return "cloud/" + Catalog.hash(uid.length() + ":" + uid + profileId) + "/";
    }

    static String progress(String scope, String episodeId) {
        return Catalog.hash(scope + "/" + episodeId);
    }

    static String title(String scope, String titleId) {
        return Catalog.hash(scope + "/" + titleId);
    }

    static String cloudNamespace(String uid) {
        return Catalog.hash("cinema-cloud-portal/v1/" + uid);
    }

    static String storageEpisode(String episodeId, boolean portal, String scope) {
        // With an empty scope the raw id is returned without validation or caching.
        if (scope.isEmpty()) return episodeId;
        String cacheKey = (portal ? "p:" : "c:") + episodeId;
        String cached = episodeHashes.get(cacheKey);
        if (cached != null) return cached;
        String canonical = episodeId;
        if (portal) {
            // Portal ids are "<length>:<prefix><nativeId>"; only the native id is kept.
            int separator = episodeId.indexOf(':');
            try {
                int length = Integer.parseInt(episodeId.substring(0, separator));
                int start = separator + 1 + length;
                if (length < 1 || start >= episodeId.length()) {
                    throw new IllegalArgumentException();
                }
                String nativeId = episodeId.substring(start);
                if (!nativeId.matches("[A-Za-z0-9_-]{1,160}")) {
                    throw new IllegalArgumentException();
                }
                canonical = "portal/" + nativeId;
            } catch (Exception e) {
                throw new IllegalArgumentException("Episodio no válido.");
            }
        }
        String result = Catalog.hash(canonical);
        if (episodeHashes.size() > 8_192) episodeHashes.clear();
        episodeHashes.put(cacheKey, result);
        return result;
    }

    static boolean belongs(String key, String scope) {
        // The empty scope owns only keys outside "cloud/", so local keys and profile keys never
        // match each other's scope.
        return scope.isEmpty() ? !key.startsWith("cloud/") : key.startsWith(scope);
    }
}
