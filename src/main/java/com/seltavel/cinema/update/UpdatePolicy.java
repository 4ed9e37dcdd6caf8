/*
 * Checks update metadata and signer sets before an update is accepted. sameSigners compares two
 * groups of signer byte arrays without regard to order. The Release constructor rejects malformed
 * fields, resolves href against the fixed origin and stores the normalized absolute address.
 * archiveMatches then ties a downloaded archive's package, version and code back to that release.
 */
package com.seltavel.cinema.update;

import java.net.URI;
import java.security.MessageDigest;

public final class UpdatePolicy {
    public static final long MAX_BYTES = 100 * 1024 * 1024L;
    public static final String ORIGIN = "https://updates.example";

    private UpdatePolicy() {
    }

    /**
     * Each candidate entry can be matched only once through used, so duplicates must occur equally
     * often; e.g. installed {A,A} against candidate {A,B} fails on the second A. Null or empty
     * inputs and unequal lengths give false.
     */
    public static boolean sameSigners(byte[][] installed, byte[][] candidate) {
        if (installed == null || candidate == null || installed.length == 0
                || installed.length != candidate.length) return false;
        boolean[] used = new boolean[candidate.length];
        for (byte[] first : installed) {
            if (first == null || first.length == 0) return false;
            boolean matched = false;
            for (int i = 0; i < candidate.length; i++) {
                if (!used[i] && candidate[i] != null && MessageDigest.isEqual(first, candidate[i])) {
                    used[i] = true;
                    matched = true;
                    break;
                }
            }
            if (!matched) return false;
        }
        return true;
    }

    /**
     * Produces two lowercase digits per byte, so byte -1 becomes 255 and "ff", and 0x05 becomes
     * "05".
     */
    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) {
            int x = b & 0xff;
            if (x < 0x10) out.append('0');
            out.append(Integer.toHexString(x));
        }
        return out.toString();
    }

    public record Release(String kind, String version, long code, String href, long bytes, String sha256) {
        public Release {
            // Version needs three dot-separated groups of one to four digits. sha256 must be 64
            // lowercase hex characters, the same form hex produces.
            if ((!"tv".equals(kind) && !"android".equals(kind)) || version == null
                    || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}") || code < 1 || code > 2_100_000_000L
                    || bytes < 1 || bytes > MAX_BYTES || sha256 == null || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Información de actualización no válida.");
            }
            // For example, kind "tv" and version "1.2.3" require Example-Cinema-TV-1.2.3.apk.
            String expectedName = "Example-Cinema-" + (kind.equals("tv") ? "TV" : "Android") + "-" + version + ".apk";
            URI uri;
            try {
                if (href == null || href.length() > 300) throw new IllegalArgumentException();
                // A relative href resolves under the origin. URI.create and resolve throw on bad
                // syntax, which is reported with the same message as the other address checks.
                uri = URI.create(ORIGIN).resolve(href);
            } catch (Exception e) {
                throw new IllegalArgumentException("Dirección de actualización no válida.");
            }
            String expectedPath = "/downloads/" + expectedName;
            // The raw path must equal expectedPath exactly, so percent-encoded variants fail. An
            // absolute href naming another host fails the host test.
            if (!"https".equals(uri.getScheme()) || !"updates.example".equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !expectedPath.equals(uri.getRawPath())) {
                throw new IllegalArgumentException("Dirección de actualización no válida.");
            }
            // Reassigning the parameter in a compact constructor stores the normalized address in
            // the record.
            href = uri.toASCIIString();
        }

        public boolean newerThan(long installed) {
            return code > installed;
        }

        /**
         * archivePackage must be non-null or equals throws. The code must equal the release code
         * exactly and also exceed installed.
         */
        public boolean archiveMatches(String packageName, String archivePackage, String archiveVersion,
                                      long archiveCode, long installed) {
            return archivePackage.equals(packageName) && version.equals(archiveVersion)
                    && archiveCode == code && newerThan(installed);
        }
    }
}
