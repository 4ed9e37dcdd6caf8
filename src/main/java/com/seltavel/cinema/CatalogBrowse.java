/*
 * Helpers for browsing a remote category listing: they map genres to display tags, find a
 * category's parent id in its "columnList", and decide from a page response whether another page
 * of PAGE_SIZE assets exists.
 */
package com.seltavel.cinema;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogBrowse {
    static final int PAGE_SIZE = 40;

    private CatalogBrowse() { }

    /**
     * Null and UNCLASSIFIED give an empty tag; the listed genres get fixed tag strings, and all
     * others fall back to genre.label.
     */
    static String tag(CatalogGenres.Genre genre) {
        if (genre == null || genre == CatalogGenres.Genre.UNCLASSIFIED) return "";
        return switch (genre) {
            case ROMANCE -> "Romántico";
            case NATIONAL -> "Nativo";
            case SHORT -> "Short";
            case REALITY -> "Reality-TV";
            case GAME_SHOW -> "Game Shows";
            case FAMILY -> "Familia";
            case ADVENTURE -> "Aventuras";
            case FANTASY -> "Fantastico";
            case HORROR -> "Horror";
            case WAR -> "Guerra";
            case SPORT -> "Deporte";
            case WESTERN -> "Occidental";
            default -> genre.label;
        };
    }

    /**
     * Returns the parentId of the first column whose id equals requested and whose parentId is
     * positive. It throws the same error when columnList is missing or when no column matches.
     */
    static long root(JSONObject category, long requested) {
        JSONArray columns = category.optJSONArray("columnList");
        if (columns == null) {
            throw new IllegalArgumentException(
                "No se pudo consultar la categoría completa."
            );
        }
        for (int index = 0; index < columns.length(); index++) {
            JSONObject column = columns.optJSONObject(index);
            if (column != null
                    && column.optLong("id", -1) == requested
                    && column.optLong("parentId", 0) > 0) {
                return column.optLong("parentId");
            }
        }
        throw new IllegalArgumentException("No se pudo consultar la categoría completa.");
    }

    static boolean more(JSONObject response, int currentPage) {
        long total = response.optLong("totalSize", -1);
        // With a total, the check compares the items covered so far: currentPage 2 covers 80, so a
        // totalSize of 85 means more and a totalSize of 80 does not.
        if (total >= 0) return (long) currentPage * PAGE_SIZE < total;

        // Without totalSize, a full page is taken as a sign that more may follow, and a short or
        // missing assetList ends paging.
        JSONArray items = response.optJSONArray("assetList");
        return items != null && items.length() >= PAGE_SIZE;
    }
}
