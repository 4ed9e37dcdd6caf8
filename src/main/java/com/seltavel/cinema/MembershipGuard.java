/*
 * Gates protected content on a membership check that runs on a single background worker and
 * repeats every 30 seconds while started. start stores the action to allow and bumps a generation
 * counter. Each check captures that counter as a ticket, so a result belonging to an earlier start
 * is discarded and the check reruns. A failed check pauses playback and shows a non-cancelable
 * dialog with a web address and a QR image fetched on the same worker; a later success dismisses
 * it and reruns the allowed action. stop and close bump the generation and drop pending rechecks;
 * close also shuts the worker down, and because closed is never reset the guard cannot check
 * again.
 */
package com.seltavel.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MembershipGuard {
    private final Activity activity;
    private final boolean protectedContent;
    private final Runnable pause;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Runnable allowed;
    private AlertDialog dialog;
    /**
     * blocked stays true from a failed check until the next success, so that success resumes
     * playback; checking keeps at most one membership check in flight.
     */
    private boolean blocked, checking, started, closed;
    /**
     * Incremented by start and stop; a check whose captured ticket no longer matches is stale.
     */
    private int generation;

    MembershipGuard(Activity activity, boolean protectedContent, Runnable pause) {
        this.activity = activity; this.protectedContent = protectedContent; this.pause = pause;
    }

    /**
     * Shows the membership dialog outside playback: a guard for unprotected content with a no-op
     * pause, and the MEMBERSHIP_INFO code selects the informational title and the Cerrar button
     * with no Reintentar.
     */
    static void showInformation(Activity activity) {
        MembershipGuard guard = new MembershipGuard(activity, false, () -> {});
        guard.showBlocked(new CloudAccount.Failure(200, "MEMBERSHIP_INFO", "Consulta el vencimiento, el monto a tasa BCV y el estado de tus comprobantes."));
        // guard.dialog is non-null here because showBlocked on a fresh guard never takes its early
        // return; dismissing the dialog closes the guard and shuts its worker.
        guard.dialog.setOnDismissListener(ignored -> guard.close());
    }

    void start(Runnable allowedAction) {
        allowed = allowedAction;
        started = true;
        // If a check is already in flight, check returns at the checking guard, and the bumped
        // generation makes that in-flight result rerun as an initial check.
        generation++;
        check(true);
    }

    /**
     * Clearing main drops the pending 30-second recheck and any QR image still waiting to be
     * applied.
     */
    void stop() { started = false; generation++; main.removeCallbacksAndMessages(null); }
    void close() { closed = true; stop(); worker.shutdownNow(); if (dialog != null) dialog.dismiss(); }

    private void check(boolean initial) {
        if (closed || !started || checking) return;
        // Unprotected content skips the network entirely and runs the action at once, with no
        // recheck scheduled.
        if (!protectedContent) { allowed.run(); return; }
        checking = true; int ticket = generation;
        worker.execute(() -> {
            Exception error = null;
            try { CloudAccount.get(activity).requireMembership(); }
            catch (Exception failure) { error = failure; }
            Exception result = error;
            // Not posted through main: stop() clears main, and a lost result would leave checking set.
            activity.runOnUiThread(() -> {
                checking = false;
                if (closed || !started) return;
                // A start() during an in-flight check returned early at the checking guard, so
                // this rerun is what serves it, as the initial check of that start.
                if (ticket != generation) { check(true); return; }
                if (result == null) {
                    // A recheck that passes while not blocked does nothing, so playback is not
                    // restarted every 30 s; after a failure, blocked makes the next success rerun
                    // allowed.
                    boolean shouldResume = initial || blocked;
                    blocked = false;
                    if (dialog != null) { dialog.dismiss(); dialog = null; }
                    if (shouldResume) allowed.run();
                } else {
                    // pause runs on every failed check, including rechecks while the dialog is
                    // already up, where showBlocked then returns early.
                    pause.run();
                    blocked = true;
                    showBlocked(result);
                }
                // Each completed check, pass or fail, schedules the next one 30 s later.
                main.postDelayed(() -> check(false), 30000);
            });
        });
    }

    private void showBlocked(Exception failure) {
        // A repeated failure while the dialog is showing leaves it and its QR unchanged.
        if (dialog != null && dialog.isShowing()) return;
        // Any exception that is not a Failure, such as an I/O error, is treated as NETWORK, which
        // gets the generic title and the /billing destination.
        String code = failure instanceof CloudAccount.Failure ? ((CloudAccount.Failure) failure).code : "NETWORK";
        String base = CloudAccount.get(activity).base();
        String destination = base + (code.equals("PASSWORD_CHANGE_REQUIRED") ? "/?view=security" : "/billing");
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels; at density 2.0, pad is 40 px and the QR view is 400×400 px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity);
        text.setText(failure.getMessage() + "\n\nAbre esta dirección en tu teléfono:\n" + destination);
        text.setTextSize(18);
        content.addView(text);
        ImageView qr = new ImageView(activity);
        qr.setContentDescription("Código QR para abrir Cinema en tu teléfono");
        content.addView(qr, new LinearLayout.LayoutParams(pad * 10, pad * 10));
        boolean informational = code.equals("MEMBERSHIP_INFO");
        String title = informational ? "Membresía y pagos"
                : code.equals("MEMBERSHIP_EXPIRED") ? "Membresía vencida"
                : code.equals("PASSWORD_CHANGE_REQUIRED") ? "Cambia tu contraseña"
                : code.equals("UNAUTHENTICATED") ? "Entra en tu cuenta" : "Comprobar membresía";
        // The positive listener is null here and replaced after show(), so clicking Abrir web does
        // not auto-dismiss the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title).setView(content).setCancelable(false)
                .setPositiveButton("Abrir web", null)
                .setNegativeButton(informational ? "Cerrar" : "Volver", (d, w) -> { if (!informational) activity.finish(); });
        // The button click dismisses the dialog; clearing the field lets a new failure build a
        // fresh dialog, and check(true) resumes on success.
        if (!informational) builder.setNeutralButton("Reintentar", (d, w) -> { dialog = null; check(true); });
        dialog = builder.create();
        dialog.show();
        AlertDialog shown = dialog;
        // getButton returns the button only after show(), so this listener is set after show.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            // Only the informational dialog closes after launching the browser; a blocking one
            // stays until a check passes.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination))); if (informational) shown.dismiss(); }
            catch (Exception noBrowser) { text.setText("No hay un navegador disponible en este TV. Escanea el código con tu teléfono o abre:\n" + destination); }
        });
        // The QR fetch shares the single-thread worker, so it queues behind any membership check
        // in flight.
        worker.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + "/billing-qr.png" + (code.equals("PASSWORD_CHANGE_REQUIRED") ? "?purpose=security" : "")).openConnection();
                connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false);
                final Bitmap image;
                try {
                    try (InputStream stream = connection.getInputStream()) {
                        image = BitmapFactory.decodeStream(stream);
                    }
                } finally {
                    connection.disconnect();
                }
                // The image is applied only if this same dialog is still showing on an open guard;
                // any fetch failure leaves the QR blank.
                main.post(() -> { if (!closed && dialog == shown && shown.isShowing()) qr.setImageBitmap(image); });
            } catch (Exception ignored) {}
        });
    }
}
