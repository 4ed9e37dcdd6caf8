/*
 * Builds the account screen as a dialog over the activity: a device pairing flow with a QR code
 * when no user is signed in, otherwise a profile picker with profile editing and account options.
 * Network and storage steps run through work on one background thread, and their view changes come
 * back to the main thread through the ui handler. The pairing and profile callbacks check the
 * shared request counter or the closed flag first, so a result from an earlier screen or a
 * dismissed dialog does not draw over the current one. show must be called first, since it creates
 * the content and dialog the other methods use.
 */
package com.seltavel.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountDialog {
    /**
     * Avatar fill colours; a profile's avatar number picks one by floorMod, so any integer,
     * including a negative one, maps to a valid entry.
     */
    private static final int[] AVATAR_COLORS = {
            0xFF27776D, 0xFF285F9E, 0xFF8B642C, 0xFF67518E,
            0xFFA64F52, 0xFF487247
    };

    private final Activity activity;
    private final CloudAccount account;
    private final CloudSync sync;
    private final Runnable changed;
    private final List<CloudSync.ImportTitle> imports;
    private final Drawable backdrop;
    /**
     * One thread runs every work task in submission order, so a poll, a save and a profile load
     * never overlap; it is shut down on dismiss.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper; every view change from a background task is posted here, and its
     * queue is cleared on dismiss.
     */
    private final Handler ui = new Handler(android.os.Looper.getMainLooper());
    private AlertDialog dialog;
    /**
     * Set once by the dismiss listener and never reset; after that work submits nothing and the
     * posted callbacks that check it return early.
     */
    private boolean closed;
    /**
     * Generation number for the current screen: pair takes a new value, and profiles and dismissal
     * bump it, so a pairing or poll callback holding an older id sees the mismatch and stops.
     */
    private int request;
    /**
     * Vertical column that each screen clears and refills through start; it exists only after show
     * has run.
     */
    private LinearLayout content;
    /**
     * Third child added by start; work writes error messages here, so errors land on the status
     * line of the screen shown last.
     */
    private TextView status;

    AccountDialog(Activity a, Runnable changed, List<CloudSync.ImportTitle> imports) {
        this(a, changed, imports, null);
    }

    /**
     * Only stores references and looks up the account and sync objects; no view is built until
     * show is called.
     */
    AccountDialog(Activity a, Runnable changed, List<CloudSync.ImportTitle> imports,
                  Drawable backdrop) {
        activity = a;
        account = CloudAccount.get(a);
        sync = CloudSync.get(a);
        this.changed = changed;
        this.imports = imports;
        this.backdrop = backdrop;
    }

    void show() {
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(30), dp(24), dp(30), dp(22));
        content.setBackgroundColor(0x00000000);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(content);
        FrameLayout scene = new FrameLayout(activity);
        scene.setBackgroundColor(0xFF0A0D11);
        // The art gets a new drawable from the constant state so this image view does not share
        // the caller's drawable object; a backdrop without a constant state is skipped and the
        // plain dark background stays.
        if (backdrop != null && backdrop.getConstantState() != null) {
            ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setImageDrawable(backdrop.getConstantState().newDrawable());
            scene.addView(art, new FrameLayout.LayoutParams(-1, -1));
            // A mostly opaque dark layer over the art keeps the text readable.
            View shade = new View(activity);
            shade.setBackgroundColor(0xE6080B10);
            scene.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        }
        scene.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(scene);
        // Only the pairing screen gets a dialog back button; the profile grid adds its own Volver
        // a Cinema button.
        if (account.user() == null) builder.setNegativeButton("Volver", null);
        dialog = builder.create();
        // Dismissal closes the dialog for good: bumping request invalidates captured ids, clearing
        // the handler drops a pending poll, and shutting down the executor stops new tasks.
        dialog.setOnDismissListener(d -> {
            closed = true;
            request++;
            ui.removeCallbacksAndMessages(null);
            io.shutdown();
        });
        dialog.show();
        // Layout is set after show, once the window exists: signed out it is 650dp wide and wraps
        // its height, signed in it fills the screen (-1 is match parent, -2 wrap content).
        dialog.getWindow().setLayout(account.user() == null ? dp(650) : -1,
                account.user() == null ? -2 : -1);
        if (account.user() == null) pair(); else profiles();
    }

    /**
     * Converts density-independent pixels to pixels and rounds; for example dp(49) at density 1.5
     * gives 73.5, rounded to 74.
     */
    private int dp(int v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Appends a text view to content and returns it so callers can restyle it; setTextSize reads
     * sp as scaled pixels.
     */
    private TextView text(String value, int sp) {
        TextView t = new TextView(activity);
        t.setText(value);
        t.setTextColor(0xFFE6EFEA);
        t.setTextSize(sp);
        t.setPadding(0, dp(4), 0, dp(7));
        content.addView(t);
        return t;
    }

    /**
     * Resets the screen to title, message and an empty status line, in that order; profileGrid
     * relies on the title being child 0.
     */
    private void start(String title, String message) {
        content.removeAllViews();
        text(title, 27).setTypeface(null, Typeface.BOLD);
        text(message, 16);
        status = text("", 14);
        status.setTextColor(0xFFB2DDCB);
    }

    /**
     * Full-width 49dp button appended to content; each click runs the action on the main thread.
     */
    private Button button(String label, Runnable action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setTextSize(17);
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(49));
        p.topMargin = dp(8);
        content.addView(b, p);
        return b;
    }

    /**
     * A CloudAccount.Failure shows its own message in status and any other exception a generic
     * one. Success handling is up to the action, which must post its own view changes to ui.
     */
    private void work(Work action) {
        if (closed) return;
        io.execute(() -> {
            try {
                action.run();
            } catch (Exception e) {
                ui.post(() -> {
                    if (!closed) {
                        status.setText(e instanceof CloudAccount.Failure
                                ? e.getMessage()
                                : "No se pudo completar. Tu avance guardado se conserva.");
                    }
                });
            }
        });
    }

    /**
     * A new request id is taken first so a poll from an earlier code stops once its id no longer
     * matches.
     */
    private void pair() {
        int id = ++request;
        start("Tu cuenta, en todos tus TV",
                "Escanea el código con el móvil. Allí puedes crear tu cuenta o entrar con tu correo.");
        status.setText("Preparando un código seguro…");
        work(() -> {
            // The device name sent is the manufacturer and model joined by a space.
            JSONObject p = account.publicCall("/v1/pairings",
                    new JSONObject().put("device", Build.MANUFACTURER + " " + Build.MODEL));
            ui.post(() -> {
                // Drops the response if the dialog closed or a newer screen started while the call
                // ran.
                if (closed || id != request) return;
                // Shows the code split after its fourth character, for example ABCD1234 as ABCD
                // 1234.
                status.setText("Código: " + p.optString("code").substring(0, 4)
                        + " " + p.optString("code").substring(4));
                status.setTextSize(26);
                // Everything up to the first comma is cut off, as with a data URL prefix; with no
                // comma indexOf gives -1, so the whole string is decoded.
                byte[] png = Base64.decode(p.optString("qr")
                        .substring(p.optString("qr").indexOf(',') + 1), Base64.DEFAULT);
                ImageView qr = new ImageView(activity);
                qr.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                qr.setContentDescription("Código QR para vincular este TV");
                LinearLayout.LayoutParams q = new LinearLayout.LayoutParams(dp(155), dp(155));
                q.gravity = Gravity.CENTER_HORIZONTAL;
                content.addView(qr, q);
                TextView url = text(account.base() + "/activate", 17);
                url.setGravity(Gravity.CENTER);
                text("El código vence en 10 minutos. Confirma en el móvil que quieres vincular este televisor.", 14);
                // Requesting another code calls pair again, which takes a new id and so ends the
                // old polling loop.
                button("Solicitar otro código", this::pair);
                // Guest mode: the account change runs in the background, then sync restarts and
                // the caller is notified before the dialog closes.
                button("Seguir como invitado en este TV", () -> work(() -> {
                    account.guest();
                    ui.post(() -> {
                        sync.restart();
                        changed.run();
                        dialog.dismiss();
                    });
                }));
                poll(p, id);
            });
        });
    }

    // Asks every three seconds whether the pairing was confirmed, as long as this request is current.
    private void poll(JSONObject pair, int id) {
        // The delayed task runs on the main thread, checks the id, then hands the network call to
        // work.
        ui.postDelayed(() -> {
            if (closed || id != request) return;
            work(() -> {
                JSONObject result = account.publicCall(
                        "/v1/pairings/" + pair.getString("id") + "/poll",
                        new JSONObject().put("secret", pair.getString("secret")));
                // A pending answer schedules the next check from the io thread; an exception from
                // the call ends the loop and is shown in status.
                if (result.optBoolean("pending")) {
                    poll(pair, id);
                    return;
                }
                // A non-pending answer is taken as confirmed: the account stores the result with
                // the pairing id and secret, then the profile screen opens if this request is
                // still current.
                account.acceptPair(result, pair.getString("id"), pair.getString("secret"));
                ui.post(() -> {
                    if (!closed && id == request) profiles();
                });
            });
        }, 3_000);
    }

    /**
     * Bumping request here makes any pairing or poll callback still queued fail its id check.
     */
    private void profiles() {
        request++;
        content.setGravity(Gravity.CENTER);
        // The profile screen fills the whole window, unlike the pairing size set in show.
        dialog.getWindow().setLayout(-1, -1);
        start("¿Quién está viendo?",
                "Cada perfil conserva su lista y su propio avance.");
        status.setText("Cargando perfiles…");
        work(() -> {
            JSONObject me = account.call("GET", "/v1/me", null);
            // These checks throw CloudAccount.Failure so work shows the given message and no
            // profile list is loaded; a missing verified field makes getBoolean throw, which shows
            // the generic error instead.
            if (me.getJSONObject("user").optBoolean("mustChangePassword"))
                throw new CloudAccount.Failure(403, "PASSWORD_CHANGE_REQUIRED",
                        "Cambia tu contraseña temporal desde la web de Cinema antes de continuar.");
            if (!me.getJSONObject("user").getBoolean("verified"))
                throw new CloudAccount.Failure(403, "EMAIL_UNVERIFIED",
                        "Verifica tu correo desde el móvil para continuar.");
            final JSONArray loaded = account.call("GET", "/v1/profiles", null)
                    .getJSONArray("profiles");
            ui.post(() -> {
                if (!closed) profileGrid(loaded, false);
            });
        });
    }

    /**
     * Rounded 12dp shape with a 2dp border; a transparent border colour gives a borderless tile of
     * the same size.
     */
    private GradientDrawable tile(int fill, int border) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(12));
        d.setStroke(dp(2), border);
        return d;
    }

    /**
     * The letter is the name's first code point in upper case, so an emoji made of a surrogate
     * pair stays whole; a blank name shows C. Index -1 picks the last colour and index 7 the
     * second. sp is halved, so a 96 tile gets 48 text.
     */
    private TextView avatar(String name, int index, int sp) {
        TextView v = new TextView(activity);
        v.setText(name.isBlank() ? "C" : name.substring(0, name.offsetByCodePoints(0, 1))
                .toUpperCase(Locale.ROOT));
        v.setGravity(Gravity.CENTER);
        v.setTextColor(0xFFFFFFFF);
        v.setTextSize(sp / 2f);
        v.setTypeface(null, Typeface.BOLD);
        v.setBackground(tile(AVATAR_COLORS[Math.floorMod(index, AVATAR_COLORS.length)],
                0x00000000));
        return v;
    }

    /**
     * The focused state is added first because a StateListDrawable uses the first matching entry
     * and the empty set matches every state.
     */
    private Button compact(String label, Runnable action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setTextSize(16);
        b.setTextColor(0xFFFFFFFF);
        b.setAllCaps(false);
        b.setPadding(dp(18), 0, dp(18), 0);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused},
                tile(0xFF353E45, 0xFFFFFFFF));
        state.addState(new int[]{}, tile(0xFF1A232A, 0xFF5D6971));
        b.setBackground(state);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Draws the profile row for picking, where a click selects, or for managing, where a click
     * edits; toggling mode rebuilds from the same array without a new request.
     */
    private void profileGrid(JSONArray profiles, boolean managing) {
        start(managing ? "Administrar perfiles" : "¿Quién está viendo?",
                managing ? "Elige un perfil para editar su nombre y avatar."
                        : "Selecciona tu perfil para continuar.");
        content.setGravity(Gravity.CENTER);
        ((TextView) content.getChildAt(0)).setTextSize(36);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView) ((TextView) child).setGravity(Gravity.CENTER);
        }
        // Shown only when the account has no profiles yet.
        status.setText(profiles.length() == 0 ? "Crea tu primer perfil." : "");
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, dp(158));
        rowParams.topMargin = dp(22);
        rowParams.bottomMargin = dp(20);
        content.addView(row, rowParams);
        // One card per profile plus an add card while fewer than five exist: 3 profiles give 4
        // cards, 5 or more give exactly that many with no add card.
        for (int i = 0; i < profiles.length() + (profiles.length() < 5 ? 1 : 0); i++) {
            // A null profile marks the add card; optJSONObject also gives null for a non-object
            // entry, which then draws as an add card.
            JSONObject profile = i < profiles.length() ? profiles.optJSONObject(i) : null;
            String name = profile == null ? "Agregar perfil" : profile.optString("name");
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(dp(5), dp(5), dp(5), dp(5));
            card.setFocusable(true);
            card.setClickable(true);
            // Reads Agregar perfil for the add card, Editar perfil plus the name while managing,
            // or Ver como plus the name.
            card.setContentDescription((profile == null ? "Agregar perfil" : managing
                    ? "Editar perfil " : "Ver como ") + (profile == null ? "" : name));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(128), -1);
            cp.leftMargin = dp(7);
            cp.rightMargin = dp(7);
            row.addView(card, cp);
            TextView art = avatar(profile == null ? "+" : name,
                    profile == null ? 0 : profile.optInt("avatar"), 96);
            if (profile == null) art.setBackground(tile(0xFF252D34, 0xFF53606A));
            card.addView(art, new LinearLayout.LayoutParams(dp(96), dp(96)));
            TextView label = new TextView(activity);
            label.setText(name);
            label.setTextSize(17);
            label.setTextColor(0xFFCBD2D6);
            label.setSingleLine();
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, dp(10), 0, 0);
            card.addView(label, new LinearLayout.LayoutParams(-1, -2));
            if (managing && profile != null) {
                TextView edit = new TextView(activity);
                edit.setText("Editar");
                edit.setTextColor(0xFFB8DFCF);
                edit.setTextSize(13);
                edit.setGravity(Gravity.CENTER);
                card.addView(edit);
            }
            // Focus redraws the avatar with a white border and brightens the label; the colour is
            // worked out the same way as in avatar.
            card.setOnFocusChangeListener((v, focused) -> {
                art.setBackground(tile(profile == null ? 0xFF252D34
                        : AVATAR_COLORS[Math.floorMod(profile.optInt("avatar"), AVATAR_COLORS.length)],
                        focused ? 0xFFFFFFFF : 0x00000000));
                label.setTextColor(focused ? 0xFFFFFFFF : 0xFFCBD2D6);
            });
            card.setOnClickListener(v -> {
                // The add card always opens the editor, even when not managing.
                if (profile == null || managing) edit(profile);
                else choose(profile);
            });
            // The first card takes focus so a remote can start navigating at once.
            if (i == 0) card.requestFocus();
        }

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER);
        content.addView(actions);
        // The mode button flips managing and rebuilds this grid in place.
        for (Button b : new Button[]{
                compact(managing ? "Listo" : "Administrar perfiles",
                        () -> profileGrid(profiles, !managing)),
                compact("Opciones de cuenta", this::accountOptions)}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(220), dp(44));
            p.leftMargin = dp(8);
            p.rightMargin = dp(8);
            actions.addView(b, p);
        }
        Button back = compact("Volver a Cinema", () -> dialog.dismiss());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(220), dp(44));
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        bp.topMargin = dp(14);
        content.addView(back, bp);
    }

    private void accountOptions() {
        new AlertDialog.Builder(activity)
                .setTitle("Opciones de cuenta")
                .setItems(new String[]{
                        "Importar avance de invitado",
                        "Seguir como invitado",
                        "Vincular otra cuenta",
                        "Cerrar sesión en este TV"
                }, (d, which) -> {
                    // Choices are matched by index, so the order of the item array decides which
                    // branch runs.
                    if (which == 0) {
                        // Importing needs a selected profile to receive the guest progress.
                        if (account.profile() == null) {
                            status.setText("Selecciona un perfil primero.");
                            return;
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle("¿Importar en este perfil?")
                                .setMessage("Se conserva el avance más reciente. El invitado y los demás perfiles permanecen guardados.")
                                .setNegativeButton("Cancelar", null)
                                .setPositiveButton("Importar", (x, y) -> work(() -> {
                                    // importGuest returns the number imported, shown for example
                                    // as 3 avances importados.
                                    int count = sync.importGuest(imports);
                                    ui.post(() -> {
                                        status.setText(count + " avances importados.");
                                        changed.run();
                                    });
                                })).show();
                    } else if (which == 1) {
                        work(() -> {
                            account.guest();
                            ui.post(() -> {
                                sync.restart();
                                changed.run();
                                dialog.dismiss();
                            });
                        });
                    } else {
                        // Choices 2 and 3 share one flow and differ only in the confirmation
                        // title.
                        new AlertDialog.Builder(activity)
                                .setTitle(which == 2 ? "¿Cambiar de cuenta?" : "¿Cerrar sesión en este TV?")
                                .setMessage("Tu cuenta y tu avance seguirán guardados. El avance pendiente de este TV se conserva.")
                                .setNegativeButton("Cancelar", null)
                                .setPositiveButton("Continuar", (x, y) -> work(() -> {
                                    // flushNow is called before logout, while the session is still
                                    // signed in; afterwards sync restarts and the dialog goes back
                                    // to the pairing screen aligned to the top.
                                    sync.flushNow();
                                    account.logout();
                                    ui.post(() -> {
                                        sync.restart();
                                        changed.run();
                                        content.setGravity(Gravity.TOP);
                                        pair();
                                    });
                                })).show();
                    }
                })
                .setNegativeButton("Volver", null).show();
    }

    /**
     * The scope key is built from the user uid and profile id, sync prepares that scope, and only
     * then is the profile selected.
     */
    private void choose(JSONObject profile) {
        status.setText("Recuperando el avance de " + profile.optString("name") + "…");
        work(() -> {
            String next = ProfileKeys.scope(account.user().getString("uid"),
                    profile.getString("id"));
            try {
                sync.prepare(profile.getString("id"), next);
            } catch (Exception e) {
                // A prepare failure is tolerated only when the chosen scope is already the active
                // one; for any other profile it reaches work's handler, the profile stays
                // unselected and the dialog stays open.
                if (!next.equals(account.scope())) throw e;
            }
            account.select(profile);
            ui.post(() -> {
                // Once selected, restart and refresh run even if the dialog was dismissed meanwhile.
                sync.restart();
                changed.run();
                dialog.dismiss();
            });
        });
    }

    /**
     * Opens a separate editor dialog for a new profile (null) or an existing one, saves by POST or
     * PATCH and then reloads the profile screen.
     */
    private void edit(JSONObject profile) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(28), dp(24), dp(28), dp(24));
        form.setBackground(tile(0xFF0B1015, 0xFF344149));
        TextView title = new TextView(activity);
        title.setText(profile == null ? "Agregar perfil" : "Editar perfil");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(30);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, dp(20));
        form.addView(title);
        TextView nameLabel = new TextView(activity);
        nameLabel.setText("Nombre del perfil");
        nameLabel.setTextColor(0xFFCBD2D6);
        nameLabel.setTextSize(16);
        form.addView(nameLabel);
        EditText name = new EditText(activity);
        name.setSingleLine();
        name.setSelectAllOnFocus(true);
        name.setTextColor(0xFFFFFFFF);
        name.setTextSize(22);
        name.setHintTextColor(0xFFA4AFB6);
        name.setHint("Nombre del perfil");
        name.setContentDescription("Nombre del perfil");
        name.setText(profile == null ? "" : profile.optString("name"));
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        form.addView(name, new LinearLayout.LayoutParams(-1, dp(52)));
        TextView avatarLabel = new TextView(activity);
        avatarLabel.setText("Elige un avatar");
        avatarLabel.setTextColor(0xFFCBD2D6);
        avatarLabel.setTextSize(16);
        avatarLabel.setPadding(0, dp(20), 0, dp(12));
        form.addView(avatarLabel);
        // One-element array so the click lambdas can change the chosen index; an existing avatar
        // number is folded into range with floorMod.
        final int[] selected = {profile == null ? 0
                : Math.floorMod(profile.optInt("avatar"), AVATAR_COLORS.length)};
        LinearLayout choices = new LinearLayout(activity);
        choices.setGravity(Gravity.CENTER);
        form.addView(choices);
        List<TextView> options = new ArrayList<>();
        String[] avatarNames = {"Menta", "Océano", "Sol", "Lavanda", "Coral", "Bosque"};
        for (int i = 0; i < AVATAR_COLORS.length; i++) {
            int avatarIndex = i;
            // Avatar letters use the name as it is when the editor opens and do not follow later
            // typing; a new profile starts empty and so shows C.
            TextView option = avatar(name.getText().toString(), i, 64);
            option.setContentDescription("Avatar " + avatarNames[i]);
            option.setFocusable(true);
            option.setClickable(true);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(dp(64), dp(64));
            param.leftMargin = dp(5);
            param.rightMargin = dp(5);
            choices.addView(option, param);
            options.add(option);
            option.setBackground(tile(AVATAR_COLORS[i],
                    selected[0] == i ? 0xFFFFFFFF : 0x00000000));
            // Clicking redraws every option so only the chosen one keeps a white border.
            option.setOnClickListener(v -> {
                selected[0] = avatarIndex;
                for (int j = 0; j < options.size(); j++) {
                    options.get(j).setBackground(tile(AVATAR_COLORS[j],
                            j == selected[0] ? 0xFFFFFFFF : 0x00000000));
                }
            });
            // A focused option also gets a white border, and keeps it after losing focus when it
            // is the selected one.
            option.setOnFocusChangeListener((v, focused) -> option.setBackground(
                    tile(AVATAR_COLORS[avatarIndex],
                            focused || selected[0] == avatarIndex
                                    ? 0xFFFFFFFF : 0x00000000)));
        }
        TextView error = new TextView(activity);
        error.setTextColor(0xFFFFBBB0);
        error.setTextSize(15);
        error.setPadding(0, dp(14), 0, 0);
        form.addView(error);

        Dialog editor = new Dialog(activity);
        editor.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editor.setContentView(form);
        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, dp(20), 0, 0);
        form.addView(actions);
        // Created with an empty action because the real listener needs save itself;
        // setOnClickListener below replaces it.
        Button save = compact("Guardar", () -> {
        });
        Button cancel = compact("Cancelar", editor::dismiss);
        save.setTextColor(0xFF10161C);
        StateListDrawable saveState = new StateListDrawable();
        saveState.addState(new int[]{android.R.attr.state_focused},
                tile(0xFFD8F2E8, 0xFF9ED9C4));
        saveState.addState(new int[]{}, tile(0xFFF0F4F2, 0x00000000));
        save.setBackground(saveState);
        actions.addView(save, new LinearLayout.LayoutParams(dp(140), dp(46)));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(dp(140), dp(46));
        cancelParams.leftMargin = dp(14);
        actions.addView(cancel, cancelParams);
        // A name that is blank after trimming shows an inline error and sends nothing.
        save.setOnClickListener(v -> {
            String newName = name.getText().toString().trim();
            if (newName.isEmpty()) {
                name.setError("Escribe un nombre");
                return;
            }
            // Both buttons and back cancelling are disabled while the request runs, so the editor
            // stays open until a result arrives.
            save.setEnabled(false);
            cancel.setEnabled(false);
            editor.setCancelable(false);
            error.setText("Guardando…");
            work(() -> {
                // Failures are caught here rather than in work, so the message goes to this
                // editor's error line and the buttons come back.
                try {
                    JSONObject body = new JSONObject().put("name", newName)
                            .put("avatar", selected[0]);
                    JSONObject saved = account.call(profile == null ? "POST" : "PATCH",
                            profile == null ? "/v1/profiles" : "/v1/profiles/" + profile.getString("id"),
                            body).getJSONObject("profile");
                    // When the edited profile is the selected one, it is selected again with the
                    // saved copy so the new name and avatar take effect.
                    if (profile != null && saved.getString("id").equals(account.profileId())) {
                        account.select(saved);
                    }
                    ui.post(() -> {
                        if (closed) return;
                        editor.dismiss();
                        // The list is fetched again, which also returns the grid to picking mode.
                        profiles();
                        changed.run();
                    });
                } catch (Exception e) {
                    ui.post(() -> {
                        save.setEnabled(true);
                        cancel.setEnabled(true);
                        editor.setCancelable(true);
                        error.setText(e instanceof CloudAccount.Failure
                                ? e.getMessage() : "No se pudo guardar. Intenta de nuevo.");
                    });
                }
            });
        });
        editor.show();
        // A transparent window background lets the form's rounded tile show its corners; the
        // layout is set after show, when the window is in place.
        editor.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        editor.getWindow().setLayout(dp(600), -2);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, which work catches and reports.
     */
    private interface Work {
        void run() throws Exception;
    }
}
