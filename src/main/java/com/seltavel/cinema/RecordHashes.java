/*
 * Combines Info's eight fields into one hash by multiplying by 31 between fields in a fixed order,
 * with null strings hashing to 0.
 */
package com.seltavel.cinema;

import java.util.Objects;

final class RecordHashes {
    static int hash(boolean stale, int episodes, long firstSeen, long episodeChange,
            long rank, Object added, Object updated, Object credits) {
        int h = Boolean.hashCode(stale);
        h = 31 * h + episodes; h = 31 * h + Long.hashCode(firstSeen);
        h = 31 * h + Long.hashCode(episodeChange); h = 31 * h + Long.hashCode(rank);
        h = 31 * h + Objects.hashCode(added); h = 31 * h + Objects.hashCode(updated);
        return 31 * h + Objects.hashCode(credits);
    }

    private RecordHashes() {}
}
