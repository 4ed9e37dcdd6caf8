/*
 * Pure playback-progress rules over an immutable State. capture clamps a position and decides
 * whether it counts as finished. resume picks where to restart, and recommend picks which episode
 * of an ordered list to offer next.
 */
package com.seltavel.cinema;

import java.util.List;
import java.util.Map;

public final class ProgressLogic {
    private ProgressLogic() {
    }

    public static State capture(long position, long duration, long now, boolean completed) {
        position = Math.max(0L, position);
        duration = Math.max(0L, duration);
        // Within the last 5% (at most one minute) counts as finished.
        boolean finished = completed
                || (duration > 0 && position >= duration - Math.min(60_000L, duration / 20L));
        return new State(position, duration, now, finished);
    }

    public static long resume(State state) {
        if (state == null || state.finished()) return 0L;
        // With an unknown duration playback resumes at the raw position; otherwise at least one
        // second before the end, e.g. 99,800 of 100,000 resumes at 99,000.
        return state.durationMs() == 0L
                ? state.positionMs()
                : Math.min(state.positionMs(), Math.max(0L, state.durationMs() - 1_000L));
    }

    /**
     * Returns the most recently updated episode's index, or the next one if that episode is
     * finished. Ties go to the later index because of >=. With no states the result is 0 (-1 for
     * an empty list), and a finished last episode gives -1.
     */
    public static int recommend(List<String> orderedEpisodeIds, Map<String, State> states) {
        int latest = -1;
        long newest = Long.MIN_VALUE;
        for (int i = 0; i < orderedEpisodeIds.size(); i++) {
            State state = states.get(orderedEpisodeIds.get(i));
            if (state != null && state.updatedAt() >= newest) {
                latest = i;
                newest = state.updatedAt();
            }
        }
        if (latest < 0) return orderedEpisodeIds.isEmpty() ? -1 : 0;
        return states.get(orderedEpisodeIds.get(latest)).finished()
                ? (latest + 1 < orderedEpisodeIds.size() ? latest + 1 : -1)
                : latest;
    }

    public record State(long positionMs, long durationMs, long updatedAt, boolean finished) {
        /**
         * Negative values become zero, and the position is capped to a known duration, so every
         * State stays within these bounds.
         */
        public State {
            positionMs = Math.max(0L, positionMs);
            durationMs = Math.max(0L, durationMs);
            if (durationMs > 0) positionMs = Math.min(positionMs, durationMs);
        }
    }
}
