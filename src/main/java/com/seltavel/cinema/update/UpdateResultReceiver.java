/*
 * Handles installer status broadcasts for this app's own pending update session and records a
 * user-facing message in private preferences. A broadcast counts only if its action, stored
 * session id and package match. When user confirmation is pending, it launches the installer's
 * confirmation intent and keeps the session. A final status clears the session and the waiting
 * flag. On success it also drops the stored release.
 */
package com.seltavel.cinema.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class UpdateResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!(context.getPackageName() + ".UPDATE_RESULT").equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences(UpdateManager.PREFERENCES, Context.MODE_PRIVATE);
        // -1 marks no pending session. The -2 default means a missing extra never equals a stored
        // id.
        int expected = prefs.getInt("session", -1);
        int received = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2);
        if (expected < 0 || expected != received) return;
        String pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        // Ignore results reported for any other package.
        if (pkg != null && !pkg.equals(context.getPackageName())) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The session is left in place here so the later final broadcast for the same id still
        // matches.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the typed getter is used. The older one needs a cast.
            Intent action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (action != null) {
                try {
                    // NEW_TASK is needed because a receiver context is not an activity.
                    context.startActivity(action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    prefs.edit().putString("result",
                            "Abre Cinema de nuevo para reintentar la actualización.").apply();
                }
            } else {
                prefs.edit().putString("result",
                        "No se pudo abrir el instalador de Android. Vuelve a intentarlo.").apply();
            }
            return;
        }
        // Any status not listed falls through to the generic retry message.
        String message = switch (status) {
            case PackageInstaller.STATUS_SUCCESS -> "Cinema se actualizó correctamente.";
            case PackageInstaller.STATUS_FAILURE_STORAGE -> "Android necesita más espacio libre para actualizar Cinema.";
            case PackageInstaller.STATUS_FAILURE_ABORTED -> "Cancelaste la instalación. Puedes actualizar después desde Cinema.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED -> "Android no permitió la instalación. Revisa el permiso de actualización de Cinema.";
            default -> "Android no pudo completar la actualización. Vuelve a intentarlo desde Cinema.";
        };
        // Resetting session to -1 makes later broadcasts for this id fail the expected < 0 check.
        prefs.edit().putInt("session", -1).putString("result", message)
                .remove("waiting_settings").apply();
        if (status == PackageInstaller.STATUS_SUCCESS) prefs.edit().remove("release").apply();
    }
}
