/*
 * Checks a remote JSON manifest for a newer build of the running app, then downloads, verifies and
 * installs the matching APK. check() reads the manifest on a single worker thread and picks the
 * one item whose kind matches this instance. It posts back to the main handler, which may call
 * offer(). download() streams the APK to a .part file while hashing it, renames it into place,
 * checks it with verifyArchive() and hands it to verified(). verified() then installs it, asks for
 * the install permission, or parks it in ready until the next onResume. The busy flag, the
 * cancelled flag, the shared connection and several SharedPreferences keys tie these steps
 * together across threads and activity restarts.
 */
package com.seltavel.cinema.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Package-visible so other classes in this package can open the same preference store.
     */
    static final String PREFERENCES = "cinema-updates-v1";
    private static final String MANIFEST_URL = "https://updates.example/downloads/manifest.json";
    /**
     * Thirty minutes (30 × 60 × 1000 = 1,800,000 ms). It is the automatic timer period and the
     * minimum gap between automatic checks, and it is recorded as check_delay after a failed
     * check.
     */
    private static final long AUTOMATIC_CHECK_MS = 30L * 60L * 1000L;
    /**
     * 32 KiB ceiling for the manifest; readSmall throws Problem once its running total passes it.
     */
    private static final int MAX_MANIFEST_BYTES = 32 * 1024;
    /**
     * A manifest listing more items than this is rejected as a whole, before any item is looked
     * at.
     */
    private static final int MAX_ITEMS = 2;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs manifest reads, downloads and installer writes strictly one after
     * another, and it does not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CinemaUpdate");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by close() and cancel() and polled by the download and install copy loops; download()
     * clears it when it starts.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final SharedPreferences preferences;
    /**
     * Selects the manifest item that applies and names the cached APK file, so instances with
     * different kinds never share a file.
     */
    private final String kind;

    private Dialog dialog;
    private ProgressBar progress;
    private TextView progressText;
    /**
     * A verified release that arrived while not resumed; onResume downloads it again, which reuses
     * the cached file if its size and hash still match.
     */
    private UpdatePolicy.Release ready;
    /**
     * Published by open() so that close() and cancel() on the main thread can disconnect it and
     * make a blocked worker read fail.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set before worker work starts and cleared on the main thread when the result is posted;
     * check, download and install return early while it is set.
     */
    private volatile boolean busy;
    /**
     * Holds the playerActive argument of onResume, not just the lifecycle state. While false, the
     * timer stops and result dialogs are suppressed.
     */
    private volatile boolean resumed;
    private volatile boolean closed;
    /**
     * elapsedRealtime of the last check, zero before the first one; a monotonic clock keeps
     * wall-clock changes out of the throttling.
     */
    private long lastAutoCheck;

    /**
     * Reposts itself every 30 minutes even when check() returns early on throttling, and stops
     * once resumed is false or closed is true.
     */
    private final Runnable automatic = new Runnable() {
        @Override
        public void run() {
            if (!resumed || closed) return;
            check(false);
            main.postDelayed(this, AUTOMATIC_CHECK_MS);
        }
    };

    public UpdateManager(Activity activity, String kind) {
        this.activity = activity;
        this.kind = kind;
        preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Handles cases in order: a stored result toast, then a return from Android settings, then a
     * release verified while paused. Only when the last two do not apply does it schedule an
     * automatic check 2 s later.
     */
    public void onResume(boolean playerActive) {
        resumed = playerActive;
        if (!playerActive || closed) return;

        String result = preferences.getString("result", "");
        // The message is removed before it is shown, so a second resume does not repeat it.
        if (!result.isEmpty()) {
            preferences.edit().remove("result").apply();
            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
        }

        // permission() sets this flag before opening settings. The release is rebuilt from the
        // JSON that download() persisted, not from memory.
        if (preferences.getBoolean("waiting_settings", false)) {
            preferences.edit().remove("waiting_settings").apply();
            try {
                UpdatePolicy.Release release = parseRelease(new JSONObject(preferences.getString("release", "{}")));
                if (activity.getPackageManager().canRequestPackageInstalls()) {
                    download(release);
                } else {
                    info("Actualización pendiente", "Puedes volver a intentarlo desde Actualizar Cinema.");
                }
            } catch (Exception ignored) {
                check(true);
            }
            return;
        }

        if (ready != null) {
            UpdatePolicy.Release release = ready;
            // Cleared before downloading so that a failing download is not retried on every later
            // resume.
            ready = null;
            download(release);
            return;
        }

        // Removing first keeps a single pending timer however often onResume runs.
        main.removeCallbacks(automatic);
        main.postDelayed(automatic, 2_000L);
    }

    public void onPause() {
        resumed = false;
        main.removeCallbacks(automatic);
    }

    /**
     * disconnect unblocks a worker read and shutdownNow interrupts the worker. Clearing all
     * handler callbacks drops the timer and queued progress posts. Once closed is set, every
     * public entry point returns before touching the executor.
     */
    public void close() {
        closed = true;
        cancelled.set(true);
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        dismiss();
    }

    /**
     * Interactive checks show a progress dialog, ignore throttling and snoozing, and report every
     * outcome. Automatic checks stay silent unless an update is offered.
     */
    public void check(boolean interactive) {
        if (closed || busy || !resumed) return;
        long now = SystemClock.elapsedRealtime();
        // Example: last automatic check at 1,000,000 ms and now 2,000,000 ms gives a gap of
        // 1,000,000, which is below 1,800,000, so the check is skipped. Interactive checks still
        // reset the timestamp.
        if (!interactive && lastAutoCheck != 0 && now - lastAutoCheck < AUTOMATIC_CHECK_MS) return;
        lastAutoCheck = now;
        busy = true;
        if (interactive) showProgress("Buscar actualizaciones", "Comprobando la versión disponible…", false);

        // The manifest must have version 1, at most two items and exactly one item of this kind. A
        // duplicate or a missing item throws Problem with a specific message.
        worker.execute(() -> {
            try {
                byte[] manifest = readSmall(MANIFEST_URL, MAX_MANIFEST_BYTES);
                JSONObject root = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
                if (root.getInt("version") != 1) throw new Problem("La información de actualización aún no está disponible.");
                JSONArray items = root.getJSONArray("items");
                if (items.length() > MAX_ITEMS) throw new Problem("La información de actualización no es válida.");

                UpdatePolicy.Release release = null;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    if (!kind.equals(item.optString("kind"))) continue;
                    if (release != null) throw new Problem("La información de actualización no es válida.");
                    release = parseRelease(item);
                }
                if (release == null) throw new Problem("Esta actualización todavía se está preparando.");

                // The installed version code is read on the worker and captured, so the
                // main-thread comparison uses a fixed value.
                long installed = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                // On success the check time is recorded with a six-hour delay (21,600,000 ms); the
                // failure path records 30 minutes instead.
                preferences.edit().putLong("last_check", System.currentTimeMillis()).putLong("check_delay", 6L * 60L * 60L * 1000L).apply();
                UpdatePolicy.Release found = release;
                // busy is cleared before the closed test, so a late result never leaves the guard
                // set.
                main.post(() -> {
                    busy = false;
                    if (closed) return;
                    dismiss();
                    if (!resumed) return;
                    if (found.newerThan(installed)) {
                        // An automatic offer is suppressed only when the same version code was
                        // postponed less than 86,400,000 ms ago. Example: postponed at 10:00 and
                        // checked at 20:00 with the same code, so nothing is shown; a different
                        // code shows the offer at once.
                        if (interactive || preferences.getLong("later_code", 0L) != found.code()
                                || System.currentTimeMillis() - preferences.getLong("later_at", 0L) > 24L * 60L * 60L * 1000L) {
                            offer(found);
                        }
                    } else if (interactive) {
                        info("Cinema está al día", "Ya tienes la versión " + currentVersion() + ".");
                    }
                });
            } catch (Exception error) {
                preferences.edit().putLong("last_check", System.currentTimeMillis()).putLong("check_delay", AUTOMATIC_CHECK_MS).apply();
                main.post(() -> {
                    busy = false;
                    if (closed) return;
                    dismiss();
                    if (interactive && resumed) info("No se pudo comprobar", error instanceof Problem ? error.getMessage() : "Revisa la conexión e inténtalo de nuevo.");
                });
            }
        });
    }

    /**
     * Every field is required; getString and getLong throw on a missing key, so one incomplete
     * item aborts the whole check.
     */
    private UpdatePolicy.Release parseRelease(JSONObject item) throws Exception {
        return new UpdatePolicy.Release(
                item.getString("kind"), item.getString("version"), item.getLong("versionCode"),
                item.getString("href"), item.getLong("bytes"), item.getString("sha256")
        );
    }

    /**
     * Uses the same keys as parseRelease, so the release persisted after download round-trips
     * through onResume.
     */
    private JSONObject json(UpdatePolicy.Release release) throws Exception {
        return new JSONObject().put("kind", release.kind()).put("version", release.version())
                .put("versionCode", release.code()).put("href", release.href())
                .put("bytes", release.bytes()).put("sha256", release.sha256());
    }

    private String currentVersion() {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception ignored) { return "actual"; }
    }

    /**
     * getLongVersionCode exists from API 28; older platforms fall back to the int versionCode.
     */
    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The size is shown in MiB with one decimal in a Spanish locale: 52,428,800 bytes / 1,048,576
     * = 50.0, printed as "50,0".
     */
    private void offer(UpdatePolicy.Release release) {
        dismiss();
        LinearLayout layout = panel("Cinema " + release.version() + " disponible",
                "Descarga de " + String.format(Locale.forLanguageTag("es"), "%.1f", release.bytes() / 1_048_576.0)
                        + " MB. Tu cuenta, tus perfiles y tu avance se conservarán.");
        Button update = button("Actualizar", () -> { dismiss(); download(release); }, true);
        // The stored code and time feed the snooze test in check().
        Button later = button("Más tarde", () -> {
            preferences.edit().putLong("later_code", release.code()).putLong("later_at", System.currentTimeMillis()).apply();
            dismiss();
        }, false);
        actions(layout, update, later);
        show(layout);
        update.requestFocus();
    }

    private File file() { return new File(activity.getCacheDir(), "cinema-update-" + kind + ".apk"); }

    /**
     * Reuses a cached file whose length and SHA-256 match. Otherwise it streams to a sibling .part
     * file while hashing, checks size and hash, and renames the file into place. Both paths then
     * run verifyArchive, persist the release and post verified().
     */
    private void download(UpdatePolicy.Release release) {
        if (closed || busy) return;
        busy = true;
        // Reset here so that a cancel from an earlier download does not abort this one.
        cancelled.set(false);
        showProgress("Actualizar Cinema", "Preparando la descarga…", true);
        worker.execute(() -> {
            File output = file();
            File partial = new File(output.getPath() + ".part");
            try {
                // A complete, matching copy from an earlier download skips the network but is still verified.
                boolean cached = output.isFile() && output.length() == release.bytes() && hash(output).equals(release.sha256());
                if (!cached) {
                    HttpURLConnection request = open(release.href(), "application/vnd.android.package-archive");
                    // getContentLengthLong returns -1 when the length is unknown, so only a known,
                    // different length is rejected.
                    long declared = request.getContentLengthLong();
                    if (declared > 0 && declared != release.bytes()) throw new Problem("El archivo publicado está cambiando. Inténtalo en un momento.");
                    long total = 0;
                    int lastPercent = -1;
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = request.getInputStream(); FileOutputStream target = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Cancellation is checked once per buffer. The catch shows nothing
                            // when cancelled is set, so a user cancel ends silently.
                            if (cancelled.get() || closed) throw new InterruptedException();
                            total += read;
                            // Two limits apply: the declared size and a fixed 100 MiB (104,857,600
                            // bytes), whichever is hit first.
                            if (total > release.bytes() || total > 100L * 1024L * 1024L) throw new Problem("La descarga no coincide con la actualización publicada.");
                            digest.update(buffer, 0, read);
                            target.write(buffer, 0, read);
                            // Example: 5,242,880 of 52,428,800 bytes gives 10. A post is made only
                            // when the percentage changes, so there are at most 101 updates.
                            int percent = (int) (total * 100L / release.bytes());
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                main.post(() -> {
                                    // progress may already be null because dismiss() or cancel()
                                    // ran before this post.
                                    if (progress != null && !closed) {
                                        progress.setProgress(percent);
                                        progressText.setText("Descargando… " + percent + " %");
                                    }
                                });
                            }
                        }
                        // Flushes the file to storage before it is renamed into place.
                        target.getFD().sync();
                    } finally {
                        request.disconnect();
                        connection = null;
                    }
                    // A stream that ends early, for example after a dropped connection, fails here
                    // on the total or the hash.
                    if (total != release.bytes() || !UpdatePolicy.hex(digest.digest()).equals(release.sha256())) {
                        throw new Problem("La descarga quedó incompleta. Vuelve a intentarlo.");
                    }
                    // Parsed as (exists && !delete) || !rename; either failure is reported as a
                    // space problem.
                    if (output.exists() && !output.delete() || !partial.renameTo(output)) {
                        throw new Problem("No hay espacio para guardar la actualización.");
                    }
                }
                // Runs for both the cached and the freshly downloaded copy.
                verifyArchive(output, release);
                if (cancelled.get() || closed) throw new InterruptedException();
                // Persisted so that onResume can rebuild the release after the user returns from
                // settings.
                preferences.edit().putString("release", json(release).toString()).apply();
                main.post(() -> verified(release));
            } catch (Exception error) {
                main.post(() -> {
                    busy = false;
                    if (closed) return;
                    dismiss();
                    if (!cancelled.get() && resumed) info("No se pudo actualizar", error instanceof Problem ? error.getMessage() : "Revisa el espacio y la conexión e inténtalo de nuevo.");
                });
            } finally {
                // Runs in every outcome; after a successful rename the .part file is already gone.
                partial.delete();
                HttpURLConnection active = connection;
                if (active != null) { active.disconnect(); connection = null; }
            }
        });
    }

    /**
     * Runs on the main thread. When not resumed, the release is parked in ready rather than
     * installed.
     */
    private void verified(UpdatePolicy.Release release) {
        busy = false;
        if (closed) return;
        dismiss();
        if (!resumed) { ready = release; return; }
        if (!activity.getPackageManager().canRequestPackageInstalls()) permission();
        else install(release);
    }

    /**
     * The flag is stored before leaving the app and removed again if the settings screen cannot be
     * opened.
     */
    private void permission() {
        LinearLayout layout = panel("Permitir la actualización",
                "Android necesita tu permiso para que Cinema instale sus propias actualizaciones. Actívalo y vuelve a Cinema para continuar.");
        Button allow = button("Abrir ajustes de Android", () -> {
            dismiss();
            preferences.edit().putBoolean("waiting_settings", true).apply();
            try {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception error) {
                preferences.edit().remove("waiting_settings").apply();
                info("Permiso de Android", "Abre los ajustes de Android y permite las actualizaciones desde Cinema.");
            }
        }, true);
        actions(layout, allow, button("Cancelar", this::dismiss, false));
        show(layout);
        allow.requestFocus();
    }

    /**
     * Reads the installed app and the archive with signing flags. The archive must pass
     * release.archiveMatches, its minSdk must not exceed the device SDK, and its signer
     * certificates must satisfy UpdatePolicy.sameSigners. Each failure throws Problem.
     */
    private void verifyArchive(File file, UpdatePolicy.Release release) throws Exception {
        PackageManager packages = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = packages.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo archive = packages.getPackageArchiveInfo(file.getPath(), flags);
        if (archive == null || !release.archiveMatches(archive.packageName, activity.getPackageName(),
                archive.versionName, version(archive), version(current))) {
            throw new Problem("Este archivo no corresponde a una versión nueva de Cinema para este equipo.");
        }
        // When applicationInfo is null, the minimum SDK test is skipped.
        if (archive.applicationInfo != null && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new Problem("Esta versión necesita un Android más reciente.");
        }
        // From API 28 the signers come from signingInfo; on older platforms, or when signingInfo
        // is null, the signatures field is used.
        Signature[] oldSignatures = Build.VERSION.SDK_INT >= 28 && current.signingInfo != null ? current.signingInfo.getApkContentsSigners() : current.signatures;
        Signature[] newSignatures = Build.VERSION.SDK_INT >= 28 && archive.signingInfo != null ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        if (oldSignatures == null || newSignatures == null || !UpdatePolicy.sameSigners(
                Arrays.stream(oldSignatures).map(Signature::toByteArray).toArray(byte[][]::new),
                Arrays.stream(newSignatures).map(Signature::toByteArray).toArray(byte[][]::new)
        )) throw new Problem("La firma del instalador no coincide con Cinema. No se instaló el archivo.");
    }

    /**
     * The file is verified again right before it is copied into the session, because it is read
     * from disk again here.
     */
    private void install(UpdatePolicy.Release release) {
        if (closed || busy || !resumed) return;
        busy = true;
        showProgress("Instalar actualización", "Android te pedirá confirmar la instalación.", false);
        worker.execute(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int session = -1;
            try {
                verifyArchive(file(), release);
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(activity.getPackageName());
                params.setSize(release.bytes());
                // On API 31 and later, this asks for explicit user confirmation of the install.
                if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                session = installer.createSession(params);
                // The session id is kept in preferences; the failure path writes -1.
                preferences.edit().putInt("session", session).apply();
                try (PackageInstaller.Session installation = installer.openSession(session)) {
                    try (InputStream input = new FileInputStream(file());
                         OutputStream output = installation.openWrite("base.apk", 0, release.bytes())) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (closed || cancelled.get()) throw new InterruptedException();
                            output.write(buffer, 0, read);
                        }
                        installation.fsync(output);
                    }
                    // The session only commits once every written stream is closed.
                    Intent result = new Intent(activity, UpdateResultReceiver.class).setAction(activity.getPackageName() + ".UPDATE_RESULT");
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                    // Using the session id as request code gives each session its own
                    // PendingIntent. FLAG_MUTABLE lets the installer add its status extras on API
                    // 31 and later.
                    installation.commit(PendingIntent.getBroadcast(activity, session, result, flags).getIntentSender());
                }
                // Only the progress dialog closes here; the install outcome arrives through the
                // broadcast.
                main.post(() -> { busy = false; dismiss(); });
            } catch (Exception error) {
                Log.w("CinemaUpdate", "Installer failed", error);
                // A session is abandoned only if one was created.
                if (session >= 0) try { installer.abandonSession(session); } catch (Exception ignored) {}
                preferences.edit().putInt("session", -1).apply();
                main.post(() -> { busy = false; dismiss(); if (!closed && resumed) info("No se pudo abrir el instalador", error instanceof Problem ? error.getMessage() : "Vuelve a intentar la actualización desde Cinema."); });
            }
        });
    }

    /**
     * Redirects are not followed, so a 3xx is not 200 and fails as Problem. getResponseCode sends
     * the request, bounded by 15 s to connect and 20 s to read.
     */
    private HttpURLConnection open(String address, String accept) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(address).openConnection();
        connection = request;
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(15_000);
        request.setReadTimeout(20_000);
        request.setRequestProperty("Accept", accept);
        request.setRequestProperty("User-Agent", "Cinema-Updater/1.0");
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            request.disconnect(); connection = null;
            throw new Problem("La actualización no está disponible ahora. Inténtalo de nuevo.");
        }
        return request;
    }

    /**
     * Example with max 32,768: eight 4,096-byte reads reach 32,768 and pass, and one more byte
     * throws.
     */
    private byte[] readSmall(String address, int max) throws Exception {
        HttpURLConnection request = open(address, "application/json");
        try (InputStream input = request.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read; int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > max) throw new Problem("La información de actualización no es válida.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally { request.disconnect(); connection = null; }
    }

    /**
     * Formats the digest through UpdatePolicy.hex so it compares as a string with the manifest's
     * sha256.
     */
    private String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return UpdatePolicy.hex(digest.digest());
    }

    /**
     * Disconnecting makes a blocked read throw, and the cancelled flag keeps the resulting error
     * silent.
     */
    private void cancel() { cancelled.set(true); HttpURLConnection active = connection; if (active != null) active.disconnect(); dismiss(); }

    /**
     * Converts dp to pixels; at density 2.0, 24 dp becomes 48 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(0xffeaf3ee);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private LinearLayout panel(String title, String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(22), dp(24), dp(22));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff0c151c); background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0xff40555d);
        layout.setBackground(background);
        TextView heading = text(title, 24); heading.setTypeface(null, Typeface.BOLD); layout.addView(heading);
        layout.addView(text(message, 16));
        return layout;
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(8)); drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * StateListDrawable uses the first matching state, so focused wins over pressed and the empty
     * state is the fallback. The default stroke colour 0 is fully transparent.
     */
    private Button button(String label, Runnable action, boolean primary) {
        Button button = new Button(activity);
        button.setText(label); button.setTextSize(15); button.setAllCaps(false);
        button.setTextColor(primary ? 0xff14281f : 0xffffffff);
        StateListDrawable colors = new StateListDrawable();
        colors.addState(new int[]{android.R.attr.state_focused}, shape(primary ? 0xffddf4e9 : 0xff3e535f, 0xffffffff));
        colors.addState(new int[]{android.R.attr.state_pressed}, shape(primary ? 0xfff0fff8 : 0xff405662, 0xffa7dfc9));
        colors.addState(new int[]{}, shape(primary ? 0xffc3e7d7 : 0xff25333c, 0));
        button.setBackground(colors);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Buttons are stacked vertically at full width, each 48 dp tall with an 8 dp top margin.
     */
    private void actions(LinearLayout layout, Button... buttons) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
        for (Button button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
            params.topMargin = dp(8);
            row.addView(button, params);
        }
        layout.addView(row);
    }

    /**
     * Shows nothing and leaves dialog null when closed or the activity is ending. Width is min(520
     * dp, screen − 32 dp): at density 2 on a 1080 px screen, min(1040, 1016) = 1016.
     */
    private void show(LinearLayout content) {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        int width = Math.min(dp(520), activity.getResources().getDisplayMetrics().widthPixels - dp(32));
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Also clears the progress views, so late progress posts see null and do nothing.
     */
    private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } progress = null; progressText = null; }

    /**
     * A cancellable dialog shows determinate download progress with a Cancel button. A
     * non-cancellable one is indeterminate and cannot be cancelled by Back.
     */
    private void showProgress(String title, String message, boolean cancellable) {
        dismiss();
        LinearLayout layout = panel(title, "");
        progressText = text(message, 16);
        progressText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(progressText);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setIndeterminate(!cancellable);
        layout.addView(progress, new LinearLayout.LayoutParams(-1, dp(12)));
        if (cancellable) actions(layout, button("Cancelar", this::cancel, false));
        show(layout);
        // dialog is null when show() declined, so its settings are applied only to a real dialog;
        // Back then routes through cancel().
        if (dialog != null) { dialog.setCancelable(cancellable); dialog.setCanceledOnTouchOutside(false); if (cancellable) dialog.setOnCancelListener(ignored -> cancel()); }
    }

    /**
     * Replaces whatever dialog is currently open.
     */
    private void info(String title, String message) {
        dismiss();
        LinearLayout layout = panel(title, message);
        Button ok = button("Entendido", this::dismiss, true);
        actions(layout, ok);
        show(layout);
        ok.requestFocus();
    }

    /**
     * Its message is shown to the user as is, while other exceptions get a generic text.
     */
    private static final class Problem extends Exception {
        Problem(String message) { super(message); }
    }
}
