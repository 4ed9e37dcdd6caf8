/*
 * Maps the genre tags written in a title's credits onto a fixed set of genres. A static table,
 * filled once when the class loads, keys every genre except UNCLASSIFIED by its normalized label
 * and by its normalized CatalogBrowse.tag name. fromCredits looks each tag up in that table, and
 * available merges the per-title results into one list for filters.
 */
package com.seltavel.cinema;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Genres read from the "Géneros: …" credits line that CatalogSignals.provider writes. */
final class CatalogGenres {
    /**
     * Only the static block writes to it, so after class loading it is only read.
     */
    private static final Map<String, Genre> NAMES = new HashMap<>();

    private CatalogGenres() { }

    enum Genre {
        DRAMA("Drama"), ACTION("Acción"), COMEDY("Comedia"), ROMANCE("Romance"),
        NATIONAL("Cine nacional"), SHORT("Cortometrajes"), REALITY("Reality"),
        GAME_SHOW("Concursos"), FAMILY("Familiar"), ADVENTURE("Aventura"), FANTASY("Fantasía"),
        HORROR("Terror"), WAR("Bélica"), SPORT("Deportes"), WESTERN("Western"),
        UNCLASSIFIED("Sin clasificar");

        final String label;

        Genre(String label) { this.label = label; }

        /** Stable across releases and labels, e.g. GAME_SHOW gives "game_show". */
        String key() { return name().toLowerCase(Locale.ROOT); }
    }

    static {
        for (Genre genre : Genre.values()) {
            // UNCLASSIFIED stays out of the table, so a tag reading "Sin clasificar" matches
            // nothing; it comes only from the fallback in fromCredits.
            if (genre == Genre.UNCLASSIFIED) continue;
            NAMES.put(CatalogFilters.normalize(genre.label), genre);
            // Both spellings lead to the same genre; if they normalize alike, the second put
            // stores the same value again.
            NAMES.put(CatalogFilters.normalize(CatalogBrowse.tag(genre)), genre);
        }
    }

    /**
     * Each tag on the "Géneros: " line matches a genre by its label or by its CatalogBrowse.tag
     * name, both normalized. No known genre gives UNCLASSIFIED alone.
     */
    static List<Genre> fromCredits(String credits) {
        // The EnumSet drops repeats and keeps enum order, e.g. "Terror, Drama, Terror" gives
        // [DRAMA, HORROR].
        Set<Genre> found = EnumSet.noneOf(Genre.class);
        for (String line : credits.split("\n")) {
            if (!line.startsWith("Géneros: ")) continue;
            // Any of , / | ; separates tags, so "Drama/Acción" gives two tags; only lines that
            // begin with exactly "Géneros: " are read.
            for (String tag : line.substring("Géneros: ".length()).split("[,/|;]")) {
                String name = CatalogFilters.normalize(tag);
                // Doubled separators such as ",," give empty tags, which are skipped.
                if (name.isEmpty()) continue;
                Genre genre = NAMES.get(name);
                if (genre != null) found.add(genre);
            }
        }
        if (found.isEmpty()) found.add(Genre.UNCLASSIFIED);
        return List.copyOf(found);
    }

    /** The genres present in any of the lists, in the enum's order; the caller may add to it. */
    static List<Genre> available(List<List<Genre>> lists) {
        Set<Genre> present = EnumSet.noneOf(Genre.class);
        for (List<Genre> genres : lists) present.addAll(genres);
        // A fresh ArrayList, so the caller may change it; no lists gives an empty list.
        return new ArrayList<>(present);
    }
}
