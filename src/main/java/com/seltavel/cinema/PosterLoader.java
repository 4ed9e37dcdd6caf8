/*
 * Loads remote images into ImageViews using an in-memory LRU of bitmaps, a disk directory of JPEGs
 * and a four-thread worker pool. bind tags a view with a size-specific key and either shows a
 * cached bitmap or records a pending request behind a placeholder. schedule coalesces requests
 * into a single main-thread pass, and loadVisible starts loads only for on-screen views, with at
 * most eight distinct keys in flight and views wanting the same key grouped together. A worker in
 * load reads the disk file or downloads and downsizes the image, then posts back to the main
 * thread. There, views whose tag still matches receive the bitmap, failures block retries for 30
 * seconds, and another pass is scheduled.
 */
package com.seltavel.cinema;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PosterLoader {
    /**
     * Entries are keyed by Target.key(), so one URL at 384 and at 960 is cached twice. sizeOf
     * makes the 8 MiB limit count pixel bytes. Workers put into it while the main thread reads it,
     * and LruCache synchronizes its own access.
     */
    private final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap image) {
                    return image.getByteCount();
                }
            };
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    /**
     * Holds the latest request for each view, and a rebind replaces it. Weak keys let
     * garbage-collected views drop out.
     */
    private final Map<ImageView, Target> targets = new WeakHashMap<>();
    /**
     * Maps each key with a load in flight to the views waiting for it. Its size is what caps
     * concurrent loads at eight.
     */
    private final Map<String, List<WeakReference<ImageView>>> pending = new HashMap<>();
    /**
     * Holds the elapsed-realtime instant before which a failed key is not retried.
     */
    private final Map<String, Long> failedUntil = new HashMap<>();
    private final File directory;
    /**
     * Volatile because load reads it on worker threads while close sets it.
     */
    private volatile boolean closed;
    /**
     * Stays set while a delayed pass is queued, so repeated schedule calls give one pass.
     */
    private boolean scheduled;
    /**
     * These counters only feed the log line in load.
     */
    private int downloaded;
    private int diskHits;
    private int failures;

    PosterLoader(Context context) {
        // The disk cache is a subdirectory of the app cache directory, created up front so load
        // can write files into it.
        directory = new File(context.getCacheDir(), "posters-v1");
        directory.mkdirs();
    }

    void bind(ImageView image, String url, boolean authenticated) {
        // Posters are capped to 384 px on their longest edge.
        bind(image, url, authenticated, 384);
    }

    void bindBackdrop(ImageView image, String url, boolean authenticated) {
        // Backdrops are capped to 960 px, the same size that matchesBackdrop checks.
        bind(image, url, authenticated, 960);
    }

    boolean matchesBackdrop(ImageView image, String url) {
        // True when the view's tag is the key bind last set for this URL at backdrop size.
        return (url + "#cinema-size=960").equals(image.getTag());
    }

    private void bind(ImageView image, String url, boolean authenticated, int maxEdge) {
        Target target = new Target(url, authenticated, maxEdge);
        // The old request is dropped first so that a cache hit below leaves no stale target for
        // loadVisible to fill.
        targets.remove(image);
        // The tag decides ownership: a later result is applied only if the tag still equals its
        // key, so rebinding a recycled view discards the older load.
        image.setTag(target.key());
        Bitmap cached = memory.get(target.key());
        if (cached != null) {
            image.setImageBitmap(cached);
            return;
        }
        // The placeholder stays until a load succeeds. With an empty URL no target is registered,
        // so it stays for good.
        image.setImageResource(R.drawable.cinema_banner);
        if (!url.isEmpty()) {
            targets.put(image, target);
            schedule();
        }
    }

    void unbind(ImageView image) {
        // Clearing the tag means any in-flight result for this view no longer matches and is not
        // applied.
        targets.remove(image);
        image.setTag(null);
        image.setImageDrawable(null);
    }

    void schedule() {
        // Nothing is queued after close. Otherwise at most one pass is pending, and it runs 32 ms
        // later on the main looper.
        if (closed || scheduled) return;
        scheduled = true;
        main.postDelayed(() -> {
            scheduled = false;
            loadVisible();
        }, 32L);
    }

    private void loadVisible() {
        if (closed) return;
        Rect visible = new Rect();
        // The loop works on a copy because it removes entries from targets as it goes.
        ArrayList<Map.Entry<ImageView, Target>> snapshot = new ArrayList<>(targets.entrySet());
        // Larger targets (backdrops) are served first.
        snapshot.sort((a, b) -> Integer.compare(b.getValue().edge(), a.getValue().edge()));
        for (Map.Entry<ImageView, Target> entry : snapshot) {
            ImageView image = entry.getKey();
            Target target = entry.getValue();
            // Views that are detached, off-screen or showing less than 8x8 pixels keep their entry
            // and are retried when a later schedule runs.
            if (image == null || !image.isAttachedToWindow()
                    || !image.getGlobalVisibleRect(visible)
                    || visible.width() < 8 || visible.height() < 8) continue;
            // Another load may have filled the cache since bind ran.
            Bitmap cached = memory.get(target.key());
            if (cached != null) {
                image.setImageBitmap(cached);
                targets.remove(image);
                continue;
            }
            List<WeakReference<ImageView>> waiters = pending.get(target.key());
            if (waiters != null) {
                // A load for this key is already running, so the view joins its waiters once
                // (checked by identity) rather than starting a second download.
                if (waiters.stream().noneMatch(weak -> weak.get() == image)) {
                    waiters.add(new WeakReference<>(image));
                }
                continue;
            }
            // A key that failed within the last 30 seconds is skipped but keeps its target.
            if (failedUntil.getOrDefault(target.key(), 0L)
                    > SystemClock.elapsedRealtime()) continue;
            // Once eight keys are loading, the rest wait for the pass that each completion
            // schedules.
            if (pending.size() >= 8) continue;
            List<WeakReference<ImageView>> queue = new ArrayList<>();
            queue.add(new WeakReference<>(image));
            pending.put(target.key(), queue);
            workers.execute(() -> load(target));
        }
    }

    /**
     * Runs on a worker thread.
     */
    private void load(Target target) {
        Bitmap image = null;
        boolean disk = false;
        // The file name is derived from the key, so each size of a URL gets its own file.
        File stored = new File(directory, Catalog.hash(target.key()) + ".jpg");
        long startedAt = SystemClock.elapsedRealtime();
        try {
            if (stored.exists()) {
                image = BitmapFactory.decodeFile(stored.getAbsolutePath());
                disk = image != null;
                // Touching the file's modification time marks it recently used, which trim's
                // oldest-first order depends on. A file that will not decode is deleted and the
                // image is fetched again.
                if (disk) stored.setLastModified(System.currentTimeMillis());
                else stored.delete();
            }
            if (image == null) {
                byte[] bytes = CatalogIO.download(
                        target.url(), 8 * 1024 * 1024, target.provider(), 5000, 8000);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels. Zero,
                // negative or over-32,000 sizes end up as a failed load.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || bounds.outWidth > 32_000 || bounds.outHeight > 32_000) {
                    throw new IllegalArgumentException();
                }
                // Largest power-of-two subsample that keeps the image at least the target edge.
                int sample = 1;
                // Example: 2000x3000 at edge 384 gives 1000x1500 at sample 2 and 500x750 at sample
                // 4. At 8 it would be 250x375, both under 384, so the sample stays 4.
                while (bounds.outWidth / (sample * 2) >= target.edge()
                        || bounds.outHeight / (sample * 2) >= target.edge()) {
                    sample *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (image == null) throw new IllegalArgumentException();
                // Subsampling can still leave the image above the edge. Continuing the example,
                // scale 384/750 = 0.512 turns 500x750 into 256x384. Math.max(1, ...) keeps very
                // thin images at least one pixel wide.
                if (image.getWidth() > target.edge() || image.getHeight() > target.edge()) {
                    float scale = (float) target.edge()
                            / Math.max(image.getWidth(), image.getHeight());
                    Bitmap resized = Bitmap.createScaledBitmap(image,
                            Math.max(1, Math.round(image.getWidth() * scale)),
                            Math.max(1, Math.round(image.getHeight() * scale)), true);
                    // createScaledBitmap can return the same bitmap, which must not be recycled in
                    // that case.
                    if (resized != image) {
                        image.recycle();
                        image = resized;
                    }
                }
                // Writing to a .tmp file and then renaming it means a partly written JPEG is never
                // read as a cached cover.
                File temporary = new File(directory, stored.getName() + ".tmp");
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    image.compress(Bitmap.CompressFormat.JPEG, 87, output);
                }
                if (!temporary.renameTo(stored)) temporary.delete();
                // Trimming happens only after a download, since disk hits add no files.
                trim();
            }
            // After close the bitmap is kept out of memory, and the posted callback below returns
            // early.
            if (!closed) memory.put(target.key(), image);
        } catch (Exception ignored) {
        }
        Bitmap loaded = image;
        boolean cacheHit = disk;
        // Results are applied on the main thread, where pending, targets, failedUntil and the
        // counters are used.
        main.post(() -> {
            // The pending entry is removed even when closed or failed, so the key can be loaded
            // again later.
            List<WeakReference<ImageView>> waiters = pending.remove(target.key());
            if (closed) return;
            boolean ok = loaded != null;
            if (!ok) {
                failures++;
                // Waiting views keep their targets and the placeholder until the 30-second block
                // expires.
                failedUntil.put(target.key(), SystemClock.elapsedRealtime() + 30_000L);
            } else {
                if (cacheHit) diskHits++; else downloaded++;
                failedUntil.remove(target.key());
                if (waiters != null) {
                    for (WeakReference<ImageView> weak : waiters) {
                        ImageView view = weak.get();
                        // Views rebound to another key are skipped and keep their newer request.
                        if (view != null && target.key().equals(view.getTag())) {
                            view.setImageBitmap(loaded);
                            targets.remove(view);
                        }
                    }
                }
            }
            Log.i("CinemaPerf", "cover source=" + (cacheHit ? "disk" : "network")
                    + " ok=" + ok
                    + " ms=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " downloaded=" + downloaded
                    + " diskHits=" + diskHits
                    + " failures=" + failures);
            // A new pass picks up targets that were held back by the eight-load cap.
            schedule();
        });
    }

    /**
     * Synchronized because several workers can trim at once. It deletes the oldest .jpg files
     * until at most 48 MiB and 400 files remain. A file that fails to delete leaves the totals
     * unchanged, and the next oldest is tried.
     */
    private synchronized void trim() {
        File[] files = directory.listFiles((parent, name) -> name.endsWith(".jpg"));
        if (files == null) return;
        // Oldest first, so the least recently used covers are dropped.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long bytes = 0L;
        for (File file : files) bytes += file.length();
        int count = files.length;
        for (File file : files) {
            if (bytes <= 48 * 1024 * 1024 && count <= 400) break;
            long size = file.length();
            if (file.delete()) {
                bytes -= size;
                count--;
            }
        }
    }

    void close() {
        // Cancels queued passes, drops all requests, interrupts the workers and empties the memory
        // cache. Disk files and bitmaps already set on views remain.
        closed = true;
        main.removeCallbacksAndMessages(null);
        targets.clear();
        pending.clear();
        workers.shutdownNow();
        memory.evictAll();
    }

    /**
     * provider carries bind's authenticated flag into the download. key() joins the URL and edge
     * in the same format that matchesBackdrop rebuilds.
     */
    private record Target(String url, boolean provider, int edge) {
        String key() {
            return url + "#cinema-size=" + edge;
        }
    }
}
