/*
 * Validates URL strings and returns them in normalized form, otherwise throwing
 * IllegalArgumentException with a Spanish message. Every exception inside a check, including a
 * parse error or a null input, is swallowed and falls through to that throw. Media over plain HTTP
 * is limited to loopback and private IPv4 hosts through local.
 */
package com.seltavel.cinema;

import java.net.URI;

public final class UrlPolicy {
    private UrlPolicy() {
    }

    public static String portalReference(String reference) {
        try {
            URI uri = new URI(reference);
            if ("cinema-portal".equals(uri.getScheme()) && "vod".equals(uri.getHost())
                    && uri.getUserInfo() == null && uri.getFragment() == null
                    && uri.getPath() != null && uri.getPath().length() > 1) {
                return uri.toASCIIString();
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Referencia del episodio no válida.");
    }

    /**
     * Acceptance rests entirely on PortalProtocol.validMediaOrigin.
     */
    public static String providerImage(String reference) {
        try {
            URI uri = new URI(reference);
            if (PortalProtocol.validMediaOrigin(uri)) {
                return uri.toASCIIString();
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Imagen del proveedor no válida.");
    }

    /**
     * The input is trimmed first. content URIs with an authority pass only when allowLocalContent
     * is set and come back without re-encoding. Otherwise a host and no user info are required:
     * https is accepted for any host, http only for local hosts, with scheme case ignored.
     */
    public static String media(String url, boolean allowLocalContent) {
        try {
            URI uri = new URI(url.trim());
            if (allowLocalContent && "content".equals(uri.getScheme()) && uri.getAuthority() != null) {
                return uri.toString();
            }
            if (uri.getUserInfo() == null && uri.getHost() != null && !uri.getHost().trim().isEmpty()) {
                if ("https".equalsIgnoreCase(uri.getScheme())) return uri.toASCIIString();
                if ("http".equalsIgnoreCase(uri.getScheme()) && local(uri.getHost())) return uri.toASCIIString();
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Usa HTTPS o una dirección de tu red local.");
    }

    private static boolean local(String host) {
        if (host.equals("localhost") || host.equals("[::1]")) {
            return true;
        }
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        try {
            int[] value = new int[4];
            for (int index = 0; index < value.length; index++) {
                if (!parts[index].matches("[0-9]{1,3}")) return false;
                value[index] = Integer.parseInt(parts[index]);
                if (value[index] > 255) return false;
            }
            return value[0] == 10
                    || value[0] == 127
                    || (value[0] == 192 && value[1] == 168)
                    || (value[0] == 172 && value[1] >= 16 && value[1] <= 31);
        } catch (NumberFormatException exception) {
            return false;
        }
    }
}
