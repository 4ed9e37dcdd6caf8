/*
 * Rewrites the media sequence number of an HLS media playlist so it stays consistent across
 * reloads of the same URL. For each URL, a snapshot keeps the last accepted sequence, segment URIs
 * and output. When a reload shares segments with the snapshot, the sequence is recomputed from the
 * old positions. A reload that would move it backwards returns the previous output instead.
 * Unsupported or inconsistent playlists come back unchanged and their snapshot is dropped.
 */
package com.seltavel.cinema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Mantiene la secuencia de medios HLS sin retrocesos entre recargas del mismo manifiesto. */
final class HlsSequenceNormalizer {
  private static final Pattern SEQUENCE = Pattern.compile("(?m)^#EXT-X-MEDIA-SEQUENCE:([0-9]+)\\r?$");
  /**
   * Access order plus the size check evicts the least recently used URL once a fifth is stored.
   */
  private final Map<String, Snapshot> snapshots = new LinkedHashMap<>(8, .75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, Snapshot> eldest) { return size() > 4; }
  };

  synchronized String normalize(String url, String manifest) {
    // Playlists with keys, byte ranges, init maps or variant streams, or over 262,144 characters,
    // pass through untouched.
    if (manifest.length() > 262_144 || manifest.contains("#EXT-X-KEY:") ||
        manifest.contains("#EXT-X-BYTERANGE:") || manifest.contains("#EXT-X-MAP:") ||
        manifest.contains("#EXT-X-STREAM-INF:")) return forget(url, manifest);
    Matcher matcher = SEQUENCE.matcher(manifest);
    if (!matcher.find()) return forget(url, manifest);
    long declared;
    try { declared = Long.parseLong(matcher.group(1)); } catch (NumberFormatException error) { return forget(url, manifest); }

    List<String> segments = new ArrayList<>();
    boolean pendingSegment = false;
    // A segment is the first non-empty, non-tag line after an #EXTINF tag.
    for (String raw : manifest.split("\\n")) {
      String line = raw.trim();
      if (line.startsWith("#EXTINF:")) pendingSegment = true;
      else if (pendingSegment && !line.isEmpty() && !line.startsWith("#")) { segments.add(line); pendingSegment = false; }
    }
    // Duplicate URIs would make the positions used below ambiguous.
    if (segments.isEmpty() || segments.size() > 512 || new java.util.HashSet<>(segments).size() != segments.size())
      return forget(url, manifest);

    Snapshot previous = snapshots.get(url);
    long corrected = declared;
    if (previous != null) {
      Map<String, Integer> oldPositions = new HashMap<>();
      for (int index = 0; index < previous.segments.size(); index++) oldPositions.put(previous.segments.get(index), index);
      Long calculated = null;
      for (int index = 0; index < segments.size(); index++) {
        Integer oldIndex = oldPositions.get(segments.get(index));
        if (oldIndex == null) continue;
        try {
          // With previous sequence 100 and segment "b" at old index 2, now at index 0, the
          // candidate is 100 + 2 - 0 = 102; every shared segment must give the same value.
          long candidate = Math.subtractExact(Math.addExact(previous.sequence, oldIndex.longValue()), index);
          if (candidate < 0 || calculated != null && calculated != candidate) return forget(url, manifest);
          calculated = candidate;
        } catch (ArithmeticException ignored) { return forget(url, manifest); }
      }
      // Sin segmentos en común se conserva la secuencia declarada.
      if (calculated != null) {
        // Un manifiesto más antiguo no hace retroceder la secuencia: se devuelve el último aceptado.
        if (calculated < previous.sequence) return previous.manifest;
        corrected = calculated;
      }
    }

    // Only the digits are replaced, and the rest of the text is kept as received.
    String output = manifest.substring(0, matcher.start(1)) + corrected + manifest.substring(matcher.end(1));
    snapshots.put(url, new Snapshot(corrected, List.copyOf(segments), output));
    return output;
  }

  private String forget(String url, String manifest) {
    snapshots.remove(url);
    return manifest;
  }

  private record Snapshot(long sequence, List<String> segments, String manifest) {}
}
