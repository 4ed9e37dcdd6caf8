package com.seltavel.cinema;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.List;

public final class LivePlayerActivity extends Activity {
    /**
     * Posts to the main looper because every queued callback touches views or the player.
     */
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    private PlayerView view;
    private ExoPlayer player;
    private MembershipGuard membership;
    private TextView title;
    private TextView status;
    private List<LiveCatalog.Channel> channels;
    private int index;
    private LinearLayout controls;
    private boolean resumed;
    private int recoveryAttempts;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        channels = LiveClient.get(this).lineup();
        String code = getIntent().getStringExtra("channel");
        // A missing or unknown "channel" extra leaves index at 0. If codes repeat, the last match
        // wins.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).code().equals(code)) index = i;
        }

        FrameLayout root = new FrameLayout(this);
        view = new PlayerView(this);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setControllerShowTimeoutMs(4_000);
        view.setShowSubtitleButton(true);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        root.addView(view);

        controls = new LinearLayout(this);
        controls.setPadding(24, 14, 24, 14);
        controls.setBackgroundColor(0xC00A0D11);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(button("Volver", this::finish));
        controls.addView(button("Anterior", () -> change(-1)));
        title = new TextView(this);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(22);
        title.setPadding(24, 0, 24, 0);
        controls.addView(title, new LinearLayout.LayoutParams(0, 56, 1));
        controls.addView(button("Siguiente", () -> change(1)));
        controls.addView(button("Opciones", () -> PlaybackOptions.show(this, player)));
        controls.addView(button("Reintentar", this::play));
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setTextSize(20);
        status.setGravity(Gravity.CENTER);
        status.setBackgroundColor(0xC00A0D11);
        root.addView(status, new FrameLayout.LayoutParams(-1, 100, Gravity.BOTTOM));

        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
                visibility -> controls.setVisibility(visibility));
        setContentView(root);
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    protected void onStart() {
        super.onStart();
        resumed = true;
        // The guard is created once and reused across restarts. It is given releasePlayer as its
        // callback.
        if (membership == null) membership = new MembershipGuard(this, true, this::releasePlayer);
        membership.start(this::play);
    }

    /**
     * Each user-started play (start, Reintentar, channel change) restores the full recovery
     * budget.
     */
    private void play() {
        recoveryAttempts = 0;
        openChannel(true);
    }

    private void openChannel(boolean playWhenReady) {
        // Once the activity has stopped, delayed reconnects and guard callbacks do nothing.
        if (!resumed) return;
        releasePlayer();
        if (channels.isEmpty()) {
            status.setText("Vuelve a TV y elige un canal.");
            return;
        }
        LiveCatalog.Channel channel = channels.get(index);
        title.setText(channel.name() + " · EN VIVO");
        status.setVisibility(View.VISIBLE);
        status.setText(recoveryAttempts == 0 ? "Conectando con el canal…" : "Recuperando la señal…");
        // Restricted channels get a message and no player.
        if (channel.restricted()) {
            status.setText("La fuente marca este canal como restringido.");
            view.showController();
            return;
        }
        // A new factory per open means each player authorizes its own stream, because the factory
        // caches the first one. Buffering keeps 15–30 s and starts after 1.5 s, or after 3 s
        // following a rebuffer. It is capped at 20 MiB, and because time is not prioritized, the
        // byte cap can stop buffering before 15 s.
        ExoPlayer current = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new LiveDataSource.Factory(LiveClient.get(this), channel)))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15_000, 30_000, 1_500, 3_000)
                        .setTargetBufferBytes(20 * 1024 * 1024)
                        .setPrioritizeTimeOverSizeThresholds(false)
                        .build())
                .setLivePlaybackSpeedControl(new DefaultLivePlaybackSpeedControl.Builder()
                        .setTargetLiveOffsetIncrementOnRebufferMs(1_500)
                        .build())
                .build();
        player = current;
        PlaybackOptions.configure(current);
        view.setPlayer(current);
        // The current == player checks here and in the listener ignore callbacks from a player
        // that has already been replaced or released.
        Runnable stablePlayback = () -> {
            if (current == player && current.isPlaying()) recoveryAttempts = 0;
        };
        current.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (current == player && state == Player.STATE_READY) {
                    status.setVisibility(View.GONE);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (current != player) return;
                recoveryHandler.removeCallbacks(stablePlayback);
                // Reset only after a sustained good signal so transient failures do not
                // permanently consume the bounded recovery budget.
                if (playing) recoveryHandler.postDelayed(stablePlayback, 30_000);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (current != player || !resumed) return;
                recoveryHandler.removeCallbacks(stablePlayback);
                recover(current, error);
            }
        });
        // LiveDataSource resolves this placeholder to the stream URL. The MIME type selects HLS
        // because the URI has no .m3u8 extension.
        current.setMediaItem(new MediaItem.Builder()
                .setUri("cinema-live://channel/current")
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(channel.name()).build())
                .build());
        current.setPlayWhenReady(playWhenReady);
        current.prepare();
        // Focus is requested only on a fresh open, so a recovery does not pull focus away from the
        // controls.
        if (recoveryAttempts == 0) view.requestFocus();
    }

    private void recover(ExoPlayer current, PlaybackException error) {
        LivePlaybackRecovery.Action action = LivePlaybackRecovery.forError(error, recoveryAttempts);
        Log.w("CinemaLive", "Error " + error.getErrorCodeName() + ", recuperación "
                + action);
        status.setVisibility(View.VISIBLE);
        if (action == LivePlaybackRecovery.Action.STOP) {
            status.setText("No se pudo reproducir este canal. Prueba Reintentar u otro canal.");
            view.showController();
            return;
        }
        // Together with the limit in forError, this allows at most two recoveries. After that
        // comes STOP until the user plays again or 30 s of steady playback reset the count.
        recoveryAttempts++;
        status.setText("Recuperando la señal…");
        if (action == LivePlaybackRecovery.Action.SEEK_TO_LIVE) {
            current.seekToDefaultPosition();
            current.prepare();
        } else {
            // The reconnect waits 1 s and keeps the failed player's play/pause choice. It is
            // dropped if the activity has stopped or the player has changed.
            recoveryHandler.postDelayed(() -> {
                if (resumed && current == player) {
                    openChannel(current.getPlayWhenReady());
                }
            }, 1_000);
        }
    }

    private void releasePlayer() {
        // Clears pending reconnects and stability resets even when no player exists.
        recoveryHandler.removeCallbacksAndMessages(null);
        if (player == null) return;
        ExoPlayer previous = player;
        // player is cleared before release, so callbacks fired during release see current !=
        // player.
        player = null;
        view.setPlayer(null);
        previous.release();
    }

    private void change(int direction) {
        if (channels.size() < 2) return;
        // Steps in the given direction with wraparound. For example, with 5 channels, index 0 and
        // direction -1, index becomes 4. If every other channel is restricted, the loop ends back
        // on the starting index.
        for (int attempts = 0; attempts < channels.size(); attempts++) {
            index = (index + direction + channels.size()) % channels.size();
            if (!channels.get(index).restricted()) break;
        }
        play();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // UP only opens the controller if it is not already fully visible. Focus then goes to the
        // first button, "Volver".
        if (key == KeyEvent.KEYCODE_DPAD_UP && !view.isControllerFullyVisible()) {
            view.showController();
            controls.getChildAt(0).requestFocus();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MENU) {
            PlaybackOptions.show(this, player);
            return true;
        }
        if (key == KeyEvent.KEYCODE_CHANNEL_UP) {
            change(1);
            return true;
        }
        if (key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            change(-1);
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override
    protected void onStop() {
        if (membership != null) membership.stop();
        // resumed is cleared before the release so that any queued recovery becomes a no-op.
        resumed = false;
        releasePlayer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (membership != null) membership.close();
        super.onDestroy();
    }
}
