/*
 * Remembers the last committed progress for an episode so that changed can skip redundant saves.
 */
package com.seltavel.cinema;

final class PlaybackCheckpoint {
    private String episode;
    private ProgressLogic.State saved;
    private boolean idle;

    /**
     * Always true for a first save or a different episode; otherwise position, duration or
     * finished must differ, and once idle only a change in finished counts.
     */
    boolean changed(String url, ProgressLogic.State candidate) {
        return (saved == null || !url.equals(episode) || !idle || saved.finished() != candidate.finished())
                && (saved == null || !url.equals(episode) || saved.positionMs() != candidate.positionMs()
                || saved.durationMs() != candidate.durationMs() || saved.finished() != candidate.finished());
    }

    void committed(String url, ProgressLogic.State state, boolean stillLoaded) {
        episode = url;
        saved = state;
        idle = !stillLoaded;
    }

    void resumed() { idle = false; }
    void userSeek() { saved = null; idle = false; }
}
