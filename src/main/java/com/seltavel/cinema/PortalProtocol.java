/*
 * Static helpers and small types that the portal code shares: copying JSON keys, checks on channel
 * codes and media origins, the Failure exception that carries the portal's error code, and the
 * Resolved pair of URL and headers.
 */
package com.seltavel.cinema;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Shapes and rules of the portal's API that the client and the catalogue helpers share. */
final class PortalProtocol {
    private PortalProtocol() { }

    /** A copy of the object's keys, so the caller may change the object while iterating. */
    static Iterable<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>(json.length());
        for (Iterator<String> names = json.keys(); names.hasNext(); ) keys.add(names.next());
        return keys;
    }

    /** Channel codes go into URLs and requests as they are, so only a plain token passes. */
    static boolean validLiveCode(String code) {
        // The whole code must be 1–64 letters, digits, "_", "." or "-"; null fails, and "ch 1"
        // fails on its space.
        return code != null && code.matches("[A-Za-z0-9_.-]{1,64}");
    }

    /** Media and images come over https, or over http from a local address (UrlPolicy.media). */
    static boolean validMediaOrigin(URI uri) {
        try {
            // Only IllegalArgumentException counts as a rejection; any other exception reaches the
            // caller.
            UrlPolicy.media(uri.toString(), false);
            return true;
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    /** An error the portal answered with: its code, and a message for the user. */
    static final class Failure extends IOException {
        /**
         * The portal's code as received; PortalClient.call compares it with SESSION_EXPIRED.
         */
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }

        /** The portal's own code with a Spanish message for the screen. */
        static Failure of(String code) {
            // Unlisted codes, e.g. "HTTP_502", get the generic message with the code appended.
            String message = switch (code) {
                case "SESSION_EXPIRED", "UNAUTHORIZED" -> "La sesión con la fuente venció. Vuelve a intentarlo.";
                case "LOGIN_FAILED" -> "La fuente rechazó el acceso de este TV.";
                case "NOT_FOUND" -> "La fuente ya no ofrece este título.";
                case "RESTRICTED" -> "La fuente marca este contenido como restringido.";
                case "RATE_LIMITED" -> "La fuente está ocupada. Inténtalo de nuevo en un momento.";
                default -> "La fuente no respondió como se esperaba (" + code + ").";
            };
            return new Failure(code, message);
        }
    }

    /** An authorized media address and the headers that go with it. */
    static final class Resolved {
        final String url;
        final Map<String, String> headers;

        Resolved(String url, Map<String, String> headers) {
            this.url = url;
            // A read-only view of the given map, not a copy.
            this.headers = Collections.unmodifiableMap(headers);
        }
    }
}
