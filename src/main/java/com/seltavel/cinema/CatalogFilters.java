/*
 * Text normalization and filter and sort rules for a catalogue list, driven by an Options record
 * whose three fields each take a value from 0 to 2.
 */
package com.seltavel.cinema;

import java.text.Normalizer;
import java.util.Locale;

public final class CatalogFilters {
    private CatalogFilters() { }

    /**
     * Trims and lowercases with Locale.ROOT, and returns pure-ASCII text directly. Any other text
     * is NFD-decomposed and its combining marks dropped, so "Ñandú" becomes "nandu".
     */
    public static String normalize(String value) {
        String folded = value.trim().toLowerCase(Locale.ROOT);
        boolean ascii = true;
        for (int index = 0; index < folded.length(); index++)
            if (folded.charAt(index) > 127) ascii = false;
        if (ascii) return folded;

        String decomposed = Normalizer.normalize(
                folded,
                Normalizer.Form.NFD
        );
        StringBuilder plain = new StringBuilder(decomposed.length());
        decomposed.codePoints().forEach(codePoint -> {
            int type = Character.getType(codePoint);
            if (type != Character.NON_SPACING_MARK
                    && type != Character.ENCLOSING_MARK
                    && type != Character.COMBINING_SPACING_MARK)
                plain.appendCodePoint(codePoint);
        });
        return plain.toString();
    }

    public static boolean accepts(
            boolean series,
            long added,
            int episodes,
            Options filter
    ) {
        // Type 1 hides series and type 2 hides movies. Status 1 needs a nonzero added value and a
        // non-negative episode count, and status 2 keeps only an added value of 0.
        if (filter.type() == 1 && series
                || filter.type() == 2 && !series)
            return false;
        if (filter.status() == 1
                && (added == 0 || episodes < 0))
            return false;
        return filter.status() != 2 || added == 0;
    }

    public static int compare(
            String firstTitle,
            long firstAdded,
            String secondTitle,
            long secondAdded,
            int order
    ) {
        // Order 2 puts newer entries first: added values 5 versus 9 give a positive result, so the
        // second entry sorts first, and ties fall through to the title comparison.
        if (order == 2) {
            int date = Long.compare(secondAdded, firstAdded);
            if (date != 0) return date;
        }
        // Order 0 reports every pair as equal, so a stable sort keeps the existing order.
        // Otherwise titles are compared after normalization, which ignores case and accents.
        return order == 0
                ? 0
                : normalize(firstTitle).compareTo(
                normalize(secondTitle)
                );
    }

    public record Options(int type, int status, int order) {
        /**
         * Rejects any field outside 0 to 2.
         */
        public Options {
            if (type < 0 || type > 2
                    || status < 0 || status > 2
                    || order < 0 || order > 2) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Counts the fields set away from their default 0; for example, (1, 0, 2) gives 2.
         */
        public int activeCount() {
            return (type == 0 ? 0 : 1)
                    + (status == 0 ? 0 : 1)
                    + (order == 0 ? 0 : 1);
        }
    }
}
