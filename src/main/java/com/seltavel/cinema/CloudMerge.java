/*
 * Picks the newer of two playback progress states, comparing update time, then finished, then
 * position, then duration.
 */
package com.seltavel.cinema;

/** Orders progress states by update time, then completion, position and duration. */
final class CloudMerge {
    private CloudMerge() {}

    /**
     * Positive means server wins; a null state loses to any non-null one, e.g. equal times with
     * only server finished give 1.
     */
    static int compare(ProgressLogic.State server, ProgressLogic.State local) {
        if (server == null) return local == null ? 0 : -1;
        if (local == null) return 1;

        int byTime = Long.compare(server.updatedAt(), local.updatedAt());
        if (byTime != 0) return byTime;
        int byFinish = Boolean.compare(server.finished(), local.finished());
        if (byFinish != 0) return byFinish;
        int byPosition = Long.compare(server.positionMs(), local.positionMs());
        return byPosition != 0 ? byPosition
            : Long.compare(server.durationMs(), local.durationMs());
    }

    /**
     * Ties return first.
     */
    static ProgressLogic.State latest(ProgressLogic.State first,
                                      ProgressLogic.State second) {
        return compare(first, second) >= 0 ? first : second;
    }
}
