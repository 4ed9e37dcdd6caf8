/*
 * Builds a TV catalog home screen entirely in code and keeps it in step with several data sources.
 * reload merges the portal, remote and local catalogs on a single worker thread into `library`,
 * and the periodic portal sync later replaces the portal part of it. render then merges library
 * titles, portal browse pages, cloud-saved titles and online search hits into entries, filters and
 * orders them, and lays them out as rows of horizontal RecyclerViews. Focusing a card updates the
 * hero panel after a short delay; Play, Details and card clicks hand off to a details dialog or to
 * the player activity. Background results carry a version or generation number captured at launch,
 * and the UI thread drops any result whose counter has moved on. onResume and onPause start and
 * stop a one-minute portal poll.
 */
package com.seltavel.cinema;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavel.cinema.update.UpdateManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** TV home screen: browses the catalog with rows, filters, search and quick playback. */
public final class MainActivity extends Activity {
    /**
     * Vertical container inside browseScroll holding every row heading and row RecyclerView, or
     * the single message screen; clearRows empties it.
     */
    private LinearLayout content;
    private ScrollView browseScroll;
    /**
     * Rows keyed by heading in insertion order; render compares this key order with the wanted row
     * names to decide between updating rows in place and rebuilding them all.
     */
    private final Map<String, BrowseRow> rows = new LinkedHashMap<>();
    /**
     * Stable RecyclerView ids per entry key, shared by every row, so one title gets the same id
     * wherever it appears and keeps it for the activity's lifetime.
     */
    private final Map<String, Long> cardIds = new HashMap<>();
    /**
     * Next id handed out by cardIds; the first key seen gets 1, the next new key 2, and so on.
     */
    private long nextCardId = 1L;
    /**
     * Single status line below the rows; many flows write progress or error text here.
     */
    private TextView feedback;
    /**
     * Poster loader shared by cards and the hero; schedule() is called before each frame and when
     * a card gains focus.
     */
    private PosterLoader art;

    /**
     * One card's data: key identifies the title across sources and drives deduplication and
     * DiffUtil identity. normalized is the searchable and sortable title form. cloudFallback marks
     * titles whose metadata came from the cloud copy, which forces a details fetch before use.
     * cloudIdentity stays empty until render matches the entry with a cloud definition.
     */
    private record Entry(Catalog.Title title, String namespace, String key, String normalized,
                         CatalogSignals.Info info, boolean cloudFallback, String cloudIdentity) {
        /**
         * Builds an entry that has not been matched with a cloud definition, so cloudIdentity is
         * empty.
         */
        Entry(Catalog.Title title, String namespace, String key, String normalized,
              CatalogSignals.Info info, boolean cloudFallback) {
            this(title, namespace, key, normalized, info, cloudFallback, "");
        }

        /**
         * Shortcut for titles without catalog signals.
         */
        Entry(Catalog.Title title, String namespace) {
            this(title, namespace, CatalogSignals.Info.EMPTY);
        }

        /**
         * Derives the key as namespace, a slash and the title id; for example namespace local and
         * id 42 give local/42. It also normalizes the display title and marks the entry as not
         * coming from the cloud.
         */
        Entry(Catalog.Title title, String namespace, CatalogSignals.Info info) {
            this(title, namespace, namespace + "/" + title.id(), CatalogFilters.normalize(title.title()),
                    info, false);
        }

        /**
         * Recomputed from the credits on every call, so the many genre filters in render each pay
         * for it again.
         */
        List<CatalogGenres.Genre> genres() {
            return CatalogGenres.fromCredits(info.credits());
        }
    }

    /**
     * A row to show; direct selects the wide playback card, which shows the next episode and plays
     * movies straight from a click.
     */
    private record RowSpec(String name, List<Entry> entries, boolean direct) {
    }

    /**
     * Keeps a row's views and adapter so later renders can diff new entries into it instead of
     * recreating it.
     */
    private record BrowseRow(TextView heading, RecyclerView view, CardAdapter adapter) {}

    /**
     * Reads the saved catalogs and imports new ones; reload, settings and the document picker all
     * go through it.
     */
    private CatalogIO io;
    /**
     * True only between onResume and onPause; it gates polling, quick play, sync rendering and
     * cloud-change refreshes.
     */
    private boolean active;
    private UpdateManager updater;
    /**
     * Elapsed-realtime start of onCreate, used only for the load-time log line.
     */
    private long openedAt;
    /**
     * Main-thread handler that carries the delayed poll; queueSync keeps at most one poll pending
     * on it.
     */
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    /**
     * A timed poll is never forced, so it stays silent in the status line unless it fails.
     */
    private final Runnable poll = () -> syncPortal(false);
    /**
     * Runs reload, browse pages, details, search, imports and video adds one at a time, so they
     * run in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Separate thread for portal home syncs, so a sync never waits behind a slow details or browse
     * request on worker.
     */
    private final ExecutorService syncWorker = Executors.newSingleThreadExecutor();
    /**
     * Set once any library load has published; onResume then renders the cached library instead of
     * reloading.
     */
    private boolean libraryReady;
    /**
     * News and list modes are mutually exclusive screen modes set by the tab handlers; both off
     * means the browse view.
     */
    private boolean newsMode;
    private boolean listMode;
    /**
     * Single-flight flag for details, progress pulls and quick play; while true, new requests are
     * refused and render leaves the status text alone.
     */
    private boolean loadingDetails;
    /**
     * Not read or written in any of the activity's methods.
     */
    private boolean triedPortal;
    /**
     * Prevents overlapping portal syncs; it is cleared on both the success and the failure
     * callback.
     */
    private boolean syncInFlight;
    /**
     * Incremented by every reload and by onDestroy; a reload publishes only if its captured value
     * still matches.
     */
    private int generation;
    /**
     * Read on a worker thread in searchPortal, hence volatile; every text change or navigation
     * bumps it to invalidate pending online searches.
     */
    private volatile int searchVersion;
    /**
     * Wall-clock time of the last successful portal sync, persisted so the one-minute interval
     * survives restarts.
     */
    private long lastSync;
    /**
     * Sync state shown after the title count; render hides the status line when this is empty or
     * starts with the up-to-date wording.
     */
    private String syncStatus = "";

    /**
     * Creates the helpers first because the view building below uses art and the filter state. It
     * then builds the whole view tree, registers the cloud listener and, last, imports a video
     * passed in by a VIEW intent.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updater = new UpdateManager(this, "tv");
        openedAt = SystemClock.elapsedRealtime();
        io = new CatalogIO(this);
        art = new PosterLoader(this);
        try {
            // Each of the three ints defaults to 0 when never saved, giving all types, all
            // progress states and recommended order.
            options = new CatalogFilters.Options(getPreferences(MODE_PRIVATE).getInt("filterType", 0),
                    getPreferences(MODE_PRIVATE).getInt("filterStatus", 0),
                    getPreferences(MODE_PRIVATE).getInt("filterOrder", 0));
        } catch (IllegalArgumentException ignored) {
            // Invalid stored filters keep the defaults.
        }
        // A value of 0 means never synced, which makes the first remainingSyncDelay return 0 and
        // syncs right away.
        lastSync = getPreferences(MODE_PRIVATE).getLong("lastPortalSync", 0L);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout root = column();
        root.setPadding(dp(32), dp(16), dp(32), dp(16));
        root.setBackgroundColor(Color.rgb(10, 13, 17));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.cinema_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_START);
        mark.setContentDescription("Acme Cinema");
        LinearLayout.LayoutParams brand = new LinearLayout.LayoutParams(dp(44), dp(44));
        brand.rightMargin = dp(16);
        top.addView(mark, brand);
        // Created early but added last, after the spacer, so the profile label sits at the far
        // right; the label is cut with an ellipsis beyond 92dp.
        profileButton = nav(CloudAccount.get(this).label(), this::accounts);
        profileButton.setMaxWidth(dp(92));
        profileButton.setEllipsize(TextUtils.TruncateAt.END);
        profileButton.setSingleLine();
        // navigate takes type and status: Inicio is all types, Películas type 1, Series type 2,
        // and Continuar is status 1, which navigate pairs with most-recent ordering.
        homeTab = nav("Inicio", () -> navigate(0, 0));
        movieTab = nav("Películas", () -> navigate(1, 0));
        seriesTab = nav("Series", () -> navigate(2, 0));
        continueTab = nav("Continuar", () -> navigate(0, 1));
        newsTab = nav("Novedades", this::showNews);
        listTab = nav("Mi lista", this::showMyList);
        top.addView(homeTab);
        top.addView(movieTab);
        top.addView(seriesTab);
        // Cancels any pending quick play first, so a preparation that finishes later cannot launch
        // the player over the live TV screen.
        Button liveTab = nav("TV", () -> {
            cancelQuickPlay();
            startActivity(new Intent(this, LiveActivity.class));
        });
        liveTab.setContentDescription("TV en vivo");
        top.addView(liveTab);
        top.addView(newsTab);
        top.addView(listTab);
        searchTab = nav("Buscar", this::showSearch);
        top.addView(searchTab);
        // Zero-width, weight-1 spacer that pushes the filter, options and profile buttons to the
        // right edge.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, dp(44), 1));
        filterButton = nav("Filtrar", this::filters);
        // Changes the LayoutParams object nav already attached, before the button is added, fixing
        // the width at 90dp whatever the active-filter count in the label.
        filterButton.getLayoutParams().width = dp(90);
        top.addView(filterButton);
        Button optionsButton = nav("···", this::more);
        optionsButton.setContentDescription("Opciones");
        top.addView(optionsButton);
        top.addView(profileButton);
        root.addView(top);

        searchInput = new EditText(this);
        searchInput.setSingleLine();
        searchInput.setTextColor(Color.WHITE);
        searchInput.setTextSize(18);
        searchInput.setHintTextColor(Color.rgb(175, 182, 190));
        searchInput.setHint("Buscar películas o series");
        searchInput.setPadding(dp(14), dp(6), dp(14), dp(6));
        searchInput.setBackground(shape(Color.rgb(28, 33, 39), Color.rgb(65, 77, 81)));
        // -1 is MATCH_PARENT; the bar spans the full width at 48dp high.
        LinearLayout.LayoutParams searchParams =
                new LinearLayout.LayoutParams(-1, dp(48));
        searchParams.topMargin = dp(12);
        searchParams.bottomMargin = dp(12);
        searchBar = new LinearLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 with zero width lets the input take whatever width the clear button leaves.
        searchBar.addView(searchInput, new LinearLayout.LayoutParams(0, -1, 1));
        // Clearing the text goes through the TextWatcher below, which resets the search state and
        // re-renders.
        Button clear = nav("Borrar", () -> searchInput.setText(""));
        searchBar.addView(clear);
        searchBar.setVisibility(View.GONE);
        root.addView(searchBar, searchParams);
        // Needs filterButton and every tab button, all created above, because it sets their labels
        // and selection.
        updateFilterButton();

        // Horizontal genre strip, shown only while a type or genre filter is active.
        genreScroll = new HorizontalScrollView(this);
        genreScroll.setHorizontalScrollBarEnabled(false);
        genreScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        genreScroll.setVisibility(View.GONE);
        genreChoices = new LinearLayout(this);
        genreChoices.setGravity(Gravity.CENTER_VERTICAL);
        genreChoices.setPadding(dp(2), dp(2), dp(2), dp(2));
        genreScroll.addView(genreChoices);
        LinearLayout.LayoutParams genreParams =
                new LinearLayout.LayoutParams(-1, dp(48));
        genreParams.topMargin = dp(4);
        root.addView(genreScroll, genreParams);

        // Hero panel for the focused title: backdrop on the right, text and actions on the left.
        featurePanel = new FrameLayout(this);
        featurePanel.setVisibility(View.GONE);
        // Root padding is 32dp on each side. At 1920 px and density 2 this gives 1920 - 128 = 1792
        // px; the backdrop then takes 72% (1290 px) on the right and the text column 61% (1093 px)
        // on the left, so they overlap and the shade below covers the overlap.
        int contentWidth = getResources().getDisplayMetrics().widthPixels - dp(64);
        featurePoster = new ImageView(this);
        featurePoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        featurePoster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        featurePanel.addView(featurePoster, new FrameLayout.LayoutParams(
                Math.round(contentWidth * .72f), -1, Gravity.RIGHT));
        // Runs from the opaque page colour through a nearly opaque one to transparent, so the
        // left-hand text stays readable over the backdrop.
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(10, 13, 17), Color.argb(240, 10, 13, 17), Color.TRANSPARENT}));
        featurePanel.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        // Fades the bottom of the panel into the page colour so the backdrop blends into the rows
        // beneath.
        View bottomFade = new View(this);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.rgb(10, 13, 17)}));
        featurePanel.addView(bottomFade, new FrameLayout.LayoutParams(-1, -1));
        featureWords = column();
        featureWords.setGravity(Gravity.CENTER_VERTICAL);
        featureWords.setPadding(dp(6), dp(10), dp(12), dp(10));
        featurePanel.addView(featureWords, new FrameLayout.LayoutParams(
                Math.round(contentWidth * .61f), -1, Gravity.LEFT));
        featureTitle = text("", 38);
        featureTitle.setTypeface(null, Typeface.BOLD);
        featureTitle.setMaxLines(2);
        featureTitle.setEllipsize(TextUtils.TruncateAt.END);
        featureWords.addView(featureTitle);
        featureMeta = text("", 14);
        featureMeta.setTextColor(Color.rgb(209, 215, 215));
        featureMeta.setPadding(0, dp(5), 0, dp(5));
        featureMeta.setSingleLine();
        featureMeta.setEllipsize(TextUtils.TruncateAt.END);
        featureWords.addView(featureMeta);
        featureDescription = text("", 15);
        featureDescription.setTextColor(Color.rgb(210, 215, 217));
        featureDescription.setMaxLines(2);
        featureDescription.setEllipsize(TextUtils.TruncateAt.END);
        featureWords.addView(featureDescription);
        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(12), 0, 0);
        featureWords.addView(actions);
        // Reads featured at click time, so the button always acts on whatever the hero currently
        // shows.
        featurePlay = nav("Reproducir", () -> {
            if (featured != null) quickPlay(featured);
        });
        // A generated id is needed so that pressing down from the home tab can target this button.
        featurePlay.setId(View.generateViewId());
        homeTab.setNextFocusDownId(featurePlay.getId());
        featurePlay.setTextColor(Color.rgb(10, 13, 17));
        featurePlay.setTypeface(null, Typeface.BOLD);
        // StateListDrawable uses the first state that matches, so a button that is both focused
        // and pressed shows the focused look.
        StateListDrawable play = new StateListDrawable();
        play.addState(new int[]{android.R.attr.state_focused},
                shape(Color.rgb(240, 244, 241), Color.rgb(167, 223, 201)));
        play.addState(new int[]{android.R.attr.state_pressed},
                shape(Color.rgb(193, 239, 219), Color.rgb(193, 239, 219)));
        play.addState(new int[]{}, shape(Color.rgb(240, 244, 241), Color.rgb(240, 244, 241)));
        featurePlay.setBackground(play);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(-2, dp(44));
        playParams.rightMargin = dp(10);
        actions.addView(featurePlay, playParams);
        Button details = nav("Ver detalles", () -> {
            if (featured != null) details(featured);
        });
        StateListDrawable detailBackground = new StateListDrawable();
        detailBackground.addState(new int[]{android.R.attr.state_focused},
                shape(Color.rgb(44, 49, 54), Color.rgb(240, 244, 241)));
        detailBackground.addState(new int[]{},
                shape(Color.argb(220, 44, 49, 54), Color.argb(220, 44, 49, 54)));
        details.setBackground(detailBackground);
        actions.addView(details);
        // 208dp is the height without the genre strip; updateGenres switches between this and
        // 136dp.
        LinearLayout.LayoutParams featureParams = new LinearLayout.LayoutParams(-1, dp(208));
        featureParams.topMargin = dp(10);
        featureParams.bottomMargin = dp(4);
        root.addView(featurePanel, featureParams);

        searchInput.setContentDescription("Buscar películas o series");
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            // Runs for every edit, including those made in code, unless a navigation method has
            // set changingNavigation.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Navigation methods clear the text themselves and reset the search state before
                // rendering, so this guard stops a second, delayed render.
                if (changingNavigation) return;
                filter = CatalogFilters.normalize(s.toString());
                // The bump makes any in-flight searchPortal drop its result, and clearing
                // searchHits hides online results for the previous text at once.
                searchVersion++;
                searchHits.clear();
                // Removes the pending debounce so only the last keystroke's render runs.
                searchHandler.removeCallbacksAndMessages(null);
                // Clearing browseKey and bumping browseVersion makes the next render treat the
                // query as a new browse scope and restart paging at page 1.
                browseVersion++; browseKey = ""; browseLoading = false;
                // Debounce: each keystroke restarts the wait before the screen is rebuilt.
                searchHandler.postDelayed(() -> {
                    render();
                    // Online search needs at least 2 characters and a configured portal; it
                    // receives the version current when the delay fires.
                    if (filter.length() >= 2 && PortalClient.configured(MainActivity.this)) searchPortal(filter, searchVersion);
                }, filter.length() >= 2 ? 350 : 120);
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        // Fills the space between the header and the footer, because it has zero height and weight
        // 1.
        browseScroll = new ScrollView(this);
        browseScroll.setFillViewport(true);
        content = column();
        browseScroll.addView(content);
        root.addView(browseScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Shown by updateBrowseControl only while browsing with pages left or a load running.
        browseMoreButton = nav("Cargar más títulos", this::loadBrowse);
        browseMoreButton.setVisibility(View.GONE);
        root.addView(browseMoreButton);
        feedback = text("", 14);
        feedback.setTextColor(Color.rgb(184, 217, 203));
        root.addView(feedback);
        setContentView(root);
        // Paired with unlisten in onDestroy; cloudChanged ignores events while the activity is
        // paused.
        CloudSync.get(this).listen(cloudChanged);
        homeTab.requestFocus();
        // Let the poster loader pick up newly visible cards before every frame.
        root.getViewTreeObserver().addOnPreDrawListener(() -> {
            // Returning true below lets every frame draw; the listener only gives the loader a
            // chance to bind newly visible posters.
            art.schedule();
            return true;
        });

        // Lets another app open a video here; addVideo imports it on the worker and reloads.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            addVideo(getIntent().getData());
        }
    }

    /**
     * Runs on first start and after returning from the player or a dialog.
     */
    @Override protected void onResume() {
        super.onResume();
        active = true;
        updater.onResume(true);
        CloudSync.get(this).enter();
        // Progress may have changed while paused, so the bump makes each row's adapter redraw its
        // progress bars after the next diff.
        progressRevision++;
        // The first resume loads the library; later resumes render from memory and only re-arm
        // polling for the remaining part of the minute.
        if (libraryReady) {
            render();
            queueSync(remainingSyncDelay());
        } else {
            reload();
        }
    }

    /**
     * Ends the active window. Cancelling quick play and removing the poll stop background work
     * from starting the player or a sync while the screen is hidden.
     */
    @Override protected void onPause() {
        active = false;
        if (updater != null) updater.onPause();
        cancelQuickPlay();
        CloudSync.get(this).leave();
        syncHandler.removeCallbacks(poll);
        super.onPause();
    }

    /**
     * Time until one minute has passed since the last sync. Synced 45 s ago gives 15000 ms; 90 s
     * ago gives 0. A negative age, from the clock moving back, also gives 0.
     */
    private long remainingSyncDelay() {
        long age = System.currentTimeMillis() - lastSync;
        return age < 0 ? 0 : Math.max(0, 60_000L - age);
    }

    /**
     * Removes the earlier post first so at most one poll is pending; nothing is posted while
     * paused or without a portal.
     */
    private void queueSync(long delay) {
        syncHandler.removeCallbacks(poll);
        if (active && PortalClient.configured(this)) {
            syncHandler.postDelayed(poll, delay);
        }
    }

    /**
     * Each call bumps generation, so if two reloads overlap only the result of the later one is
     * published; because worker is single-threaded they also finish in order.
     */
    private void reload() {
        if (isFinishing() || isDestroyed()) return;
        int version = ++generation;
        feedback.setText("Cargando tu biblioteca…");
        worker.execute(() -> {
            List<Entry> found = new ArrayList<>();
            String notice = "";
            boolean hadPortal = false;
            // Sources in order: portal, remote catalog, local catalog.
            for (int source = 0; source < 3; source++) try {
                // Source 0 is the portal, 1 the remote catalog and 2 the local catalog. Each sits
                // in its own try, so one failing source only sets the notice and the rest still
                // load; a null catalog is skipped without a notice.
                Catalog catalog = source == 0 ? io.portal() : source == 1 ? io.remote() : io.local();
                // Records whether the portal supplied any titles, which decides how soon the first
                // sync runs.
                if (source == 0 && catalog != null && !catalog.titles.isEmpty()) hadPortal = true;
                if (catalog != null) {
                    for (Catalog.Title title : catalog.titles) {
                        // Each title keeps its own catalog signals, or EMPTY when the catalog has
                        // none for its id.
                        found.add(new Entry(title, catalog.namespace,
                                catalog.signals.getOrDefault(title.id(), CatalogSignals.Info.EMPTY)));
                    }
                }
            } catch (Exception ignored) {
                notice = "Una fuente guardada no pudo abrirse. Puedes volver a añadirla en Mi catálogo.";
            }
            String finalNotice = notice;
            boolean portalTitles = hadPortal;
            runOnUiThread(() -> {
                // Only the newest reload may publish its result.
                if (isFinishing() || isDestroyed() || version != generation) return;
                // The library is replaced only on the UI thread, which is the only thread that
                // reads it.
                library.clear();
                library.addAll(found);
                libraryReady = true;
                render();
                feedback.setText(finalNotice);
                Log.i("CinemaPerf", "libraryReady ms="
                        + (SystemClock.elapsedRealtime() - openedAt) + " titles=" + library.size());
                // Without portal titles the sync is queued at once instead of waiting for the rest
                // of the minute.
                queueSync(portalTitles ? remainingSyncDelay() : 0L);
            });
        });
    }

    /**
     * Type, progress status and order indexes, matching the spinner positions in filters(); all
     * zero is the unfiltered home view.
     */
    private CatalogFilters.Options options = new CatalogFilters.Options(0, 0, 0);
    private Button filterButton;
    private LinearLayout searchBar;
    private FrameLayout featurePanel;
    private LinearLayout featureWords;
    private ImageView featurePoster;
    private TextView featureTitle;
    private TextView featureMeta;
    private TextView featureDescription;
    private HorizontalScrollView genreScroll;
    private LinearLayout genreChoices;
    private Button featurePlay;
    private Button browseMoreButton;
    /**
     * Null means all genres.
     */
    private CatalogGenres.Genre genre;
    /**
     * The entry shown in the hero; the Play and Details buttons act on it, and setting it to null
     * makes the next render choose a new one.
     */
    private Entry featured;
    /**
     * Delays hero updates after card focus; onDestroy clears it.
     */
    private final Handler featureHandler = new Handler(Looper.getMainLooper());
    /**
     * Merged catalog entries from reload and syncPortal; only the UI thread changes it.
     */
    private final List<Entry> library = new ArrayList<>();
    /**
     * Normalized search text; when empty every entry matches, because contains("") is always true.
     */
    private String filter = "";
    /**
     * Watch-progress snapshot recreated by each render; Card.bind and showFeature read it, and
     * showFeature does nothing until the first one exists.
     */
    private WatchStore.Snapshot history;
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private EditText searchInput;
    private Button homeTab;
    private Button movieTab;
    private Button seriesTab;
    private Button continueTab;
    private Button newsTab;
    private Button listTab;
    private Button searchTab;
    private Button profileButton;
    /**
     * Results of the latest online search, shown in addition to local matches while the filter is
     * non-empty.
     */
    private final List<Entry> searchHits = new ArrayList<>();
    /**
     * Set around the programmatic text clearing in the navigation methods so the TextWatcher
     * ignores it.
     */
    private boolean changingNavigation;
    /**
     * Portal browse results for browseKey, accumulated page by page without duplicate keys.
     */
    private final List<Entry> browseEntries = new ArrayList<>();
    /**
     * Shared by all rows so a card view freed in one row can be reused by another.
     */
    private final RecyclerView.RecycledViewPool cards = new RecyclerView.RecycledViewPool();
    /**
     * Empty while not browsing; otherwise the scope, type, genre and query the current pages
     * belong to.
     */
    private String browseKey = "";
    private int browsePage;
    /**
     * -1 until the first page reports the source's total count.
     */
    private long browseTotal = -1;
    /**
     * True while the portal says more pages exist, and also before the first page of a new scope.
     */
    private boolean browseMore;
    private boolean browseLoading;
    private boolean browseFailed;
    private String browseProblem = "";
    /**
     * Bumped whenever the browse scope resets; page callbacks compare it with the value captured
     * at launch.
     */
    private volatile int browseVersion;
    /**
     * Genre list the strip was last built from, so unchanged lists only update the selection.
     */
    private List<CatalogGenres.Genre> genreOptions = Collections.emptyList();
    /**
     * Strip buttons keyed by genre, with the null key holding the all-genres button.
     */
    private final Map<CatalogGenres.Genre, Button> genreButtons = new LinkedHashMap<>();

    /**
     * Builds a fresh WatchStore for the entry each time; nothing is cached.
     */
    private WatchStore store(Entry entry) {
        return new WatchStore(this, entry.namespace, entry.title);
    }

    /**
     * Rebuilds the screen from state in one pass: reset or start browse paging, merge cloud
     * titles, filter, sort, choose the hero, then update or rebuild the rows. Early returns cover
     * the no-profile list, the empty library, no matches and news without signals. Every filter,
     * tab, sync and search change ends up here, so it must stay cheap to call repeatedly.
     */
    private void render() {
        if (feedback != null) feedback.setVisibility(View.VISIBLE);
        if (content == null) return;
        boolean browsing = usesFullCatalog();
        // Browse pages belong to one query/scope; drop them as soon as that key changes.
        if (!browsing && !browseKey.isEmpty()) {
            browseVersion++;
            browseKey = "";
            browseLoading = false;
            browseEntries.clear();
        }
        // A changed scope discards the old pages and asks for page 1; since loadBrowse is
        // asynchronous, this render shows only non-portal titles until that page arrives.
        if (browsing && !browseKey.equals(currentBrowseKey())) {
            browseVersion++;
            browseKey = currentBrowseKey();
            browseEntries.clear(); browsePage = 0; browseTotal = -1; browseMore = true;
            browseLoading = false; browseFailed = false;
            loadBrowse();
        }
        // Called with 0 here so the button state is right even on the early-return screens; the
        // real count is set at the end.
        updateBrowseControl(0);
        long started = SystemClock.elapsedRealtime();
        // A new snapshot each time, so cards and the hero reflect progress saved by the player
        // since the last render.
        history = new WatchStore.Snapshot(this);
        List<Entry> entries = new ArrayList<>(library);
        CloudAccount account = CloudAccount.get(this);
        String scope = account.scope();
        if (browsing) {
            // While browsing, the portal's home titles give way to the server-side query results,
            // so portal content follows the filters.
            entries.removeIf(entry -> entry.title.portal());
            entries.addAll(browseEntries);
        }
        // listTitles are the definitions saved to the profile's list; titles() adds further cloud
        // titles, which are merged but do not count as listed.
        List<CloudTitleCodec.Definition> scopedDefinitions = CloudSync.get(this).listTitles();
        List<CloudTitleCodec.Definition> cloudTitles = new ArrayList<>(scopedDefinitions);
        cloudTitles.addAll(CloudSync.get(this).titles());
        Set<String> inMyList = new HashSet<>();
        // Keys of the titles saved to the profile's list.
        for (CloudTitleCodec.Definition saved : scopedDefinitions) {
            inMyList.add(saved.namespace() + "/" + saved.identity());
        }
        // known maps the cloud-side namespace plus title id to an entry index. knownByTitle is the
        // fallback key: namespace, the series flag (true or false) and the normalized display
        // name, which matches the same title under a different id.
        Map<String, Integer> known = new HashMap<>();
        Map<String, Integer> knownByTitle = new HashMap<>();
        for (int index = 0; index < entries.size(); index++) {
            Entry entry = entries.get(index);
            // Maps the entry's namespace into the namespace the cloud uses for this profile, so
            // local and cloud keys can be compared.
            String live = account.namespace(entry.namespace, entry.title.portal(), scope);
            known.put(live + "/" + entry.title.id(), index);
            knownByTitle.put(live + "/" + entry.title.series() + "/"
                    + CatalogFilters.normalize(EpisodeSelection.name(entry.title)), index);
        }
        for (CloudTitleCodec.Definition saved : cloudTitles) {
            String semanticKey = saved.namespace() + "/" + saved.title().series() + "/"
                    + CatalogFilters.normalize(EpisodeSelection.name(saved.title()));
            // The id match is tried first; the name match is used only when ids differ.
            Integer index = known.get(saved.namespace() + "/" + saved.title().id());
            if (index == null) index = knownByTitle.get(semanticKey);
            if (index == null) {
                index = entries.size();
                // Titles only known to the cloud get an entry of their own.
                entries.add(new Entry(saved.title(), saved.namespace(),
                        saved.namespace() + "/cloud-" + saved.identity(),
                        CatalogFilters.normalize(saved.title().title()),
                        CatalogSignals.Info.EMPTY, true, saved.identity()));
                // Registering the new entry under both keys makes a later definition of the same
                // title merge into it instead of adding another card.
                known.put(saved.namespace() + "/" + saved.title().id(), index);
                knownByTitle.put(semanticKey, index);
            } else {
                // Key, namespace and signals stay local, so the card's identity and DiffUtil key
                // do not change; only the title metadata may come from the cloud.
                Entry local = entries.get(index);
                WatchStore.Summary cloudProgress =
                        history.summary(saved.namespace(), saved.title());
                WatchStore.Summary localProgress = history.summary(local.namespace, local.title);
                // Strictly newer cloud progress wins; on a tie the local title is kept.
                boolean cloudMetadataIsCurrent =
                        cloudProgress.latest() > localProgress.latest();
                // Prefer the cloud copy of the title when it carries newer progress.
                entries.set(index, new Entry(cloudMetadataIsCurrent ? saved.title() : local.title,
                        local.namespace, local.key, local.normalized, local.info,
                        cloudMetadataIsCurrent || local.cloudFallback, saved.identity()));
            }
        }
        // Uses the identity recorded by the merge above, or derives one from the title for entries
        // no cloud definition matched.
        Predicate<Entry> inMyListFilter = entry -> inMyList.contains(account.namespace(entry.namespace,
                entry.title.portal(), scope) + "/" + (entry.cloudIdentity.isEmpty()
                ? CloudTitleCodec.identity(entry.title) : entry.cloudIdentity));
        // Runs before the early returns, so the genre strip and hero size always follow the
        // current filters.
        updateGenres(entries);
        // My list needs a profile; without one the screen only offers the profile picker.
        if (listMode && scope.isEmpty()) {
            clearRows();
            featurePanel.setVisibility(View.GONE);
            content.addView(text("Tu lista, en todos tus TV.", 30));
            content.addView(text("Elige un perfil para guardar las películas y series que quieras ver.", 19));
            content.addView(button("Elegir perfil", this::accounts));
            return;
        }
        // The onboarding screen appears only when nothing at all is available and no list or
        // browse view is active.
        if (!browsing && !listMode && entries.isEmpty() && searchHits.isEmpty()) {
            clearRows();
            featurePanel.setVisibility(View.GONE);
            TextView opening = text("Tu cine, a tu ritmo.", 34);
            opening.setTypeface(null, Typeface.BOLD);
            opening.setPadding(0, dp(42), 0, dp(12));
            content.addView(opening);
            TextView message = text("Abre un vídeo propio o añade una fuente compatible.\n"
                    + "Recordaré el capítulo y el minuto donde lo dejes.", 20);
            message.setLineSpacing(dp(5), 1);
            content.addView(message);
            LinearLayout onboardingActions = new LinearLayout(this);
            onboardingActions.setPadding(0, dp(25), 0, 0);
            onboardingActions.addView(button("Abrir un vídeo", () -> pick(true)));
            onboardingActions.addView(button("Añadir catálogo", this::settings));
            content.addView(onboardingActions);
            return;
        }
        List<Entry> visible = new ArrayList<>();
        // Plain substring match on normalized titles; online hits are then appended unless an
        // entry with the same key is already visible.
        for (Entry entry : entries) if (entry.normalized.contains(filter)) visible.add(entry);
        if (!filter.isEmpty()) {
            for (Entry hit : searchHits) {
                if (visible.stream().noneMatch(entry -> entry.key.equals(hit.key))) visible.add(hit);
            }
        }
        if (listMode) visible.removeIf(inMyListFilter.negate());
        // CatalogFilters.accepts judges the type and progress filters from the series flag and
        // this entry's progress summary.
        visible.removeIf(entry -> {
            WatchStore.Summary progress = history.summary(entry.namespace, entry.title);
            return !CatalogFilters.accepts(entry.title.series(), progress.latest(),
                    progress.recommended(), options);
        });
        if (genre != null) visible.removeIf(entry -> !entry.genres().contains(genre));

        if (visible.isEmpty()) {
            clearRows();
            featurePanel.setVisibility(View.GONE);
            // Messages in priority order: browse failure, browse loading, more pages to fetch,
            // empty list, no matches without a genre, no matches in the chosen genre.
            content.addView(text(browsing && browseFailed
                    ? "No se pudo cargar el catálogo." : browsing && browseLoading
                    ? "Cargando el catálogo completo…" : browsing && browseMore
                    ? "Hay más páginas por consultar." : listMode && scopedDefinitions.isEmpty()
                    ? "Tu lista empieza con una buena historia." : genre == null
                    ? "No hay títulos con esta búsqueda y estos filtros."
                    : "No hay títulos de " + genre.label + " con estos filtros.", 26));
            content.addView(text(listMode && scopedDefinitions.isEmpty()
                    ? "Abre una película o serie y pulsa «Mi lista» para guardarla en este perfil."
                    : browsing && browseFailed
                    ? "Revisa el aviso de conexión y pulsa «Reintentar carga»."
                    : browsing && browseMore
                    ? "Pulsa «Cargar más títulos» para seguir buscando coincidencias."
                    : "Puedes cambiar los filtros para ver más resultados.", 18));
            if (genre != null) content.addView(button("Ver todos los géneros", () -> selectGenre(null)));
            // With an empty list the action returns to the home view; otherwise it clears every
            // filter, genre included.
            content.addView(button(listMode && scopedDefinitions.isEmpty()
                    ? "Explorar biblioteca" : "Quitar filtros", () -> {
                if (listMode && scopedDefinitions.isEmpty()) navigate(0, 0);
                else applyFilters(new CatalogFilters.Options(0, 0, 0), null);
            }));
            if (!filter.isEmpty()) content.addView(button("Borrar búsqueda",
                    () -> searchInput.setText("")));
            // While browsing the footer shows page counts; otherwise it reports zero titles with
            // the active filter description.
            if (browsing) updateBrowseControl(0);
            else feedback.setText("0 títulos · " + filterDescription());
            return;
        }

        // Order 0 keeps merge order, 1 sorts by normalized title, 2 puts the most recently watched
        // first and breaks ties by title.
        if (options.order() == 1) {
            visible.sort(Comparator.comparing(Entry::normalized));
        } else if (options.order() == 2) {
            visible.sort(Comparator.comparingLong(
                    (Entry entry) -> history.summary(entry.namespace, entry.title).latest()).reversed()
                    .thenComparing(Entry::normalized));
        }
        // Started titles (latest above 0) that still have a recommended episode, most recent first
        // whatever the chosen order.
        List<Entry> continueWatching = new ArrayList<>();
        for (Entry entry : visible) {
            WatchStore.Summary progress = history.summary(entry.namespace, entry.title);
            if (progress.latest() > 0 && progress.recommended() >= 0) continueWatching.add(entry);
        }
        continueWatching.sort(Comparator.comparingLong(
                (Entry entry) -> history.summary(entry.namespace, entry.title).latest()).reversed());
        // Up to 60 titles with a positive rank, highest first; the home view shows only the first
        // 16.
        List<Entry> additions = visible.stream().filter(entry -> entry.info.rank() > 0)
                .sorted(Comparator.comparingLong((Entry entry) -> entry.info.rank()).reversed())
                .limit(60).collect(Collectors.toList());
        // Up to 40 series whose episode-change value is positive, the largest first.
        List<Entry> episodeUpdates = visible.stream()
                .filter(entry -> entry.title.series() && entry.info.episodeChange() > 0)
                .sorted(Comparator.comparingLong(
                        (Entry entry) -> entry.info.episodeChange()).reversed())
                .limit(40).collect(Collectors.toList());
        if (newsMode && additions.isEmpty() && episodeUpdates.isEmpty()) {
            clearRows();
            featurePanel.setVisibility(View.GONE);
            content.addView(text("Las novedades aparecerán al comprobar el catálogo.", 22));
            content.addView(button("Actualizar ahora", this::refreshPortal));
            feedback.setText(syncStatus);
            return;
        }

        // The current hero stays if it is still visible; otherwise news shows its top addition,
        // and other views the first title in progress or else the first visible title. visible is
        // never empty here, so get(0) has an element.
        Entry spotlight = featured == null ? null : visible.stream()
                .filter(entry -> entry.key.equals(featured.key)).findFirst().orElse(null);
        if (spotlight == null) spotlight = newsMode && !additions.isEmpty() ? additions.get(0)
                : continueWatching.isEmpty() ? visible.get(0) : continueWatching.get(0);
        showFeature(spotlight);

        // Row choice by mode: list, news, single genre, a type filter with neither progress filter
        // nor search, or the home mix.
        List<RowSpec> wanted = new ArrayList<>();
        if (listMode) {
            wanted.add(new RowSpec("Mi lista · " + account.label(), visible, false));
        } else if (newsMode) {
            wanted.add(new RowSpec("Últimas incorporaciones", additions, false));
            wanted.add(new RowSpec("Series con nuevos episodios", episodeUpdates, false));
        } else if (genre != null) {
            wanted.add(new RowSpec(genre.label, visible, false));
        } else if (options.type() > 0 && options.status() == 0
                && filter.isEmpty()) {
            List<CatalogGenres.Genre> available = CatalogGenres.available(
                    visible.stream().map(Entry::genres).collect(Collectors.toList()));
            int genreRows = 0;
            for (CatalogGenres.Genre candidate : available) {
                if (candidate == CatalogGenres.Genre.UNCLASSIFIED || genreRows >= 6) continue;
                wanted.add(new RowSpec(candidate.label, visible.stream()
                        .filter(entry -> entry.genres().contains(candidate)).collect(Collectors.toList()), false));
                genreRows++;
            }
            wanted.add(new RowSpec(options.type() == 1 ? "Todas las películas" : "Todas las series",
                    visible, false));
        } else {
            // Only this row uses the direct playback card.
            wanted.add(new RowSpec("Continuar viendo", continueWatching, true));
            List<Entry> saved = visible.stream().filter(inMyListFilter).collect(Collectors.toList());
            wanted.add(new RowSpec("Mi lista", saved, false));
            wanted.add(new RowSpec("Últimas incorporaciones", additions.stream()
                    .limit(16).collect(Collectors.toList()), false));
            List<Entry> drama = visible.stream().filter(entry -> entry.title.series()
                    && entry.genres().contains(CatalogGenres.Genre.DRAMA)).collect(Collectors.toList());
            // Each genre row on home needs at least 4 titles; fewer drops the row.
            if (drama.size() >= 4) wanted.add(new RowSpec("Series dramáticas", drama, false));
            List<Entry> action = visible.stream().filter(entry -> !entry.title.series()
                    && entry.genres().contains(CatalogGenres.Genre.ACTION)).collect(Collectors.toList());
            if (action.size() >= 4) wanted.add(new RowSpec("Películas de acción", action, false));
            List<Entry> comedy = visible.stream().filter(entry -> !entry.title.series()
                    && entry.genres().contains(CatalogGenres.Genre.COMEDY)).collect(Collectors.toList());
            if (comedy.size() >= 4) wanted.add(new RowSpec("Una buena comedia", comedy, false));
            wanted.add(new RowSpec("Películas",
                    visible.stream().filter(entry -> !entry.title.series()).collect(Collectors.toList()), false));
            wanted.add(new RowSpec("Series",
                    visible.stream().filter(entry -> entry.title.series()).collect(Collectors.toList()), false));
        }
        List<String> wantedNames = wanted.stream().map(RowSpec::name).collect(Collectors.toList());
        // Rows are reused only when names and order match exactly. If the drama row drops below 4
        // titles, the name list changes and every row is rebuilt.
        if (!wantedNames.equals(new ArrayList<>(rows.keySet()))) clearRows();
        for (RowSpec row : wanted) row(row.name, row.entries, row.direct);
        // A browse footer counts visible titles against the source total; the plain footer is left
        // alone while details load.
        if (browsing) updateBrowseControl(visible.size());
        else if (!loadingDetails) feedback.setText(visible.size() + (visible.size() == 1
                ? " título · " : " títulos · ") + (listMode ? "Mi lista" : newsMode
                ? "Novedades" : filterDescription()) + (syncStatus.isEmpty() ? "" : " · " + syncStatus));
        // On the plain home view the status line is hidden unless there is something to report.
        if (!newsMode && !listMode && options.type() == 0
                && options.status() == 0 && filter.isEmpty()
                && genre == null && !loadingDetails
                && (syncStatus.isEmpty() || syncStatus.startsWith("Al día"))) {
            // The plain home view hides the status line unless the sync state has something to
            // report besides being up to date.
            feedback.setVisibility(View.GONE);
        }
        Log.i("CinemaPerf", "render ms=" + (SystemClock.elapsedRealtime() - started)
                + " titles=" + visible.size());
    }

    /**
     * Detaching each adapter recycles its cards into the shared pool, which calls onViewRecycled
     * and unbinds their posters before the views are removed.
     */
    private void clearRows() {
        for (BrowseRow row : rows.values()) {
            row.view.setAdapter(null);
        }
        rows.clear();
        content.removeAllViews();
    }

    /**
     * Scope, type, genre key and query joined with slashes; for example scope p1, type 2, no genre
     * and query casa give p1/2//casa. Order and progress status are not part of the key, so
     * changing only them keeps the loaded pages.
     */
    private String currentBrowseKey() {
        return CloudAccount.get(this).scope() + "/" + options.type() + "/"
                + (genre == null ? "" : genre.key()) + "/" + filter;
    }

    /**
     * Also writes the browse footer unless details are loading; visible is the count to report.
     */
    private void updateBrowseControl(int visible) {
        if (browseMoreButton == null) return;
        boolean browsing = usesFullCatalog();
        browseMoreButton.setVisibility(browsing && (browseMore || browseLoading) ? View.VISIBLE : View.GONE);
        browseMoreButton.setEnabled(!browseLoading);
        browseMoreButton.setText(browseLoading ? "Cargando más títulos…"
                : browseFailed ? "Reintentar carga" : "Cargar más títulos");
        if (browsing && !loadingDetails) {
            feedback.setText((browseFailed ? browseProblem + " Pulsa «Reintentar carga»."
                    : (browseLoading ? "Cargando… · " : "") + visible + " títulos · "
                    + filterDescription() + (browseTotal >= 0 ? " · " + browseTotal
                    + " en la fuente" : "") + (browseMore || browseLoading ? "" : " · Resultados completos")));
        }
    }

    /** A query forces Portal full-catalog search even when the ordinary browse filters are neutral. */
    private boolean usesFullCatalog() {
        // A one-character query never browses. Otherwise any type, status, order, genre or a query
        // of 2 or more characters does: no filters with query ab returns true, while type 1 with
        // query a returns false.
        return PortalClient.configured(this) && !newsMode && !listMode && filter.length() != 1
                && (options.type() > 0 || options.status() > 0
                || options.order() > 0 || genre != null || filter.length() >= 2);
    }

    /**
     * Returns at once unless browsing with more pages and no load running, so the scroll listener
     * may call it repeatedly. Key, query, version, page number, type and genre are captured on the
     * UI thread so the worker uses one consistent request.
     */
    private void loadBrowse() {
        if (!usesFullCatalog() || browseLoading || !browseMore || isFinishing() || isDestroyed()) return;
        String key = browseKey; String search = filter; int version = browseVersion;
        int page = browsePage + 1, type = options.type();
        CatalogGenres.Genre selected = genre;
        // Showing the loading state before the request disables the button, blocking a second
        // click.
        browseLoading = true; browseFailed = false; browseProblem = ""; updateBrowseControl(browseEntries.size());
        worker.execute(() -> {
            try {
                PortalClient.BrowsePage result = PortalClient.get(this).browse(type, selected, page, search);
                List<Entry> incoming = new ArrayList<>();
                for (Catalog.Title title : result.catalog().titles) incoming.add(
                        new Entry(title, result.catalog().namespace,
                                result.catalog().signals.getOrDefault(title.id(), CatalogSignals.Info.EMPTY)));
                runOnUiThread(() -> {
                    // Drops the page if the scope or version moved on or browsing ended while it
                    // loaded.
                    if (isFinishing() || isDestroyed() || version != browseVersion
                            || !key.equals(currentBrowseKey()) || !usesFullCatalog()) return;
                    // Merging by key in a LinkedHashMap keeps first-seen order; a repeat key from
                    // a later page replaces the old entry in its original position.
                    Map<String, Entry> merged = new LinkedHashMap<>();
                    for (Entry entry : browseEntries) merged.put(entry.key, entry);
                    for (Entry entry : incoming) merged.put(entry.key, entry);
                    browseEntries.clear(); browseEntries.addAll(merged.values());
                    browsePage = result.page(); browseTotal = result.total();
                    browseMore = result.more(); browseLoading = false; render();
                });
            } catch (Exception e) {
                // A protocol failure's own message is shown; any other exception gets a generic
                // connection notice.
                String reason = e instanceof PortalProtocol.Failure
                        ? e.getMessage()
                        : "No se pudo cargar el catálogo desde la fuente. Revisa la conexión del TV.";
                // Only letters and digits of the provider code reach the log.
                Log.w("CinemaCatalog", "browse_failed type=" + type + " page=" + page
                        + " error=" + e.getClass().getSimpleName() + (e instanceof PortalProtocol.Failure
                        ? " provider=" + ((PortalProtocol.Failure) e).code.replaceAll("[^A-Za-z0-9]", "") : ""));
                runOnUiThread(() -> {
                    // The failure still counts only for the scope it was started for.
                    if (isDestroyed() || version != browseVersion || !key.equals(currentBrowseKey())) return;
                    browseLoading = false; browseFailed = true; browseProblem = reason; render();
                });
            }
        });
    }

    /**
     * Resizes the hero and shows the strip only while a type or genre filter is set. Genres come
     * from the library, the merged entries and the search hits, keeping only entries of the
     * selected type.
     */
    private void updateGenres(List<Entry> available) {
        boolean show = options.type() > 0 || genre != null;
        genreScroll.setVisibility(show ? View.VISIBLE : View.GONE);
        featurePanel.getLayoutParams().height = dp(show ? 136 : 208);
        featureDescription.setVisibility(show ? View.GONE : View.VISIBLE);
        featureTitle.setTextSize(show ? 30 : 38);
        featureTitle.setMaxLines(show ? 1 : 2);
        if (!show) return;
        List<List<CatalogGenres.Genre>> values = new ArrayList<>();
        List<Entry> source = new ArrayList<>(library);
        source.addAll(available);
        source.addAll(searchHits);
        for (Entry entry : source) {
            // Skips entries of the other type: with type 1 a series is skipped and a movie kept;
            // with type 2 the reverse; with type 0 nothing is skipped.
            if (options.type() != 0 && (options.type() != 1 || entry.title.series())
                    && (options.type() != 2 || !entry.title.series())) continue;
            values.add(entry.genres());
        }
        List<CatalogGenres.Genre> genres = CatalogGenres.available(values);
        // Keeps the selected genre in the strip even when no listed entry has it, so it can still
        // be seen and cleared.
        if (genre != null && !genres.contains(genre)) genres.add(genre);
        // Rebuild the strip only when the available genres change, so focus and scroll are kept;
        // otherwise only the selection state is updated in place.
        if (!genreButtons.isEmpty() && genres.equals(genreOptions)) {
            for (Map.Entry<CatalogGenres.Genre, Button> choice : genreButtons.entrySet()) {
                choice.getValue().setSelected(choice.getKey() == genre);
            }
            return;
        }
        // The focused genre is found before the old buttons are removed.
        CatalogGenres.Genre focusedGenre = null;
        boolean hadFocus = genreScroll.hasFocus();
        for (Map.Entry<CatalogGenres.Genre, Button> choice : genreButtons.entrySet()) {
            if (choice.getValue().hasFocus()) focusedGenre = choice.getKey();
        }
        genreOptions = new ArrayList<>(genres);
        genreChoices.removeAllViews();
        genreButtons.clear();
        // The all-genres button always comes first, under the null key.
        addGenreChoice(null);
        for (CatalogGenres.Genre value : genres) addGenreChoice(value);
        if (hadFocus) {
            // A rebuild destroys the old focused view. Restore focus to its equivalent
            // replacement, falling back to the "all genres" control if the genre vanished.
            genreButtons.getOrDefault(focusedGenre, genreButtons.get(null)).requestFocus();
        }
        // Selection marks the button of the active genre, or the all-genres button when genre is
        // null.
        for (Map.Entry<CatalogGenres.Genre, Button> choice : genreButtons.entrySet()) {
            choice.getValue().setSelected(choice.getKey() == genre);
        }
    }

    /**
     * Adds one strip button and records it under its genre; null produces the all-genres button.
     */
    private void addGenreChoice(CatalogGenres.Genre value) {
        Button choice = nav(value == null ? "Todos los géneros" : value.label,
                () -> selectGenre(value));
        choice.setContentDescription(value == null ? "Mostrar todos los géneros"
                : "Género " + value.label);
        genreChoices.addView(choice);
        genreButtons.put(value, choice);
    }

    /**
     * Clearing featured lets render choose a hero from the new genre; the scroll returns to the
     * top.
     */
    private void selectGenre(CatalogGenres.Genre selected) {
        cancelQuickPlay();
        genre = selected;
        featured = null;
        updateFilterButton(); render(); browseScroll.scrollTo(0, 0);
    }

    /**
     * Updates an existing row in place or creates it. Empty rows keep their views but are hidden,
     * so the row set and its order stay stable across renders.
     */
    private void row(String name, List<Entry> entries, boolean direct) {
        BrowseRow current = rows.get(name);
        if (current != null) {
            current.heading.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
            current.view.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
            // Update an existing row through DiffUtil instead of rebuilding it, which keeps
            // RecyclerView focus and child state while cards are inserted, removed, or moved.
            current.adapter.submitList(new ArrayList<>(entries),
                    () -> { if (!isDestroyed()) current.adapter.refreshProgress(); });
            return;
        }
        TextView heading = text(name, 22);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, dp(14), 0, dp(10));
        content.addView(heading);
        RecyclerView scroll = new RecyclerView(this);
        scroll.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Cards have fixed sizes, so the row skips re-measuring itself on item changes.
        scroll.setHasFixedSize(true);
        scroll.setNestedScrollingEnabled(false);
        // No item animator, so cards appear and move without animation when a diff is applied.
        scroll.setItemAnimator(null);
        scroll.setRecycledViewPool(cards);
        // Keeps two off-screen cards per row; the rest go to the shared pool.
        scroll.setItemViewCacheSize(2);
        scroll.setPadding(dp(4), dp(6), dp(8), dp(12));
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        CardAdapter adapter = new CardAdapter(direct);
        scroll.setAdapter(adapter);
        rows.put(name, new BrowseRow(heading, scroll, adapter));
        adapter.submitList(new ArrayList<>(entries));
        // Prefetches the next browse page while scrolling right: with 40 cards, reaching visible
        // position 34 (40 - 6) calls loadBrowse, which ignores calls while a page is loading.
        scroll.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recycler, int dx, int dy) {
                // Load the next page when the row is scrolled right close to its end.
                if (dx <= 0 || !usesFullCatalog() || browseFailed) return;
                LinearLayoutManager manager = (LinearLayoutManager) recycler.getLayoutManager();
                if (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 6) loadBrowse();
            }
        });
        content.addView(scroll, new LinearLayout.LayoutParams(-1, dp(210)));
        heading.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        scroll.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Card view holder built entirely in code; its size depends on whether the row is a playback
     * row.
     */
    private final class Card extends RecyclerView.ViewHolder {
        final LinearLayout box;
        final ImageView poster;
        final TextView title;
        final TextView small;
        final ProgressBar progress;

        /**
         * Playback cards are wide, 232 by 188dp with a 126dp image; other cards are portrait, 138
         * by 248dp with a 195dp poster.
         */
        Card(boolean playback) {
            super(new LinearLayout(MainActivity.this));
            box = (LinearLayout) itemView;
            box.setOrientation(LinearLayout.VERTICAL);
            box.setFocusable(true);
            box.setClickable(true);
            box.setPadding(dp(4), dp(4), dp(4), dp(6));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    dp(playback ? 232 : 138), dp(playback ? 188 : 248));
            params.rightMargin = dp(13);
            box.setLayoutParams(params);

            poster = new ImageView(MainActivity.this);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(shape(Color.rgb(24, 28, 32), Color.rgb(24, 28, 32)));
            poster.setClipToOutline(true);
            poster.setContentDescription(null);
            box.addView(poster, new LinearLayout.LayoutParams(-1, dp(playback ? 126 : 195)));
            title = text("", 16);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dp(2), dp(5), dp(2), 0);
            box.addView(title);
            small = text("", 13);
            small.setTextColor(Color.rgb(179, 187, 190));
            small.setMaxLines(1);
            box.addView(small);
            progress = new ProgressBar(MainActivity.this, null,
                    android.R.attr.progressBarStyleHorizontal);
            // A range of 1000 gives per-mille resolution for watch progress.
            progress.setMax(1000);
            progress.setIndeterminate(false);
            progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(167, 223, 201)));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(65, 77, 81)));
            progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(3));
            progressParams.topMargin = dp(5);
            box.addView(progress, progressParams);
        }

        /**
         * Fills the card from the entry and the current history snapshot. The label is the episode
         * count or type, replaced on playback cards by the next episode and resume time, and in
         * news mode by a novelty cue. The click and focus handlers are replaced on every bind so
         * they refer to this entry.
         */
        void bind(Entry entry, boolean playback) {
            Catalog.Title item = entry.title;
            int shade = 0;
            box.setBackground(shape(shade, box.hasFocus() ? Color.rgb(240, 244, 241) : shade));
            title.setText(EpisodeSelection.name(item));
            // Prefers the wide backdrop and falls back to the poster.
            art.bind(poster, item.backdrop().isEmpty() ? item.poster() : item.backdrop(), item.portal());
            // Index of the recommended episode; a negative value means none, which skips the
            // resume label and the progress bar.
            int next = history.summary(entry.namespace, item).recommended();
            String label = item.series() ? entry.cloudFallback || item.episodes().isEmpty()
                    ? "Serie" : item.episodes().size() + (item.episodes().size() == 1
                    ? " episodio" : " episodios") : "Película";
            if (playback && next >= 0 && next < item.episodes().size()) {
                Catalog.Episode episode = item.episodes().get(next);
                ProgressLogic.State state = history.get(entry.namespace, item, episode);
                label = item.series() ? "T" + episode.season() + " · E" + episode.number() : "Continuar";
                if (state != null && state.positionMs() > 0) {
                    label += " · " + EpisodeSelection.time(state.positionMs());
                }
            }
            ProgressLogic.State state = next >= 0 && next < item.episodes().size()
                    ? history.get(entry.namespace, item, item.episodes().get(next)) : null;
            // The bar shows only for an unfinished episode with a known duration and a started
            // position.
            boolean show = state != null && !state.finished() && state.durationMs() > 0
                    && state.positionMs() > 0;
            // 30 min watched of 45 gives 30/45*1000 = 666.7, rounded to 667, announced as 66
            // percent; a position past the duration is capped at 1000.
            int progressValue = show ? (int) Math.min(1000L,
                    Math.round((double) state.positionMs() / state.durationMs() * 1000.0)) : 0;
            progress.setProgress(progressValue);
            progress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            small.setText(label);
            box.setContentDescription(item.title() + ", " + label
                    + (show ? ", " + (progressValue / 10) + " por ciento visto" : ""));
            // Focus repaints the border. Each new focus cancels the pending hero update and waits
            // 120 ms, so fast scrolling updates the hero only for the card where focus stops.
            box.setOnFocusChangeListener((view, focused) -> {
                view.setBackground(shape(shade, focused ? Color.rgb(240, 244, 241) : shade));
                if (focused) {
                    art.schedule();
                    // Debounce hero updates while focus moves quickly across cards.
                    featureHandler.removeCallbacksAndMessages(null);
                    featureHandler.postDelayed(() -> showFeature(entry), 120);
                }
            });
            // News rows replace the label with the first cue that applies: new episodes, an added
            // date, or new to the library.
            if (!playback && newsMode) {
                String cue = entry.info.episodeChange() > 0 ? "Capítulos nuevos"
                        : !entry.info.added().isEmpty()
                        ? "Añadida · " + CatalogSignals.shortDate(entry.info.added())
                        : entry.info.firstSeen() > 0 ? "Nueva en tu biblioteca" : null;
                if (cue != null) small.setText(cue);
            }
            box.setTag(entry.key);
            // Series and non-playback cards open details; a movie on a playback card plays its
            // recommended episode directly, starting at 0 when none is recommended.
            box.setOnClickListener(value -> {
                if (item.series() || !playback) details(entry);
                else play(entry, Math.max(0, store(entry).recommend(item)), true);
            });
        }
    }

    /**
     * Diffing adapter for one row; direct decides the card type for every item.
     */
    private final class CardAdapter extends ListAdapter<Entry, Card> {
        private final boolean direct;
        /**
         * Progress revision last drawn by this adapter; it starts at the value current when the
         * row was created.
         */
        private long displayedProgress = progressRevision;

        CardAdapter(boolean direct) {
            super(new DiffUtil.ItemCallback<Entry>() {
                // Same key means the same card, so moves and updates keep focus on it.
                @Override public boolean areItemsTheSame(Entry a, Entry b) {
                    // A card is identified by its title key.
                    return a.key.equals(b.key);
                }

                // Content is unchanged when title and signals are equal, so a change in progress
                // alone does not rebind; refreshProgress handles that.
                @Override public boolean areContentsTheSame(Entry a, Entry b) {
                    return a.title.equals(b.title) && a.info.equals(b.info);
                }
            });
            this.direct = direct;
            // Stable ids come from cardIds, so a title keeps its id across submitted lists.
            setHasStableIds(true);
        }

        /**
         * The first request for a key assigns the next counter value; later requests return the
         * same id.
         */
        @Override public long getItemId(int position) {
            return cardIds.computeIfAbsent(getItem(position).key, key -> nextCardId++);
        }

        /**
         * Rebinds every card once per progress revision. The payload overload is not overridden,
         * so each card is fully rebound.
         */
        void refreshProgress() {
            if (displayedProgress == progressRevision) return;
            displayedProgress = progressRevision;
            if (getItemCount() > 0) notifyItemRangeChanged(0, getItemCount(), "progress");
        }

        /**
         * One view type per adapter: 1 for playback rows, 0 otherwise.
         */
        @Override public int getItemViewType(int position) { return direct ? 1 : 0; }
        @Override public Card onCreateViewHolder(ViewGroup parent, int type) {
            return new Card(type == 1);
        }

        @Override public void onBindViewHolder(Card holder, int position) {
            holder.bind(getItem(position), direct);
        }

        /**
         * Releases the poster binding before the holder goes back to the shared pool.
         */
        @Override public void onViewRecycled(Card holder) { art.unbind(holder.poster); }
    }

    /**
     * Opens a title's details, fetching them first when the portal copy is incomplete, stale or
     * only known from the cloud.
     */
    private void details(Entry entry) {
        // Cancelling quick play stops a pending preparation from opening the player over the
        // details.
        cancelQuickPlay();
        // Portal titles are fetched first when cloud-only, without episodes or stale; the fetch is
        // forced only for stale or cloud-only titles.
        if (entry.title.portal() && (entry.cloudFallback || entry.title.episodes().isEmpty()
                || entry.info.stale())) {
            fetchDetails(entry, entry.info.stale() || entry.cloudFallback);
        }
        else showDetails(entry);
    }

    /**
     * Single-flight on loadingDetails. On success it reloads the library in the background and
     * opens the enriched title. On failure it falls back to the stored title when that has
     * episodes and is not cloud-only; otherwise it shows an error.
     */
    private void fetchDetails(Entry entry, boolean force) {
        if (loadingDetails) return;
        loadingDetails = true;
        feedback.setText("Cargando detalles y episodios…");
        worker.execute(() -> {
            try {
                Catalog.Title enriched = PortalClient.get(this).details(entry.title, force);
                runOnUiThread(() -> {
                    loadingDetails = false;
                    if (isFinishing() || isDestroyed()) return;
                    reload();
                    // The enriched title keeps the caller's namespace and signals.
                    showDetails(new Entry(enriched, entry.namespace, entry.info));
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingDetails = false;
                    if (isFinishing() || isDestroyed()) return;
                    if (!entry.cloudFallback && !entry.title.episodes().isEmpty()) {
                        feedback.setText("No pude actualizar los detalles. Mostrando los que tienes guardados.");
                        showDetails(entry);
                    } else {
                        showError(e instanceof PortalProtocol.Failure ? e.getMessage()
                                : "No pude cargar los episodios. Revisa tu conexión e inténtalo de nuevo.");
                    }
                });
            }
        });
    }

    /**
     * Without a profile it opens at once; with one it first pulls the profile's progress and, for
     * portal titles, the cached enriched copy. Either step may fail, and the dialog still opens
     * with what was already there.
     */
    private void showDetails(Entry entry) {
        if (CloudAccount.get(this).scope().isEmpty()) {
            openDetails(entry);
            return;
        }
        if (loadingDetails) return;
        loadingDetails = true;
        feedback.setText("Recuperando tu avance…");
        worker.execute(() -> {
            Entry ready = entry;
            try {
                // Pull the profile's progress for this title before opening it.
                CloudSync.get(this).history(entry.title, entry.namespace);
                if (entry.title.portal()) {
                    Catalog catalog = PortalClient.get(this).enrichedCached(entry.title, entry.info);
                    Catalog.Title title = catalog.titles.get(0);
                    // Signals from the enriched catalog replace the entry's own only when that
                    // catalog has some for this title id.
                    ready = new Entry(title, entry.namespace,
                            catalog.signals.getOrDefault(title.id(), entry.info));
                }
            } catch (Exception ignored) {
                // Open with whatever is available locally.
            }
            Entry resolved = ready;
            runOnUiThread(() -> {
                loadingDetails = false;
                if (isFinishing() || isDestroyed()) return;
                feedback.setText("");
                openDetails(resolved);
            });
        });
    }

    /**
     * The dialog plays through play() and asks for a forced refresh through fetchDetails.
     */
    private void openDetails(Entry entry) {
        new TitleDialog(this, entry.title, entry.namespace, entry.info, art,
                (index, resume) -> play(entry, index, resume),
                () -> fetchDetails(entry, true)).show();
    }

    /**
     * Passes the title as JSON plus namespace, episode index and resume flag to the player; a
     * failing start is reported instead of crashing.
     */
    private void play(Entry entry, int episode, boolean resume) {
        cancelQuickPlay();
        try {
            startActivity(new Intent(this, PlayerActivity.class)
                    .putExtra("title", entry.title.json().toString())
                    .putExtra("namespace", entry.namespace)
                    .putExtra("episode", episode)
                    .putExtra("resume", resume)
                    .putExtra("portal", entry.title.portal()));
        } catch (Exception e) {
            showError("No se pudo abrir este título.");
        }
    }

    /**
     * While true, the hero's Play button reads as loading and stays disabled across any
     * showFeature call.
     */
    private boolean quickPreparing;
    /**
     * Bumped whenever progress may have changed; adapters redraw their bars when it differs from
     * what they last drew.
     */
    private long progressRevision;
    /**
     * Current quick-play request; anything that cancels quick play bumps it, so a finishing
     * preparation sees the mismatch and does not play.
     */
    private long quickPlayGeneration;

    /** Invalidates any quick-play preparation that is still in flight. */
    private void cancelQuickPlay() { quickPlayGeneration++; }

    /**
     * Prepares the hero's title and starts playback at the recommended episode, provided the
     * request is still current and the profile has not changed in the meantime.
     */
    private void quickPlay(Entry entry) {
        // Refused while another details load runs or the activity is paused.
        if (loadingDetails || !active) return;
        // The generation and the profile scope are captured now and checked again on the UI thread
        // before playback starts.
        long generation = ++quickPlayGeneration;
        long started = SystemClock.elapsedRealtime();
        String scope = CloudAccount.get(this).scope();
        // The same rule as details(): portal titles that are cloud-only, without episodes or stale
        // are fetched before playing.
        final boolean needsDetails = entry.title.portal()
                && (entry.cloudFallback || entry.title.episodes().isEmpty() || entry.info.stale());
        loadingDetails = true; quickPreparing = true; featurePlay.setEnabled(false);
        featurePlay.setText("Cargando…"); feedback.setVisibility(View.VISIBLE);
        feedback.setText("Preparando el título y tu avance…");
        worker.execute(() -> {
            try {
                Entry ready = entry;
                if (needsDetails) {
                    ready = new Entry(PortalClient.get(this).details(entry.title,
                            entry.info.stale() || entry.cloudFallback), entry.namespace, entry.info);
                }
                // A title without episodes cannot be played, so it ends in the error path.
                if (ready.title.episodes().isEmpty()) {
                    throw new IllegalArgumentException("Este título no tiene episodios disponibles.");
                }
                // The history pull happens only with a profile that is still the same one the
                // request started under.
                if (!scope.isEmpty() && scope.equals(CloudAccount.get(this).scope())) {
                    try {
                        CloudSync.get(this).history(ready.title, ready.namespace);
                    } catch (Exception ignored) {
                        // Local playback progress works without the cloud history.
                    }
                }
                Entry resolved = ready;
                runOnUiThread(() -> {
                    loadingDetails = false; quickPreparing = false;
                    if (isFinishing() || isDestroyed()) return;
                    featurePlay.setEnabled(true);
                    // Rebind the hero so the "Cargando…" label does not survive the request.
                    if (featured != null) showFeature(featured);
                    // Clear only our own progress message.
                    if ("Preparando el título y tu avance…".contentEquals(feedback.getText())) {
                        feedback.setText("");
                    }
                    // The button and hero are restored even for a stale result, but playback
                    // starts only if the request is current, the activity is active and the
                    // profile unchanged.
                    if (!active || generation != quickPlayGeneration
                            || !scope.equals(CloudAccount.get(this).scope())) return;
                    int episode = store(resolved).recommend(resolved.title);
                    feedback.setText("");
                    Log.i("CinemaPerf", "quick_play prepare_ms="
                            + (SystemClock.elapsedRealtime() - started) + " fetched_details=" + needsDetails);
                    // A negative recommendation starts episode 0 without resuming.
                    play(resolved, Math.max(0, episode), episode >= 0);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingDetails = false; quickPreparing = false;
                    if (isFinishing() || isDestroyed()) return;
                    featurePlay.setEnabled(true);
                    if (featured != null) showFeature(featured);
                    if ("Preparando el título y tu avance…".contentEquals(feedback.getText())) {
                        feedback.setText("");
                    }
                    // Errors are shown only for a request that is still current.
                    if (active && generation == quickPlayGeneration
                            && scope.equals(CloudAccount.get(this).scope())) {
                        feedback.setText("");
                        showError(e instanceof PortalProtocol.Failure ? e.getMessage()
                                : "No se pudo preparar este título. Prueba de nuevo o abre Ver detalles.");
                    }
                });
            }
        });
    }

    /**
     * Sets featured and fills the hero. For a series with 10 episodes whose recommended episode is
     * season 1 number 4, the meta reads as a series of 10 episodes, then continue at T1 · E4, then
     * at most two classified genres.
     */
    private void showFeature(Entry entry) {
        if (isDestroyed() || history == null) return;
        featured = entry;
        Catalog.Title title = entry.title;
        featurePanel.setVisibility(View.VISIBLE);
        featureTitle.setText(EpisodeSelection.name(title));
        WatchStore.Summary progress = history.summary(entry.namespace, title);
        // Continuar appears only for titles with progress and a recommended episode; while quick
        // play prepares, the loading label wins.
        featurePlay.setText(quickPreparing ? "Cargando…" : progress.latest() > 0
                && progress.recommended() >= 0 ? "Continuar" : "Reproducir");
        featurePlay.setEnabled(!quickPreparing);
        String meta = title.series() ? "Serie" + (entry.cloudFallback || title.episodes().isEmpty() ? ""
                : " · " + title.episodes().size() + (title.episodes().size() == 1
                ? " episodio" : " episodios")) : "Película";
        if (progress.latest() > 0 && progress.recommended() >= 0
                && progress.recommended() < title.episodes().size() && title.series()) {
            Catalog.Episode next = title.episodes().get(progress.recommended());
            meta += " · Continuar T" + next.season() + " · E" + next.number();
        }
        String genreLabels = entry.genres().stream()
                .filter(value -> value != CatalogGenres.Genre.UNCLASSIFIED).limit(2)
                .map(value -> value.label).collect(Collectors.joining(", "));
        if (!genreLabels.isEmpty()) meta += " · " + genreLabels;
        featureMeta.setText(meta);
        featureDescription.setText(title.description().isEmpty()
                ? "Pulsa OK para ver los detalles y elegir qué reproducir."
                : title.description());
        String backdrop = title.backdrop().isEmpty() ? title.poster() : title.backdrop();
        // Skip rebinding when the same backdrop is already shown.
        if (!art.matchesBackdrop(featurePoster, backdrop)) {
            art.bindBackdrop(featurePoster, backdrop, title.portal());
        }
    }

    /**
     * Returns to the browse view: it leaves news and list modes, clears the search without
     * triggering the watcher, hides the keyboard and applies the given type and status. Status 1
     * (continue watching) also selects order 2, most recent first.
     */
    private void navigate(int type, int status) {
        newsMode = false; listMode = false;
        changingNavigation = true; filter = ""; searchVersion++; searchHits.clear();
        searchHandler.removeCallbacksAndMessages(null); searchInput.setText("");
        changingNavigation = false;
        searchBar.setVisibility(View.GONE); searchTab.setSelected(false);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        featured = null;
        applyFilters(new CatalogFilters.Options(type, status,
                status == 1 ? 2 : 0));
        browseScroll.scrollTo(0, 0);
    }

    /**
     * Clears the search like navigate, enters news mode with neutral filters, and re-arms polling
     * so news refreshes within the minute.
     */
    private void showNews() {
        listMode = false;
        changingNavigation = true; filter = ""; searchVersion++; searchHits.clear();
        searchHandler.removeCallbacksAndMessages(null); searchInput.setText("");
        changingNavigation = false;
        searchBar.setVisibility(View.GONE); searchTab.setSelected(false);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        newsMode = true; featured = null;
        applyFilters(new CatalogFilters.Options(0, 0, 0));
        browseScroll.scrollTo(0, 0); queueSync(remainingSyncDelay());
    }

    /**
     * Only reveals the bar and the keyboard; the current text and filters stay as they are.
     */
    private void showSearch() {
        cancelQuickPlay();
        searchBar.setVisibility(View.VISIBLE);
        searchTab.setSelected(true);
        searchInput.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears the search like navigate and enters list mode with neutral filters.
     */
    private void showMyList() {
        changingNavigation = true; filter = ""; searchVersion++; searchHits.clear();
        searchHandler.removeCallbacksAndMessages(null); searchInput.setText("");
        changingNavigation = false;
        searchBar.setVisibility(View.GONE); searchTab.setSelected(false); newsMode = false;
        listMode = true; featured = null;
        applyFilters(new CatalogFilters.Options(0, 0, 0));
        browseScroll.scrollTo(0, 0);
    }

    /**
     * Passes the library to the dialog as import candidates; after a profile change the callback
     * redraws progress, label and rows.
     */
    private void accounts() {
        cancelQuickPlay();
        List<CloudSync.ImportTitle> local = new ArrayList<>();
        for (Entry entry : library) local.add(new CloudSync.ImportTitle(entry.namespace, entry.title));
        new AccountDialog(this, () -> {
            featured = null; // never let an old-profile hero survive into the new scope
            progressRevision++;
            profileButton.setText(CloudAccount.get(this).label());
            render();
        }, local, featurePoster.getDrawable()).show();
    }

    /**
     * The item indexes map in order: account, refresh, catalog settings, open a video, continue
     * watching, app update, membership.
     */
    private void more() {
        cancelQuickPlay();
        new AlertDialog.Builder(this)
                .setTitle("Opciones")
                .setItems(new String[]{"Cuenta y perfiles",
                        "Actualizar biblioteca", "Mi catálogo", "Abrir un vídeo",
                        "Continuar viendo", "Actualizar Cinema", "Membresía y pagos"}, (dialog, index) -> {
                    if (index == 0) accounts();
                    else if (index == 1) refreshPortal();
                    else if (index == 2) settings();
                    else if (index == 3) pick(true);
                    else if (index == 4) navigate(0, 1);
                    else if (index == 5) updater.check(true);
                    else MembershipGuard.showInformation(this);
                })
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /**
     * Header-style button whose look depends on state: focused draws a light border, selected a
     * green one, otherwise it is transparent.
     */
    private Button nav(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        // Drop the default minimum button size so compact labels stay compact.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(10), 0, dp(10), 0);
        // No press animation or elevation shadow.
        button.setStateListAnimator(null);
        button.setElevation(0);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                shape(Color.rgb(30, 40, 47), Color.rgb(240, 244, 241)));
        background.addState(new int[]{android.R.attr.state_selected},
                shape(Color.rgb(29, 53, 47), Color.rgb(158, 204, 185)));
        background.addState(new int[]{}, shape(Color.TRANSPARENT, Color.TRANSPARENT));
        button.setBackground(background);
        button.setTextColor(Color.rgb(229, 233, 236));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
        params.leftMargin = dp(2);
        button.setLayoutParams(params);
        button.setOnClickListener(value -> action.run());
        return button;
    }

    /**
     * Builds the filter summary, e.g. type 2 with status 1 and order 0 gives Series · Continuar
     * viendo; the arrays are indexed directly by the option values.
     */
    private String filterDescription() {
        String value = new String[]{"Todo", "Películas", "Series"}[options.type()];
        if (options.status() > 0) {
            value += " · " + new String[]{"", "Continuar viendo", "Sin empezar"}[options.status()];
        }
        if (options.order() > 0) {
            value += " · " + new String[]{"", "Título A–Z", "Vistos recientemente"}[options.order()];
        }
        if (genre != null) value += " · " + genre.label;
        return value;
    }

    /**
     * The count is the active options plus one for a genre, e.g. type and genre set gives Filtrar
     * · 2. Tab highlights follow the mode and filters, and Continuar stays highlighted under any
     * type.
     */
    private void updateFilterButton() {
        int active = options.activeCount() + (genre == null ? 0 : 1);
        filterButton.setText(active == 0 ? "Filtrar" : "Filtrar · " + active);
        filterButton.setContentDescription("Filtrar. " + filterDescription());
        homeTab.setSelected(!newsMode && !listMode && options.type() == 0
                && options.status() == 0);
        movieTab.setSelected(!newsMode && !listMode && options.type() == 1
                && options.status() == 0);
        seriesTab.setSelected(!newsMode && !listMode && options.type() == 2
                && options.status() == 0);
        continueTab.setSelected(!newsMode && !listMode && options.status() == 1);
        newsTab.setSelected(newsMode);
        listTab.setSelected(listMode);
    }

    /**
     * Applies options and clears any genre.
     */
    private void applyFilters(CatalogFilters.Options selected) {
        applyFilters(selected, null);
    }

    /**
     * Persists the options under the same keys onCreate reads, then refreshes the button and
     * renders. The genre is not persisted.
     */
    private void applyFilters(CatalogFilters.Options selected, CatalogGenres.Genre selectedGenre) {
        cancelQuickPlay();
        genre = selectedGenre;
        options = selected;
        getPreferences(MODE_PRIVATE).edit()
                .putInt("filterType", selected.type()).putInt("filterStatus", selected.status())
                .putInt("filterOrder", selected.order()).apply();
        updateFilterButton();
        feedback.setText("");
        render();
    }

    /**
     * Adds a caption and a spinner to root; the spinner position equals the option value, so it
     * can be used directly.
     */
    private Spinner filterChoice(LinearLayout root, String label, String[] values, int selected) {
        TextView caption = text(label, 16);
        caption.setPadding(0, dp(10), 0, dp(2));
        root.addView(caption);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        spinner.setContentDescription(label);
        root.addView(spinner, new LinearLayout.LayoutParams(-1, dp(44)));
        return spinner;
    }

    /**
     * Genre choices come from the library only. Spinner position 0 means all genres, and position
     * n maps to genres.get(n - 1).
     */
    private void filters() {
        cancelQuickPlay();
        LinearLayout root = column();
        root.setPadding(dp(24), dp(4), dp(24), dp(12));
        Spinner type = filterChoice(root, "Tipo",
                new String[]{"Todo", "Películas", "Series"}, options.type());
        List<CatalogGenres.Genre> genres = CatalogGenres.available(
                library.stream().map(Entry::genres).collect(Collectors.toList()));
        // Keep the current genre selectable even if no library entry exposes it.
        if (genre != null && !genres.contains(genre)) genres.add(genre);
        String[] genreLabels = new String[genres.size() + 1];
        genreLabels[0] = "Todos los géneros";
        for (int index = 0; index < genres.size(); index++) genreLabels[index + 1] = genres.get(index).label;
        Spinner genreChoice = filterChoice(root, "Género", genreLabels,
                genre == null ? 0 : genres.indexOf(genre) + 1);
        Spinner status = filterChoice(root, "Progreso",
                new String[]{"Todos", "Continuar viendo", "Sin empezar"}, options.status());
        Spinner order = filterChoice(root, "Orden",
                new String[]{"Recomendados", "Título A–Z", "Vistos recientemente"}, options.order());
        new AlertDialog.Builder(this)
                .setTitle("Filtrar")
                .setView(root)
                .setPositiveButton("Aplicar", (ignored, button) -> applyFilters(
                        new CatalogFilters.Options(type.getSelectedItemPosition(),
                                status.getSelectedItemPosition(), order.getSelectedItemPosition()),
                        genreChoice.getSelectedItemPosition() == 0 ? null
                                : genres.get(genreChoice.getSelectedItemPosition() - 1)))
                .setNeutralButton("Restablecer", (ignored, button) ->
                        applyFilters(new CatalogFilters.Options(0, 0, 0), null))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Catalog settings dialog. The stored source is read on the worker and shown only if it is an
     * http or https address. Connect validates the address, then downloads and imports on the
     * worker and reloads on success.
     */
    private void settings() {
        LinearLayout root = column();
        root.setPadding(dp(24), dp(8), dp(24), dp(12));
        TextView description = text(PortalClient.configured(this)
                ? "Tu biblioteca se actualiza automáticamente. Aquí puedes añadir otros catálogos o archivos y elegir la reproducción automática."
                : "Añade una fuente compatible o importa un archivo de catálogo.", 17);
        root.addView(description);
        TextView urlLabel = text("Dirección del catálogo", 16);
        urlLabel.setPadding(0, dp(18), 0, 0);
        root.addView(urlLabel);
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setTextSize(17);
        input.setHint("https://…");
        root.addView(input);
        worker.execute(() -> {
            try {
                String stored = io.source();
                runOnUiThread(() -> {
                    if (stored.startsWith("https://") || stored.startsWith("http://")) input.setText(stored);
                });
            } catch (Exception ignored) { }
        });
        CheckBox autoNext = new CheckBox(this);
        autoNext.setText("Reproducir el siguiente episodio automáticamente");
        autoNext.setTextSize(17);
        // Auto-play of the next episode defaults to on and is saved as soon as it is toggled.
        autoNext.setChecked(getPreferences(MODE_PRIVATE).getBoolean("autoNext", true));
        autoNext.setOnCheckedChangeListener((button, value) ->
                getPreferences(MODE_PRIVATE).edit().putBoolean("autoNext", value).apply());
        root.addView(autoNext);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Mi catálogo")
                .setView(root)
                .setNegativeButton("Cerrar", null)
                .create();
        root.addView(button("Conectar", () -> {
            String value = input.getText().toString().trim();
            try {
                UrlPolicy.media(value, false); // validate before changing source state
            } catch (Exception error) {
                input.setError(error.getMessage());
                return;
            }
            dialog.dismiss();
            feedback.setText("Conectando con tu catálogo…");
            worker.execute(() -> {
                try {
                    // The download is capped at 4194304 bytes (4 MiB).
                    byte[] body = CatalogIO.download(value, 4194304);
                    io.importCatalog(value, new String(body, StandardCharsets.UTF_8));
                    runOnUiThread(this::reload);
                } catch (Exception e) {
                    runOnUiThread(() -> showError(
                            "No pude conectar el catálogo. Revisa la dirección, el acceso y el formato."));
                }
            });
        }));
        root.addView(button("Importar archivo", () -> {
            dialog.dismiss();
            pick(false);
        }));
        dialog.show();
    }

    /**
     * Request code 11 asks for a video and 12 for any document, read as a catalog file;
     * onActivityResult routes by these codes.
     */
    private void pick(boolean video) {
        // Both videos and catalog files go through the system document picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(video ? "video/*" : "*/*");
        int request = video ? 11 : 12;
        try {
            startActivityForResult(intent, request);
        }
        catch (Exception e) {
            showError("Este TV no tiene selector de archivos. Puedes conectar un catálogo por su dirección.");
        }
    }

    /**
     * Ignores cancelled picks and picks without data. Otherwise it keeps read access to the
     * document where the provider allows it, then adds the video or imports the catalog.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Not every provider offers a persistable grant.
        }
        if (request == 11) addVideo(uri);
        else if (request == 12) {
            feedback.setText("Importando catálogo…");
            worker.execute(() -> {
                try {
                    // The source is recorded as document: followed by the URI, which settings()
                    // does not show as an address.
                    io.importCatalog("document:" + uri, io.readDocument(uri));
                    runOnUiThread(this::reload);
                } catch (Exception e) {
                    runOnUiThread(() -> showError("No pude importar el catálogo. El anterior se conserva."));
                }
            });
        }
    }

    /**
     * Names the video by the provider's display name, or Mi vídeo when none is available, then
     * imports it and reloads.
     */
    private void addVideo(Uri uri) {
        worker.execute(() -> {
            try {
                String name = "Mi vídeo";
                try (Cursor cursor = getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                io.addVideo(uri, name);
                runOnUiThread(this::reload);
            } catch (Exception e) {
                runOnUiThread(() -> showError("No pude abrir el vídeo. Comprueba que siga disponible y vuelve a seleccionarlo."));
            }
        });
    }

    /**
     * A user-triggered sync, which reports progress and errors.
     */
    private void refreshPortal() { syncPortal(true); }

    /**
     * Forced syncs report in the status line and show errors; timed polls stay quiet. Either way a
     * new poll is scheduled 60 s after completion, successful or not.
     */
    private void syncPortal(boolean forced) {
        if (isFinishing() || isDestroyed() || !PortalClient.configured(this)) return;
        // A forced request during a running sync only updates the text and waits for that sync.
        if (syncInFlight) {
            if (forced) feedback.setText("Actualizando el catálogo…");
            return;
        }
        syncInFlight = true;
        syncStatus = "Comprobando novedades…";
        if (forced) feedback.setText(syncStatus);
        long started = SystemClock.elapsedRealtime();
        syncWorker.execute(() -> {
            try {
                Catalog catalog = PortalClient.get(this).home();
                List<Entry> next = new ArrayList<>();
                for (Catalog.Title title : catalog.titles) {
                    next.add(new Entry(title, catalog.namespace,
                            catalog.signals.getOrDefault(title.id(), CatalogSignals.Info.EMPTY)));
                }
                runOnUiThread(() -> {
                    syncInFlight = false;
                    if (isFinishing() || isDestroyed()) return;
                    // The old portal keys are kept only to count new titles for the log line.
                    Set<String> existing = new HashSet<>();
                    for (Entry entry : library) if (entry.title.portal()) existing.add(entry.key);
                    long added = next.stream().filter(entry -> !existing.contains(entry.key)).count();
                    // Portal titles are replaced as a whole, while local and remote titles stay.
                    library.removeIf(entry -> entry.title.portal());
                    library.addAll(next);
                    libraryReady = true;
                    lastSync = System.currentTimeMillis();
                    getPreferences(MODE_PRIVATE).edit().putLong("lastPortalSync", lastSync).apply();
                    syncStatus = "Al día · actualización cada minuto";
                    // Rendering waits while a details load owns the status line or the activity is
                    // paused.
                    if (active && !loadingDetails) render();
                    Log.i("CinemaPerf", "sync ms="
                            + (SystemClock.elapsedRealtime() - started)
                            + " titles=" + next.size() + " added=" + added);
                    queueSync(60_000L);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    syncInFlight = false;
                    if (isDestroyed()) return;
                    syncStatus = "Sin actualizar · biblioteca guardada";
                    if (active && !loadingDetails) feedback.setText(syncStatus);
                    if (forced) showError("No pude actualizar el catálogo. Tu biblioteca y el progreso guardado se conservan.");
                    Log.i("CinemaPerf", "sync ok=false");
                    queueSync(60_000L);
                });
            }
        });
    }

    /**
     * The version is checked before the request, so a search overtaken by typing is skipped, and
     * again before publishing, so stale results are dropped.
     */
    private void searchPortal(String query, int version) {
        if (isFinishing() || isDestroyed()) return;
        worker.execute(() -> {
            if (version != searchVersion) return;
            try {
                Catalog catalog = PortalClient.get(this).search(query);
                List<Entry> results = new ArrayList<>();
                for (Catalog.Title title : catalog.titles) {
                    results.add(new Entry(title, catalog.namespace,
                            catalog.signals.getOrDefault(title.id(), CatalogSignals.Info.EMPTY)));
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (version != searchVersion) return;
                    searchHits.clear(); searchHits.addAll(results); render();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (version != searchVersion) return;
                    feedback.setText("No pude buscar en línea. Se muestran tus resultados guardados.");
                });
            }
        });
    }

    /**
     * Writes the message to the status line and shows it in a dialog, but not once the activity is
     * finishing.
     */
    private void showError(String message) {
        if (isFinishing() || isDestroyed()) return;
        feedback.setText(message);
        new AlertDialog.Builder(this).setTitle("Revisa tu fuente").setMessage(message)
                .setPositiveButton("Entendido", null).show();
    }

    /**
     * Converts density-independent pixels to pixels, rounding; 44dp at density 1.5 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(245, 244, 239));
        return view;
    }

    /**
     * Rounded rectangle with a 12dp radius and a 2dp stroke; passing the fill colour as stroke
     * hides the border.
     */
    private GradientDrawable shape(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * Plain content button that keeps Android's default minimum size, unlike nav().
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setPadding(dp(18), dp(6), dp(18), dp(6));
        button.setOnClickListener(value -> action.run());
        return button;
    }

    /**
     * Back first hides the search bar, then returns focus to the home tab and the top, and only
     * then leaves the activity.
     */
    @Override public void onBackPressed() {
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE); searchTab.setSelected(false); searchInput.setText("");
            // Move focus back to visible chrome once the search bar is hidden.
            homeTab.requestFocus();
            return;
        }
        // First Back returns to Inicio at the top; only then does Back leave the activity.
        if (!homeTab.hasFocus()) {
            homeTab.requestFocus();
            browseScroll.smoothScrollTo(0, 0);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Bumping the counters and clearing the handlers drops queued renders and results. Both
     * executors are shut down, then the rows, the poster loader and the shared card pool are
     * released.
     */
    @Override protected void onDestroy() {
        if (updater != null) updater.close();
        CloudSync.get(this).unlisten(cloudChanged);
        // Invalidate pending work so no callback renders into a destroyed activity.
        generation++; searchVersion++; searchHandler.removeCallbacksAndMessages(null);
        featureHandler.removeCallbacksAndMessages(null);
        syncHandler.removeCallbacksAndMessages(null);
        syncWorker.shutdownNow();
        worker.shutdownNow();
        clearRows();
        art.close();
        cards.clear();
        super.onDestroy();
    }

    /**
     * Cloud changes are ignored while paused; onResume bumps progressRevision and renders anyway.
     */
    private final Runnable cloudChanged = () -> {
        if (!active) return;
        progressRevision++;
        profileButton.setText(CloudAccount.get(this).label());
        render();
    };
}
