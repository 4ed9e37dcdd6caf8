/*
 * Plays one catalog title in a full-screen Media3 player and keeps its watch progress. For a
 * series with auto-next on, the playlist holds every episode; otherwise it holds only the chosen
 * one. onCreate parses the intent and builds the view, or shows an error screen. onStart creates
 * the player behind a membership check, and onStop releases it. save() records progress from a
 * 5-second tick, from player events and from lifecycle callbacks. Media with the cinema-portal
 * scheme is resolved to a real URL and headers when it is opened.
 */
package com.seltavel.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerActivity extends Activity {
    private ExoPlayer player;
    private PlayerView view;
    private Catalog.Title title;
    private WatchStore store;
    /**
     * Main-thread handler that runs the periodic progress tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both are indices into title.episodes(). selected comes from the intent. current is the
     * episode now playing: it is restored from saved state and updated on playlist transitions.
     */
    private int selected, current;
    /**
     * initial is cleared after the first player start or a state restore, so the "resume" extra
     * only affects the very first start. warnedStorage limits the storage toast to one per
     * activity. mediaReady gates save() until the current item reaches READY. renewedPlayback
     * allows one credential renewal per episode.
     */
    private boolean initial = true, automatic, warnedStorage, failed, mediaReady, renewedPlayback;
    /**
     * Remembers the last committed progress, so save() can skip writes that would change nothing.
     */
    private final PlaybackCheckpoint checkpoint = new PlaybackCheckpoint();
    private MembershipGuard membership;
    /**
     * Saves every 5 s while playing, without forcing an immediate write. It reschedules itself
     * unconditionally, so it runs until removed with removeCallbacks, which onStop and the
     * membership revoke callback do.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null && player.isPlaying()) save(false, false);
            handler.postDelayed(this, 5000L);
        }
    };

    /**
     * Any failure falls into the catch: title JSON that is missing or malformed, a namespace that
     * is not 64 lowercase hex characters, or an episode index out of range. The catch shows an
     * error text and sets failed, so onStart does no player work.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        try {
            JSONObject item = new JSONObject(getIntent().getStringExtra("title"));
            // The single title object is wrapped as {"items":[item]} so Catalog.parse can read it.
            // The source label depends on the portal flag, and the first parsed title is used.
            title = Catalog.parse(getIntent().getBooleanExtra("portal", false)
                    ? "portal-library:player"
                    : "local-video",
                    new JSONObject().put("items", new JSONArray().put(item)).toString()).titles.get(0);
            String namespace = getIntent().getStringExtra("namespace");
            if (namespace == null || !namespace.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
            store = new WatchStore(this, namespace, title);
            selected = getIntent().getIntExtra("episode", 0);
            if (selected < 0 || selected >= title.episodes().size()) throw new IllegalArgumentException();
            current = selected;
            // After recreation, the saved episode overrides the intent's. initial is cleared so
            // the stored resume position is used instead of the "resume" extra.
            if (saved != null) {
                current = saved.getInt("episode", selected);
                initial = false;
            }
            automatic = getSharedPreferences("MainActivity", MODE_PRIVATE).getBoolean("autoNext", true);
            view = new PlayerView(this);
            view.setKeepContentOnPlayerReset(true);
            // Previous and next buttons only make sense when the playlist holds the whole series.
            view.setShowNextButton(automatic && title.series());
            view.setShowPreviousButton(automatic && title.series());
            view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            view.setControllerShowTimeoutMs(3500);
            view.setControllerAutoShow(true);
            view.setControllerHideOnTouch(true);
            FrameLayout layout = new FrameLayout(this);
            layout.addView(view);
            Button audio = new Button(this);
            audio.setText("Audio, subtítulos y calidad");
            audio.setAllCaps(false);
            audio.setOnClickListener(v -> PlaybackOptions.show(this, player));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.RIGHT);
            params.setMargins(16, 16, 24, 0);
            layout.addView(audio, params);
            // The options button appears and disappears together with the player controls.
            view.setControllerVisibilityListener(
                    (PlayerView.ControllerVisibilityListener) v -> audio.setVisibility(v));
            setContentView(layout);
            view.setShowSubtitleButton(true);
        } catch (Exception ignored) {
            TextView error = new TextView(this);
            error.setText("No se pudo abrir este vídeo. Vuelve a seleccionarlo desde tu biblioteca.");
            error.setTextSize(24);
            error.setPadding(48, 48, 48, 48);
            setContentView(error);
            failed = true;
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // CloudSync.enter runs even when setup failed, which keeps it paired with the
        // unconditional leave() in onStop.
        CloudSync.get(this).enter();
        if (failed) return;
        // The guard is built once per activity. Its revoke callback saves progress, stops the tick
        // and releases the player.
        if (membership == null) {
            membership = new MembershipGuard(this, getIntent().getBooleanExtra("portal", false), () -> {
                save(false, true);
                handler.removeCallbacks(tick);
                if (player != null) {
                    view.setPlayer(null);
                    player.release();
                    player = null;
                }
            });
        }
        // After onStop released the player, onStart rebuilds it here. If the player still exists,
        // it simply resumes.
        membership.start(() -> {
            if (player == null) startPlayer();
            else player.play();
        });
    }

    private void startPlayer() {
        // Playback starts once 750 ms is buffered, and needs 2 s after a rebuffer. The buffer is
        // kept between 15 and 45 s with a 24 MiB byte target.
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 45_000, 750, 2_000)
                .setTargetBufferBytes(24 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();
        DefaultDataSource.Factory source = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory()
                        .setConnectTimeoutMs(10_000)
                        .setReadTimeoutMs(15_000));
        ResolvingDataSource.Factory resolving = new ResolvingDataSource.Factory(source,
                spec -> {
                    // Non-portal URIs pass through unchanged. Portal URIs send their last path
                    // segment and their series query to PortalClient. The series is sent as ""
                    // when absent, matching PortalCatalog.reference.
                    if (!"cinema-portal".equals(spec.uri.getScheme())) return spec;
                    try {
                        PortalProtocol.Resolved resolved = PortalClient.get(this).resolve(
                                spec.uri.getLastPathSegment(),
                                spec.uri.getQueryParameter("series") == null
                                        ? "" : spec.uri.getQueryParameter("series"));
                        return spec.buildUpon()
                                .setUri(resolved.url)
                                .setHttpRequestHeaders(resolved.headers)
                                .build();
                    } catch (Exception e) {
                        // Any resolve failure becomes an IOException, so it reaches onPlayerError
                        // as a load error.
                        throw new IOException("No se pudo autorizar este vídeo.", e);
                    }
                });
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(resolving))
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000)
                .build();
        PlaybackOptions.configure(player);
        view.setPlayer(player);
        view.requestFocus();

        // Media IDs hold absolute episode indices, so current - start is the playlist position.
        // Example: 10 episodes, current 4, auto-next on gives items 0..9 starting at index 4. With
        // auto-next off it gives one item (ID "4") at index 0.
        int start = automatic && title.series() ? 0 : current;
        int end = automatic && title.series() ? title.episodes().size() : current + 1;
        List<MediaItem> items = new ArrayList<>();
        for (int i = start; i < end; i++) {
            Catalog.Episode episode = title.episodes().get(i);
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(title.title())
                    .setSubtitle(episode.label())
                    .build();
            items.add(new MediaItem.Builder()
                    .setMediaId(Integer.toString(i))
                    .setUri(Uri.parse(episode.url()))
                    .setMediaMetadata(metadata)
                    .build());
        }
        // The start position is 0 only on the first start with resume=false. Otherwise it is the
        // position ProgressLogic derives from the stored state.
        long startAt = initial && !getIntent().getBooleanExtra("resume", true) ? 0
                : ProgressLogic.resume(store.get(key()));
        player.setMediaItems(items, current - start, startAt);
        mediaReady = false;
        player.addListener(new Player.Listener() {
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                          Player.PositionInfo newPosition, int reason) {
                if (oldPosition.mediaItem == null) return;
                // On an item change, the old episode is saved from the old position. The player's
                // duration now belongs to the new item, so the stored duration is used. It is
                // marked ended only for an automatic transition, not a manual skip.
                if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) {
                    int oldIndex = Integer.parseInt(oldPosition.mediaItem.mediaId);
                    String oldKey = title.episodeKey(title.episodes().get(oldIndex));
                    ProgressLogic.State old = store.get(oldKey);
                    long duration = old == null ? 0L : old.durationMs();
                    storageResult(store.save(oldKey, ProgressLogic.capture(
                            oldPosition.positionMs, duration, CloudSync.get(PlayerActivity.this).time(),
                            reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION), true));
                } else if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    // A seek within the same item is flagged on the checkpoint, then saved and
                    // flushed at once.
                    checkpoint.userSeek();
                    save(false, true);
                    CloudSync.get(PlayerActivity.this).flush();
                }
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) mediaReady = true;
                if (state == Player.STATE_ENDED) {
                    // save(true, …) bypasses the readiness and IDLE guards, so the end is recorded
                    // even if READY was never seen.
                    save(true, true);
                    view.showController();
                }
            }

            @Override public void onIsPlayingChanged(boolean playing) {
                if (playing) checkpoint.resumed();
                else if (mediaReady) {
                    save(false, true);
                    CloudSync.get(PlayerActivity.this).flush();
                }
            }

            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (item == null) return;
                int index = Integer.parseInt(item.mediaId);
                // Adopts the new episode and resets the one-shot renewal and the readiness gate
                // for it.
                if (index != current) {
                    current = index;
                    renewedPlayback = false;
                    mediaReady = player.getPlaybackState() == Player.STATE_READY;
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                if (isFinishing() || isDestroyed() || player == null) return;
                Throwable cause = error;
                // Walks the whole cause chain. On a portal title with an HTTP 401 or 403 in it,
                // the playback authorization is invalidated and playback re-prepared, once per
                // episode. Other errors, or a renewal that throws, save progress and show a
                // retry/back dialog.
                while (cause != null) {
                    if (title.portal() && !renewedPlayback
                            && cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                        if (code == 401 || code == 403) {
                            renewedPlayback = true;
                            try {
                                PortalClient.get(PlayerActivity.this).invalidatePlayback();
                                player.prepare();
                                player.play();
                                return;
                            } catch (Exception ignored) { }
                        }
                    }
                    cause = cause.getCause();
                }
                save(false, true);
                new AlertDialog.Builder(PlayerActivity.this)
                        .setTitle("No se pudo reproducir")
                        .setMessage("Comprueba que el vídeo o tu fuente sigan disponibles. "
                                + "Tu progreso guardado se conserva.")
                        .setPositiveButton("Reintentar", (d, w) -> {
                            player.prepare();
                            player.play();
                        })
                        .setNegativeButton("Volver", (d, w) -> finish())
                        .setOnCancelListener(d -> finish())
                        .show();
            }
        });
        // Later rebuilds after onStop resume from stored progress instead of honouring
        // resume=false again.
        initial = false;
        player.prepare();
        player.play();
        handler.postDelayed(tick, 5000);
    }

    /**
     * Storage key of the episode now playing; every progress read and write for the current item
     * uses it.
     */
    private String key() {
        return title.episodeKey(title.episodes().get(current));
    }

    private void save(boolean ended, boolean immediately) {
        // Skips saving with no player or store, and skips it before READY or while IDLE. The ended
        // flag overrides both of these guards.
        if (player == null || store == null || (!mediaReady && !ended)
                || (player.getPlaybackState() == Player.STATE_IDLE && !ended)) return;
        long duration = player.getDuration();
        // Unknown duration falls back to the stored one. Example: TIME_UNSET with 3 600 000 stored
        // → 0 → 3 600 000.
        if (duration == C.TIME_UNSET) duration = 0L;
        ProgressLogic.State old = store.get(key());
        if (duration <= 0L && old != null) duration = old.durationMs();
        ProgressLogic.State next = ProgressLogic.capture(player.getCurrentPosition(),
                duration, CloudSync.get(this).time(), ended);
        String episode = key();
        // When nothing changed, nothing is written. While paused, the checkpoint is still
        // refreshed with a not-playing flag.
        if (!checkpoint.changed(episode, next)) {
            if (!player.isPlaying()) {
                checkpoint.committed(episode, next, false);
            }
            return;
        }
        boolean persisted = store.save(episode, next, immediately);
        // The checkpoint advances only after a successful write, so a failed write is attempted
        // again on the next save.
        if (persisted) checkpoint.committed(episode, next, player.isPlaying());
        storageResult(persisted);
    }

    /**
     * Shows the storage-failure toast at most once per activity instance.
     */
    private void storageResult(boolean saved) {
        if (!saved && !warnedStorage) {
            warnedStorage = true;
            Toast.makeText(this, "No pude guardar el progreso. Revisa el espacio libre del TV.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onPause() {
        save(false, true);
        CloudSync.get(this).flush();
        if (player != null) player.pause();
        super.onPause();
    }

    /**
     * Releasing here means the next onStart goes through startPlayer and rebuilds the whole
     * playlist.
     */
    @Override protected void onStop() {
        if (membership != null) membership.stop();
        handler.removeCallbacks(tick);
        save(false, true);
        CloudSync.get(this).leave();
        if (player != null) {
            view.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (membership != null) membership.close();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        save(false, true);
        // Lets a recreated activity continue with the episode reached, not the one it was launched
        // with.
        out.putInt("episode", current);
        super.onSaveInstanceState(out);
    }

    /**
     * Only handled while a player exists. BACK first hides visible controls; a second press saves
     * and finishes.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (player != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            PlaybackOptions.show(this, player);
            return true;
        }
        if (player != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (view.isControllerFullyVisible()) {
                view.hideController();
                return true;
            }
            save(false, true);
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
