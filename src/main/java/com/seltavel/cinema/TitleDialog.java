/*
 * Builds a full-screen details dialog for one catalog title, reading watch progress through a
 * WatchStore to pick the primary button label, the preselected episode and each episode row's
 * status text. Every playback path dismisses the dialog and then calls play with an index into
 * title.episodes() and a resume flag. The refresh path dismisses and runs refreshCatalog instead.
 * The poster is bound to the cover through the PosterLoader, scheduled on each pre-draw pass and
 * unbound on dismiss. Series get a season spinner and an episode list kept in step through a
 * shared list of episode indices; movies get a short note.
 */
package com.seltavel.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/** Detalles de un título con sus acciones y, en series, los capítulos de cada temporada. */
final class TitleDialog extends Dialog {
    private final Activity activity;
    private final PosterLoader art;
    private ImageView cover;

    /**
     * play receives an index into title.episodes() and a resume flag; the buttons here pass (0,
     * false) to start over and (index, true) for a chosen episode. accountId goes to WatchStore as
     * its catalog namespace and to CloudSync as the list owner.
     */
    TitleDialog(Activity context, final Catalog.Title title, final String accountId, CatalogSignals.Info signals, PosterLoader artwork,
            final BiConsumer<Integer, Boolean> play, final Runnable refreshCatalog) {
        super(context, android.R.style.Theme_Material_NoActionBar);
        activity = context; art = artwork;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout root = column(); root.setPadding(dp(32), dp(18), dp(32), dp(20)); root.setBackgroundColor(Color.rgb(12, 15, 19));
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView kind = text(title.series() ? "SERIE" : "PELÍCULA", 14); kind.setLetterSpacing(.12f);
        kind.setTextColor(Color.rgb(175, 188, 191)); top.addView(kind, new LinearLayout.LayoutParams(0, dp(36), 1));
        top.addView(action("Volver", this::dismiss, false)); root.addView(top);
        WatchStore progress = new WatchStore(context, accountId, title);
        // recommend can return a negative value; firstEpisode clamps it to 0 for preselection,
        // while continuing needs both some stored progress (latest above 0) and a non-negative
        // recommendation before the button reads "Continuar".
        int initial = progress.recommend(title); int firstEpisode = Math.max(0, initial); boolean continuing = progress.latest(title) > 0 && initial >= 0;
        LinearLayout hero = new LinearLayout(activity); hero.setPadding(0, dp(10), 0, dp(12));
        cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        hero.addView(cover, new LinearLayout.LayoutParams(dp(116), dp(164)));
        artwork.bind(cover, title.poster(), title.portal());
        LinearLayout details = column(); details.setPadding(dp(22), 0, 0, 0);
        hero.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView header = text(EpisodeSelection.name(title), 28); header.setTypeface(null, android.graphics.Typeface.BOLD); header.setMaxLines(2);
        details.addView(header); TextView summary = text("", 14); summary.setTextColor(Color.rgb(163, 195, 186));
        summary.setPadding(0, dp(4), 0, dp(6)); details.addView(summary);
        // Counts distinct season numbers: three episodes in seasons 1, 1 and 2 give "2 temporadas
        // · 3 episodios" for a series.
        int totalSeasons = new TreeSet<>(title.episodes().stream().map(Catalog.Episode::season).collect(Collectors.toList())).size();
        summary.setText(title.series() ? totalSeasons + (totalSeasons == 1 ? " temporada · " : " temporadas · ") + title.episodes().size()
                + (title.episodes().size() == 1 ? " episodio" : " episodios") : "Película");
        if (!title.description().isEmpty()) { TextView desc = text(title.description(), 17); desc.setMaxLines(2); desc.setEllipsize(TextUtils.TruncateAt.END); details.addView(desc); }
        LinearLayout buttons = new LinearLayout(activity); buttons.setPadding(0, dp(10), 0, 0);
        Button primary = action(continuing ? "Continuar" : "Reproducir", () -> {
            // The recommendation is read again at click time instead of reusing initial, so it
            // reflects progress stored when the button is pressed; a negative result plays episode
            // 0 without resuming.
            int recommended = progress.recommend(title); int episode = Math.max(0, recommended); boolean resumes = recommended >= 0;
            dismiss(); play.accept(episode, resumes);
        }, true); buttons.addView(primary);
        // Shown only when some progress exists, and always starts at index 0 without resume.
        if (progress.latest(title) > 0) buttons.addView(action(title.series() ? "Primer episodio" : "Desde el principio", () -> { dismiss(); play.accept(0, false); }, false));
        // Joins description and credits with a blank line; the Información button is added only
        // when the result has non-whitespace text, so a title with neither gets no button.
        String facts = title.description() + (signals.credits().isEmpty() ? "" : "\n\n" + signals.credits());
        if (!facts.isBlank()) buttons.addView(action("Información", () -> new AlertDialog.Builder(activity)
                .setTitle(EpisodeSelection.name(title)).setMessage(facts).setPositiveButton("Cerrar", null).show(), false));
        if (title.portal()) {
            // The button starts with an empty action because a lambda in its own initializer
            // cannot refer to mine; the real listener is attached next. The first label reflects
            // whether CloudSync currently lists the title.
            CloudSync cloud = CloudSync.get(activity); Button mine = action(cloud.listed(accountId, title) ? "✓ Mi lista" : "＋ Mi lista", () -> {}, false);
            mine.setOnClickListener(ignored -> {
                // Without a profile scope nothing is saved and only a hint toast is shown.
                if (CloudAccount.get(activity).scope().isEmpty()) { Toast.makeText(activity, "Elige un perfil desde Inicio para guardar tu lista.", Toast.LENGTH_LONG).show(); return; }
                // The current listed state picks the direction: a listed title is passed with
                // remove true and its label flips to "＋ Mi lista". On any exception the label
                // stays as it was and an error toast appears.
                try { boolean remove = cloud.listed(accountId, title); cloud.saveToList(accountId, title, remove); mine.setText(remove ? "＋ Mi lista" : "✓ Mi lista");
                    Toast.makeText(activity, remove ? "Quitado de tu lista." : "Guardado en tu lista.", Toast.LENGTH_SHORT).show();
                } catch (Exception ignoredError) { Toast.makeText(activity, "No se pudo guardar este título en tu lista.", Toast.LENGTH_LONG).show(); }
            }); buttons.addView(mine);
        }
        // With no known trailer the button opens a video search for the title name plus a fixed
        // phrase; otherwise it opens the trailer string parsed as a URI. If no app handles the
        // view intent, a toast is shown instead.
        String trailer = CatalogMetadata.trailer(title); buttons.addView(action(trailer.isEmpty() ? "Buscar tráiler" : "Ver tráiler", () -> {
            android.net.Uri link = trailer.isEmpty() ? android.net.Uri.parse("https://www.youtube.com/results").buildUpon()
                    .appendQueryParameter("search_query", EpisodeSelection.name(title) + " tráiler oficial español").build() : android.net.Uri.parse(trailer);
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, link)); }
            catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "No hay una aplicación disponible para abrir YouTube.", Toast.LENGTH_LONG).show(); }
        }, false));
        // The button row sits in a horizontal scroller so that when it is wider than the details
        // column it scrolls rather than being squeezed.
        HorizontalScrollView buttonScroller = new HorizontalScrollView(activity); buttonScroller.setHorizontalScrollBarEnabled(false);
        buttonScroller.addView(buttons); details.addView(buttonScroller); root.addView(hero);
        if (title.series()) {
            // Sorted distinct season numbers; spinner position i is an index into this list and
            // shows "Temporada " plus seasons.get(i).
            List<Integer> seasons = new ArrayList<>(new TreeSet<>(title.episodes().stream().map(Catalog.Episode::season).collect(Collectors.toList())));
            LinearLayout seasonBar = new LinearLayout(activity); seasonBar.setGravity(Gravity.CENTER_VERTICAL);
            TextView episodesLabel = text("Episodios", 20); episodesLabel.setTypeface(null, android.graphics.Typeface.BOLD); seasonBar.addView(episodesLabel);
            Spinner seasonPicker = new Spinner(activity); List<String> names = new ArrayList<>(); seasons.forEach(n -> names.add("Temporada " + n));
            ArrayAdapter<String> seasonAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names); seasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // With a single season the spinner is disabled and its content description changes to
            // match.
            seasonPicker.setAdapter(seasonAdapter); seasonPicker.setEnabled(seasons.size() > 1); seasonPicker.setContentDescription(seasons.size() > 1 ? "Elegir temporada" : "Temporada disponible");
            seasonBar.addView(seasonPicker, new LinearLayout.LayoutParams(0, dp(44), 1));
            seasonBar.addView(action("Actualizar capítulos", () -> { dismiss(); refreshCatalog.run(); }, false)); root.addView(seasonBar);
            ListView episodes = new ListView(activity); episodes.setChoiceMode(ListView.CHOICE_MODE_SINGLE); episodes.setSelector(android.R.color.transparent); episodes.setDividerHeight(dp(1));
            // Width -1 matches the parent, and height 0 with weight 1 makes the list take the
            // space left below the season bar. ids maps each list row to its index in
            // title.episodes(); populate rewrites it and the click listener reads it, so both must
            // see the same season.
            root.addView(episodes, new LinearLayout.LayoutParams(-1, 0, 1)); List<Integer> ids = new ArrayList<>();
            Runnable populate = () -> {
                // An out-of-range spinner position leaves the current list and ids untouched.
                int position = seasonPicker.getSelectedItemPosition(); if (position < 0 || position >= seasons.size()) return;
                ids.clear(); ids.addAll(EpisodeSelection.indices(title.episodes(), seasons.get(position)));
                List<String> labels = new ArrayList<>(); int checked = -1;
                for (int episodeIndex : ids) {
                    // Progress is looked up by the title's episode key: a finished state adds
                    // "Visto", a positive position adds "Continuar en" with the formatted time,
                    // and a missing state or zero position adds nothing.
                    Catalog.Episode item = title.episodes().get(episodeIndex); ProgressLogic.State state = progress.get(title.episodeKey(item));
                    String row = EpisodeSelection.label(item, title) + (state == null ? "" : state.finished() ? "  ·  Visto"
                            : state.positionMs() > 0 ? "  ·  Continuar en " + EpisodeSelection.time(state.positionMs()) : "");
                    // Remembers the row of firstEpisode when it falls in this season, so it can be
                    // checked and scrolled to.
                    labels.add(row); if (episodeIndex == firstEpisode) checked = labels.size() - 1;
                }
                // A new adapter is built on every season change; getView restyles each recycled
                // row with the episode text colors, row background, 17sp text and a 48dp minimum
                // height.
                episodes.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_activated_1, labels) {
                    @Override public View getView(int row, View reuse, android.view.ViewGroup parent) {
                        TextView view = (TextView) super.getView(row, reuse, parent); view.setTextColor(activity.getColorStateList(R.color.episode_text));
                        view.setBackgroundResource(R.drawable.episode_row); view.setTextSize(17); view.setMinHeight(dp(48)); return view; } });
                if (checked >= 0) { episodes.setItemChecked(checked, true); episodes.setSelection(checked); }
            };
            // Opens on the season that holds firstEpisode. An empty episode list gives 0, and a
            // season not found gives -1, which the max below turns into 0.
            int initialSeason = title.episodes().isEmpty() ? 0 : seasons.indexOf(title.episodes().get(firstEpisode).season());
            seasonPicker.setSelection(Math.max(0, initialSeason));
            // The selection is set before the listener is attached and populate runs directly
            // afterwards, so the list is filled at once; any later selection rebuilds it.
            seasonPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { populate.run(); }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            }); populate.run();
            // A tapped row always plays with resume true, whatever its stored state.
            episodes.setOnItemClickListener((parent, view, position, episodeId) -> { int index = ids.get(position); dismiss(); play.accept(index, true); });
        } else {
            TextView movieNote = text("Tu avance se guarda para continuar después.", 15); movieNote.setPadding(0, dp(12), 0, 0);
            movieNote.setTextColor(Color.rgb(163, 175, 184)); root.addView(movieNote);
        }
        setContentView(root);
        // Returning true lets drawing proceed; the loader is asked to schedule pending art on
        // every draw. Dismissing unbinds the cover, and the primary button takes initial focus.
        root.getViewTreeObserver().addOnPreDrawListener(() -> { art.schedule(); return true; });
        setOnDismissListener(ignored -> art.unbind(cover)); primary.requestFocus();
    }

    /**
     * Layout -1, -1 stretches the window to match the parent in both directions once the dialog
     * starts.
     */
    @Override protected void onStart() { super.onStart(); getWindow().setLayout(-1, -1); }
    /**
     * Multiplies by display density and rounds: at density 2.0, dp(18) gives 36 pixels.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL); return column; }
    private TextView text(String value, int sp) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(Color.rgb(239, 241, 243)); return view; }
    /**
     * All buttons share size, padding and no press animation; only primary gets the light tint and
     * dark text.
     */
    private Button action(String label, Runnable onClick, boolean primary) {
        Button button = new Button(activity); button.setText(label); button.setAllCaps(false); button.setTextSize(16);
        button.setMinHeight(dp(40)); button.setPadding(dp(14), 0, dp(14), 0); button.setStateListAnimator(null);
        if (primary) { button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(205, 232, 221))); button.setTextColor(Color.rgb(16, 27, 24)); }
        button.setOnClickListener(view -> onClick.run()); return button;
    }
}
