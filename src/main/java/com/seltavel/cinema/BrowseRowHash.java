package com.seltavel.cinema;

import java.util.Objects;

/** Record-style hash over a browse row's three components. */
public final class BrowseRowHash {
    /**
     * Equals (h(first) * 31 + h(second)) * 31 + h(third), with null hashing to 0. Overflow wraps,
     * and argument order matters.
     */
    public static int hash(Object first, Object second, Object third) {
        return (Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31
                + Objects.hashCode(third);
    }

    private BrowseRowHash() {}
}
