/*
 * Serializes a Catalog to a compact binary form and reads it back, rejecting data whose header or
 * fingerprint does not match. encode and decode must handle fields in exactly the same order, and
 * each title record is followed by its signal fields. Missing signals are written as EMPTY and
 * dropped again on decode. Strings are length-prefixed UTF-8, and counts are bounded by the same
 * title and episode limits that Catalog.parse enforces.
 */
package com.seltavel.cinema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

final class CatalogCache {
    /**
     * decode rejects any buffer that does not start with this value.
     */
    private static final int MAGIC = 0x43494E36;

    private CatalogCache() { }

    /**
     * The fingerprint is stored right after the header, and decode succeeds only when it is given
     * an equal string.
     */
    static byte[] encode(Catalog catalog, String fingerprint) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream writer = new DataOutputStream(bytes)) {
            writer.writeInt(MAGIC);
            string(writer, fingerprint);
            string(writer, catalog.namespace);
            writer.writeInt(catalog.titles.size());
            for (Catalog.Title title : catalog.titles) {
                string(writer, title.id());
                string(writer, title.title());
                string(writer, title.description());
                string(writer, title.poster());
                string(writer, title.backdrop());
                writer.writeBoolean(title.series());
                writer.writeBoolean(title.portal());
                writer.writeInt(title.episodes().size());
                for (Catalog.Episode episode : title.episodes()) {
                    string(writer, episode.id());
                    string(writer, episode.title());
                    writer.writeInt(episode.season());
                    writer.writeInt(episode.number());
                    string(writer, episode.url());
                }
                // Titles without signals still write every field, so each title record has the
                // same shape and decode can read it without a presence flag.
                CatalogSignals.Info info = catalog.signals.getOrDefault(
                    title.id(),
                    CatalogSignals.Info.EMPTY
                );
                string(writer, info.added());
                string(writer, info.updated());
                writer.writeLong(info.firstSeen());
                writer.writeInt(info.episodes());
                writer.writeLong(info.episodeChange());
                writer.writeBoolean(info.stale());
                string(writer, info.credits());
                writer.writeLong(info.rank());
            }
            writer.flush();
            return bytes.toByteArray();
        }
    }

    /**
     * Throws IOException on a wrong header or fingerprint, an out-of-range count, truncated data,
     * or leftover bytes, so the caller can treat any of these as a cache miss.
     */
    static Catalog decode(byte[] binary, String fingerprint) throws IOException {
        try (DataInputStream reader = new DataInputStream(new ByteArrayInputStream(binary))) {
            if (reader.readInt() != MAGIC || !fingerprint.equals(string(reader))) {
                throw new IOException("Stale catalogue cache");
            }
            String namespace = string(reader);
            // Same 3000-title cap as Catalog.parse.
            int count = count(reader, 3_000);
            ArrayList<Catalog.Title> titles = new ArrayList<>(count);
            HashMap<String, CatalogSignals.Info> signals = new HashMap<>();
            for (int index = 0; index < count; index++) {
                String id = string(reader);
                String title = string(reader);
                String description = string(reader);
                String poster = string(reader);
                String backdrop = string(reader);
                boolean series = reader.readBoolean();
                boolean portal = reader.readBoolean();
                int episodes = count(reader, 2_000);
                ArrayList<Catalog.Episode> rows = new ArrayList<>(episodes);
                for (int item = 0; item < episodes; item++) {
                    // Java evaluates arguments left to right, so this reads id, title, season,
                    // number and url in the order encode wrote them.
                    rows.add(new Catalog.Episode(
                        string(reader),
                        string(reader),
                        reader.readInt(),
                        reader.readInt(),
                        string(reader)
                    ));
                }
                titles.add(new Catalog.Title(
                    id,
                    title,
                    description,
                    poster,
                    series,
                    Collections.unmodifiableList(rows),
                    portal,
                    backdrop
                ));
                // Argument order must mirror the write order in encode: added, updated, firstSeen,
                // episodes, episodeChange, stale, credits, rank.
                CatalogSignals.Info info = new CatalogSignals.Info(
                    string(reader),
                    string(reader),
                    reader.readLong(),
                    reader.readInt(),
                    reader.readLong(),
                    reader.readBoolean(),
                    string(reader),
                    reader.readLong()
                );
                // Dropping EMPTY info keeps the map as sparse as the one parse builds.
                if (!info.equals(CatalogSignals.Info.EMPTY)) signals.put(id, info);
            }
            // On a ByteArrayInputStream, available() reports the bytes still unread, so leftover
            // data means the layout did not match.
            if (reader.available() != 0) throw new IOException("Invalid catalogue cache");
            return Catalog.restored(namespace, titles, signals);
        }
    }

    /**
     * Rejects negative or oversized counts before any list or array is sized from them.
     */
    private static int count(DataInputStream reader, int maximum) throws IOException {
        int value = reader.readInt();
        if (value < 0 || value > maximum) throw new IOException("Invalid cache size");
        return value;
    }

    private static void string(DataOutputStream writer, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writer.writeInt(bytes.length);
        writer.write(bytes);
    }

    private static String string(DataInputStream reader) throws IOException {
        // Caps a string at 4,194,304 bytes and also refuses any length beyond the remaining
        // buffer, so a corrupt prefix cannot force a large allocation.
        int length = count(reader, 4_194_304);
        if (length > reader.available()) throw new IOException("Incomplete catalogue cache");
        byte[] bytes = new byte[length];
        reader.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
