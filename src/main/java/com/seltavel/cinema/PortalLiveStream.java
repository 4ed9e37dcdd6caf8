/*
 * Holds what a player needs to request one live channel: its URL, fixed headers and allowed
 * origins. Each URI, the first and every redirect target, goes through resource; permits decides
 * whether headers may be attached, and headers(now) stamps them with the time. Origins are
 * compared as a lowercase scheme and host plus an explicit or default port.
 */
package com.seltavel.cinema;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** One authorized live channel: where it plays from and what each request to it carries. */
final class PortalLiveStream {
    final String url;
    private final Map<String, String> headers;
    private final Set<String> origins;

    /** origins: the portal's media origins ("scheme://host:port") the stream may move to. */
    PortalLiveStream(String url, Map<String, String> headers, Set<String> origins) {
        this.url = url;
        // Both are immutable copies; Map.copyOf and Set.copyOf throw on null keys or values.
        this.headers = Map.copyOf(headers);
        this.origins = Set.copyOf(origins);
    }

    /** The URI to connect to, on the first hop and after each redirect; other origins are refused. */
    URI resource(URI uri) throws IOException {
        // A URI must pass the media-origin rule and also appear in the authorized set.
        if (!PortalProtocol.validMediaOrigin(uri) || !origins.contains(origin(uri))) {
            throw new IOException("El canal intentó usar un origen no autorizado.");
        }
        return uri;
    }

    /** The stream's headers go only to the origin that authorized it. */
    boolean permits(URI uri) {
        // Only the play URL's own origin gets the headers, not the other allowed origins.
        return origin(uri).equals(origin(URI.create(url)));
    }

    /** The authorization headers, stamped with the request time in seconds. */
    Map<String, String> headers(long now) {
        Map<String, String> result = new HashMap<>(headers);
        // Milliseconds become whole seconds, e.g. now 12_345 gives "12".
        result.put("X-Portal-Time", Long.toString(now / 1000));
        return result;
    }

    static String origin(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        int port = uri.getPort() >= 0 ? uri.getPort() : "https".equals(scheme) ? 443 : 80;
        return scheme + "://" + (uri.getHost() == null ? "" : uri.getHost().toLowerCase(java.util.Locale.ROOT)) + ":" + port;
    }
}
