package com.seltavel.cinema;

/** Record-style hash over a row spec's components. */
public final class RowSpecHash {
    public static int hash(boolean partial, Object continuationUrl, Object title) {
        // Equals 31 * (31 * h(partial) + h(url)) + h(title). For example, partial true with both
        // others null gives 961 * 1231 = 1,182,991.
        return 31 * (31 * Boolean.hashCode(partial)
                + (continuationUrl == null ? 0 : continuationUrl.hashCode()))
                + (title == null ? 0 : title.hashCode());
    }

    private RowSpecHash() {}
}
