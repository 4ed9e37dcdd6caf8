package com.seltavel.cinema;

/** Record-style hash over an entry's components. */
public final class EntryHash {
    public static int hash(
            boolean movie,
            Object title,
            Object poster,
            Object link,
            Object duration,
            Object rating,
            Object date
    ) {
        // Seeds with 1231 or 1237 from the boolean. Each later component is folded in as 31 *
        // result + its hash, with null as 0, so the order of components changes the result.
        int result = Boolean.hashCode(movie);
        result = 31 * result + (title == null ? 0 : title.hashCode());
        result = 31 * result + (poster == null ? 0 : poster.hashCode());
        result = 31 * result + (link == null ? 0 : link.hashCode());
        result = 31 * result + (duration == null ? 0 : duration.hashCode());
        result = 31 * result + (rating == null ? 0 : rating.hashCode());
        result = 31 * result + (date == null ? 0 : date.hashCode());
        return result;
    }

    private EntryHash() {
    }
}
