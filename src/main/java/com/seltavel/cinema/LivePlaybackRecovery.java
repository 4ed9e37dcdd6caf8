package com.seltavel.cinema;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Decides how live playback recovers from a player error. */
final class LivePlaybackRecovery {
    enum Action {
        STOP,
        SEEK_TO_LIVE,
        RECONNECT
    }

    /**
     * After two attempts this always returns STOP. Otherwise the cause chain is walked and the
     * first recognized cause decides. An HTTP status outside the list returns STOP even if a
     * network error lies deeper in the chain.
     */
    static Action forError(PlaybackException error, int attemptedRecoveries) {
        if (attemptedRecoveries >= 2) {
            return Action.STOP;
        }
        // Falling behind the live window is handled by seeking to the live edge. No new connection
        // is opened.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            return Action.SEEK_TO_LIVE;
        }
        Throwable cause = error.getCause();
        while (cause != null) {
            if (cause instanceof HlsPlaylistTracker.PlaylistResetException
                    || cause instanceof HlsPlaylistTracker.PlaylistStuckException) {
                return Action.RECONNECT;
            }
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                switch (status) {
                    case 401:
                    case 403:
                    case 404:
                    case 408:
                    case 409:
                    case 410:
                    case 500:
                    case 502:
                    case 503:
                    case 504:
                        return Action.RECONNECT;
                    default:
                        return Action.STOP;
                }
            }
            if (cause instanceof SocketException
                    || cause instanceof SocketTimeoutException
                    || cause instanceof UnknownHostException
                    || cause instanceof EOFException) {
                return Action.RECONNECT;
            }
            cause = cause.getCause();
        }
        return Action.STOP;
    }

    private LivePlaybackRecovery() {}
}
