package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Stand-in for the TV that hosts Cinema: its decoders; it turns the main looper, reads and photographs screens. */
public final class Tv {
    private Tv() { }

    /**
     * Android's HttpURLConnection sends PATCH (the account's profile edits use it); the JDK's,
     * which Robolectric hands the app, refuses it. This gives the JDK's the same verb list, in
     * place of TRACE, which the app never sends.
     */
    public static void allowPatch() {
        try {
            java.lang.reflect.Field field = java.net.HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            for (int index = 0; index < methods.length; index++) if (methods[index].equals("TRACE")) methods[index] = "PATCH";
        } catch (ReflectiveOperationException unknown) {
            throw new IllegalStateException(unknown);
        }
    }

    /**
     * The TV's media decoders: an AAC decoder, so that a live channel's audio track plays and a
     * missing segment shows. Robolectric clears them after each test, so a run sets them again.
     */
    public static void decoders() {
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 4096, (in, out) -> {
            in.position(in.limit());
            // Whatever the AAC input, this decoder consumes each buffer whole and outputs up to
            // 2048 zero bytes, that is silence, where a real decoder would decode the audio.
            out.put(new byte[Math.min(out.remaining(), 2048)]);
        }));
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio/mp4a-latm")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Runs the main looper (and waits for the app's worker threads) until done is true. */
    public static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 20, done);
    }

    /** The same, with a limit in seconds of real time. */
    public static void waitFor(String what, int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // idleFor advances Robolectric's paused main-looper clock by 20 ms each round, so
            // waiting here also moves the app's time forward, which real waiting on a TV does not
            // do in steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + screens());
            try {
                Thread.sleep(15);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /** The texts of every window on screen, to tell what a test saw instead. */
    private static String screens() {
        StringBuilder seen = new StringBuilder();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object root : new ArrayList<>((List<?>) views.get(global))) seen.append("\n  screen: ").append(texts((View) root));
        } catch (ReflectiveOperationException unknown) {
            seen.append(" (screens unknown)");
        }
        return seen.toString();
    }

    /** Every shown text in the tree, in drawing order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private static void collect(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) found.add(text.getText().toString());
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
        }
    }

    /** The first visible view showing exactly this text. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView view && text.contentEquals(view.getText())) return view;
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the view into a PNG file. */
    public static File screenshot(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
