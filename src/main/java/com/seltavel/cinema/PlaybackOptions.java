/*
 * Sets up an ExoPlayer to prefer Spanish audio with text tracks off, logs time to first frame and
 * the rebuffer count, and offers dialogs to pick audio, subtitle or video tracks. choose builds
 * parallel lists of labels and Runnables from the current tracks, and each Runnable rewrites the
 * player's track selection parameters.
 */
package com.seltavel.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PlaybackOptions {
    static void configure(ExoPlayer player) {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages("es", "spa")
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build());

        // Captured at configure time, so first_frame_ms covers everything from setup to the first
        // rendered frame.
        final long startedAt = SystemClock.elapsedRealtime();
        player.addListener(new Player.Listener() {
            private boolean reported;
            private int buffering;

            @Override
            public void onRenderedFirstFrame() {
                if (reported) return;
                reported = true;
                Log.i("CinemaPlayback", "first_frame_ms=" + (SystemClock.elapsedRealtime() - startedAt));
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Buffering counts only after the first frame, so initial loading is not logged as
                // a rebuffer; the count is never reset.
                if (!reported || state != Player.STATE_BUFFERING) return;
                buffering++;
                Log.i("CinemaPlayback", "buffering_count=" + buffering);
            }
        });
    }

    static void show(Activity activity, ExoPlayer player) {
        if (player == null) return;
        new AlertDialog.Builder(activity)
                .setTitle("Opciones de reproducción")
                .setItems(new String[]{"Audio · preferir español", "Subtítulos", "Calidad de imagen"}, (dialog, option) -> {
                    // Item 0 maps to audio, 1 to text, and anything else to video.
                    choose(activity, player, option == 0 ? C.TRACK_TYPE_AUDIO
                            : option == 1 ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_VIDEO);
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    private static void choose(Activity activity, ExoPlayer player, int type) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // While the type is disabled (subtitles off), no track row is marked as checked.
        boolean disabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(type);
        // Index 0 is the automatic or off entry, checked unless an override-selected track is
        // found.
        int checked = 0;
        labels.add(type == C.TRACK_TYPE_TEXT ? "Apagados"
                : type == C.TRACK_TYPE_AUDIO ? "Automático · preferir español"
                : "Automática · mejor disponible");
        // Removes overrides, disables the type only for text, re-enables audio and video, and
        // restores the Spanish preference for audio.
        actions.add(() -> {
            TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(type)
                    .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT);
            if (type == C.TRACK_TYPE_AUDIO) {
                builder.setPreferredAudioLanguages("es", "spa");
            }
            player.setTrackSelectionParameters(builder.build());
        });

        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                // Copied because the loop index is not effectively final and the lambda below
                // captures it.
                int selectedTrack = index;
                Format format = group.getTrackFormat(index);
                // The language code is shown by its Spanish name, e.g. "en" becomes "inglés".
                String language = format.language == null ? "Idioma sin identificar"
                        : new Locale(format.language).getDisplayLanguage(new Locale("es"));
                // For example, height 1080 and bitrate 4,500,000 give "1080p · 4.5 Mb/s"; other
                // types use the format label, else the language.
                String label = type == C.TRACK_TYPE_VIDEO
                        ? (format.height > 0 ? format.height + "p" : "Original")
                        + (format.bitrate > 0 ? String.format(Locale.ROOT, " · %.1f Mb/s", format.bitrate / 1_000_000f) : "")
                        : format.label != null ? format.label : language;
                // Track numbers are 1-based within the group, which keeps same-language labels
                // distinct.
                labels.add(label + " · pista " + (index + 1));
                // Only a track chosen through an explicit override is checked; automatic
                // selections leave entry 0 checked.
                if (!disabled && group.isTrackSelected(index)
                        && player.getTrackSelectionParameters().overrides.containsKey(group.getMediaTrackGroup())) {
                    checked = labels.size() - 1;
                }
                // Enables the type and overrides it to this group and track index, replacing any
                // earlier override of the same type.
                actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                        .buildUpon()
                        .setTrackTypeDisabled(type, false)
                        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), selectedTrack))
                        .build()));
            }
        }

        // Only the automatic entry is present, meaning there is no supported track of this type,
        // so an explanation is shown instead.
        if (labels.size() == 1) {
            new AlertDialog.Builder(activity)
                    .setTitle(type == C.TRACK_TYPE_TEXT ? "Subtítulos apagados" : "Pistas de la fuente")
                    .setMessage("Este vídeo no ofrece más pistas compatibles en este momento. "
                            + "Los subtítulos integrados en la imagen no se pueden ocultar.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(type == C.TRACK_TYPE_AUDIO ? "Audio"
                        : type == C.TRACK_TYPE_TEXT ? "Subtítulos" : "Calidad de imagen")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, selectedOption) -> {
                    actions.get(selectedOption).run();
                    dialog.dismiss();
                })
                .setNegativeButton("Volver", null)
                .show();
    }
}
