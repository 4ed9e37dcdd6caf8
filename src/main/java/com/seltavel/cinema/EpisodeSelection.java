package com.seltavel.cinema;

import java.util.ArrayList;
import java.util.List;

/** Deriva selectores de temporada y nombres visuales sin modificar el orden del catálogo. */
final class EpisodeSelection {
    private EpisodeSelection() { }

    /** Devuelve los índices originales del catálogo correspondientes a una temporada. */
    static List<Integer> indices(List<Catalog.Episode> episodes, int season) {
        // Returns positions in the original list, so callers index it without re-sorting. The
        // result is empty when no episode has that season.
        var result = new ArrayList<Integer>();
        for (int i = 0; i < episodes.size(); i++)
            if (episodes.get(i).season() == season) result.add(i);
        return result;
    }

    /** Quita el sufijo de temporada del título de una serie. */
    static String name(Catalog.Title item) {
        // "Serie Temporada 2", "Serie season 3" and "Serie T4" all become "Serie",
        // case-insensitively.
        return item.series() ? item.title().replaceFirst("(?i)\\s+(?:(?:temporada|season)\\s*|T)\\d+\\s*$", "") : item.title();
    }

    /** Evita mostrar cabeceras genéricas del portal como nombre de episodio. */
    static String label(Catalog.Episode episode, Catalog.Title parent) {
        String raw = episode.title().trim(), normalized = CatalogFilters.normalize(raw), label = "Episodio " + episode.number();
        // Falls back to "Episodio N" for empty or all-digit titles and ones mentioning temporada.
        // The same goes for titles repeating the series name, codes like T1-03, and bare "Episodio
        // 5".
        if (raw.isEmpty() || raw.matches("\\d+") || normalized.contains("temporada") ||
            normalized.startsWith(CatalogFilters.normalize(name(parent))) || raw.matches("(?i).*\\bT\\d+[- :]\\d+.*") ||
            raw.matches("(?i)^(episode|episodio|capítulo)\\s*\\d+$")) return label;
        if (raw.length() > 120) raw = raw.substring(0, 120) + "…";
        return label + " · " + raw;
    }

    static String time(long milliseconds) {
        // 400 ms shows "1 s". Minutes are truncated, so 119999 ms shows "1 min".
        return milliseconds < 60_000 ? Math.max(1, milliseconds / 1000) + " s" : milliseconds / 60_000 + " min";
    }
}
