/*
 * Pulls extra details out of a title's own description text.
 */
package com.seltavel.cinema;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extra facts found in a title's own data. */
final class CatalogMetadata {
    private static final Pattern TRAILER = Pattern.compile(
            "https://(?:www\\.|m\\.)?(?:youtube\\.com/watch\\?v=|youtu\\.be/)[A-Za-z0-9_-]{6,20}");

    private CatalogMetadata() { }

    /** The first https YouTube link in the description, or "" when there is none. */
    static String trailer(Catalog.Title title) {
        Matcher link = TRAILER.matcher(title.description());
        return link.find() ? link.group() : "";
    }
}
