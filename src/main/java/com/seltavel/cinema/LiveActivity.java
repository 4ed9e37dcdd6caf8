/*
 * Shows the live TV guide, built in code: a category rail, a paged channel list, a search box and
 * a status line. Category and channel requests run on one background thread through LiveClient,
 * and their results are posted back to the main thread by the Handler. Every request takes a
 * ticket from the shared generation counter, and a result is dropped when its ticket no longer
 * matches. The loading flag blocks overlapping channel loads. Tapping a channel saves the current
 * list as the client's lineup and opens LivePlayerActivity with that channel's code.
 */
package com.seltavel.cinema;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LiveActivity extends Activity {
    /**
     * Background results are posted here so that views and the channels list are only touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so requests run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Accumulated channels across loaded pages, read directly by the Guide adapter; cleared
     * whenever page 1 is loaded.
     */
    private final List<LiveCatalog.Channel> channels = new ArrayList<>();

    private LiveClient client;
    private PosterLoader art;
    private LinearLayout categories;
    private RecyclerView list;
    private Guide adapter;
    private Button more;
    private EditText search;
    private TextView status;
    /**
     * The delayed search load, kept so the next keystroke or category choice can cancel it before
     * it runs.
     */
    private Runnable pending;
    /**
     * Id of the selected category; 0 until categories arrive, and load refuses to run while it is
     * not positive.
     */
    private long category;
    /**
     * Last page that loaded successfully; the "more" button requests page + 1.
     */
    private int page = 1;
    private boolean loading;
    private String query = "";
    /**
     * Bumped by every new request, search edit and onDestroy; posted callbacks compare their
     * ticket with it to discard stale results.
     */
    private int generation;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        client = LiveClient.get(this);
        art = new PosterLoader(this);

        LinearLayout root = column();
        root.setPadding(dp(32), dp(20), dp(32), dp(20));
        root.setBackgroundColor(0xFF0A0D11);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // "Volver" just finishes the activity.
        top.addView(button("Volver", this::finish));
        TextView title = text("TV en vivo", 28);
        title.setPadding(dp(24), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(54), 1));
        // "Actualizar" passes force = true, so both the category list and the first channel page
        // bypass the client caches.
        top.addView(button("Actualizar", () -> loadCategories(true)));
        root.addView(top);

        search = new EditText(this);
        search.setSingleLine();
        // Kept disabled until categories arrive, because a search needs a selected category.
        search.setEnabled(false);
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(0xFFADB7BE);
        search.setTextSize(18);
        search.setHint("Buscar un canal · escribe al menos 2 letras");
        root.addView(search, new LinearLayout.LayoutParams(-1, dp(50)));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                if (pending != null) main.removeCallbacks(pending);
                // Invalidates any in-flight load so its result is dropped; clearing loading lets
                // the debounced load start even though that request has not returned.
                generation++;
                loading = false;
                query = s.toString().trim();
                // A single letter only shows a hint. An empty box or two or more letters reload
                // page 1 after 400 ms: typing "n" then "ne" within 400 ms cancels nothing for "n",
                // then posts one load for "ne".
                if (query.length() == 1) {
                    status.setText("Escribe al menos dos letras para buscar.");
                    return;
                }
                pending = () -> load(1, false);
                main.postDelayed(pending, 400);
            }
            public void afterTextChanged(Editable s) {}
        });

        LinearLayout body = new LinearLayout(this);
        ScrollView rail = new ScrollView(this);
        categories = column();
        rail.addView(categories);
        body.addView(rail, new LinearLayout.LayoutParams(dp(196), -1));

        LinearLayout guide = column();
        guide.setPadding(dp(20), 0, 0, 0);
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Guide();
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Scrolling changes which rows are visible, so logo loading is rescheduled.
            @Override public void onScrolled(RecyclerView recycler, int x, int y) { art.schedule(); }
        });
        guide.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // This listener is replaced in load after a failure or a success, so the button either
        // retries or advances.
        more = button("Cargar más canales", () -> load(page + 1, false));
        more.setVisibility(android.view.View.GONE);
        guide.addView(more);
        body.addView(guide, new LinearLayout.LayoutParams(0, -1, 1));
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        status = text("Cargando categorías…", 16);
        status.setPadding(0, dp(8), 0, 0);
        // A polite live region, so accessibility services announce status changes.
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        setContentView(root);
        loadCategories(false);
    }

    private void loadCategories(boolean force) {
        // Ticket for this request; a later request or onDestroy changes generation and makes this
        // result ignored.
        int ticket = ++generation;
        loading = true;
        search.setEnabled(false);
        status.setText("Cargando categorías…");
        worker.execute(() -> {
            try {
                List<LiveCatalog.Category> result = client.categories(force);
                main.post(() -> {
                    // Drops the result if the activity is closing or a newer request has started.
                    if (isFinishing() || ticket != generation) return;
                    loading = false;
                    search.setEnabled(true);
                    categories.removeAllViews();
                    for (LiveCatalog.Category item : result) {
                        Button button = button(item.name(), () -> choose(item.id()));
                        button.setTag(item.id());
                        categories.addView(button, new LinearLayout.LayoutParams(-1, dp(52)));
                    }
                    // Keeps the previous category if it is still offered, otherwise picks the
                    // first; the list is never empty because LiveClient throws on an empty result.
                    if (result.stream().noneMatch(item -> item.id() == category))
                        category = result.get(0).id();
                    highlight();
                    // loading was cleared just above, so this load is not blocked; force carries
                    // the refresh through to the channel page.
                    load(1, force);
                });
            } catch (Exception exception) {
                main.post(() -> {
                    // A failure from an outdated request is ignored; otherwise the user is told to
                    // press Actualizar.
                    if (ticket != generation) return;
                    loading = false;
                    status.setText("No se pudo cargar la guía. Pulsa Actualizar para reintentar.");
                });
            }
        });
    }

    /**
     * Switching category clears the query and the box, cancels any pending search and clears
     * loading, so the new page-1 load starts even if an older load is still running.
     */
    private void choose(long id) {
        search.setEnabled(true);
        category = id;
        query = "";
        search.setText("");
        if (pending != null) main.removeCallbacks(pending);
        loading = false;
        highlight();
        load(1, false);
    }

    /**
     * Category buttons carry their id as a Long tag; the matching one gets the selected state,
     * which the background drawable shows.
     */
    private void highlight() {
        for (int index = 0; index < categories.getChildCount(); index++) {
            android.view.View button = categories.getChildAt(index);
            button.setSelected(Long.valueOf(category).equals(button.getTag()));
        }
    }

    /**
     * Returns without effect while another load runs, before a category is chosen, or past page
     * 40.
     */
    private void load(int target, boolean force) {
        if (loading || category <= 0 || target > 40) return;
        int ticket = ++generation;
        // Category and query are copied into locals so the background call uses the values from
        // the moment of the request.
        long selected = category;
        String filter = query;
        loading = true;
        more.setEnabled(false);
        status.setText("Cargando canales…");
        // Page 1 replaces the list, so it is emptied and the button hidden until the result says
        // there is more.
        if (target == 1) {
            channels.clear();
            adapter.notifyDataSetChanged();
            more.setVisibility(android.view.View.GONE);
        }
        worker.execute(() -> {
            try {
                LiveCatalog.Page result = client.channels(selected, target, filter, force);
                main.post(() -> {
                    if (isFinishing() || ticket != generation) return;
                    loading = false;
                    more.setEnabled(true);
                    more.setText("Cargar más canales");
                    // Restores the normal "next page" action in case a failed attempt had turned
                    // the button into a retry.
                    more.setOnClickListener(view -> load(page + 1, false));
                    page = target;
                    int first = channels.size();
                    for (LiveCatalog.Channel channel : result.channels()) {
                        // Skips channels already in the list by code, so a channel repeated on a
                        // later page shows only once.
                        if (channels.stream().noneMatch(old -> old.code().equals(channel.code())))
                            channels.add(channel);
                    }
                    // Only the newly appended range is announced; after a page-1 load, first is 0.
                    adapter.notifyItemRangeInserted(first, channels.size() - first);
                    // Keeps the client's lineup equal to what the guide shows.
                    client.lineup(channels);
                    // Shown only when the parsed page reports more and the 40-page limit is not
                    // reached.
                    more.setVisibility(result.more() && page < 40
                            ? android.view.View.VISIBLE : android.view.View.GONE);
                    status.setText(channels.isEmpty()
                            ? "No hay canales para esta búsqueda. Prueba otra palabra o categoría."
                            : channels.size() + " canales · selecciona uno para verlo");
                    art.schedule();
                });
            } catch (Exception exception) {
                main.post(() -> {
                    if (ticket != generation) return;
                    loading = false;
                    more.setEnabled(true);
                    more.setVisibility(android.view.View.VISIBLE);
                    more.setText("Reintentar");
                    // Retry asks for the same page with force = true so the client cache is
                    // skipped.
                    more.setOnClickListener(view -> load(target, true));
                    status.setText("No se pudieron cargar los canales. Puedes reintentar.");
                });
            }
        });
    }

    /**
     * Adapter over the activity's channels list; rows are built in code and hold a logo and a
     * label.
     */
    private final class Guide extends RecyclerView.Adapter<Holder> {
        public Holder onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = new LinearLayout(LiveActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(8), dp(14), dp(8));
            row.setFocusable(true);
            row.setClickable(true);
            // Each row gets its own state drawable so its focused look is independent of other
            // rows.
            row.setBackground(background());
            ImageView logo = new ImageView(LiveActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(logo, new LinearLayout.LayoutParams(dp(88), dp(54)));
            TextView label = text("", 20);
            label.setPadding(dp(20), 0, 0, 0);
            label.setMaxLines(2);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, dp(80));
            layout.bottomMargin = dp(6);
            row.setLayoutParams(layout);
            return new Holder(row, logo, label);
        }

        public void onBindViewHolder(Holder holder, int position) {
            LiveCatalog.Channel channel = channels.get(position);
            // Number 7, name "Uno", restricted gives "7   Uno · Restringido"; a number of 0 drops
            // the prefix.
            holder.label.setText((channel.number() > 0 ? channel.number() + "   " : "")
                    + channel.name() + (channel.restricted() ? " · Restringido" : ""));
            holder.itemView.setContentDescription(channel.name()
                    + (channel.restricted() ? ", restringido" : ", ver en vivo"));
            art.bind(holder.logo, channel.logo(), true);
            holder.itemView.setOnClickListener(view -> {
                // Restricted channels only show a message and never open the player.
                if (channel.restricted()) {
                    status.setText("La fuente marca este canal como restringido.");
                    return;
                }
                // Stores the list again just before opening the player, so the lineup matches the
                // rows on screen.
                client.lineup(channels);
                startActivity(new Intent(LiveActivity.this, LivePlayerActivity.class)
                        .putExtra("channel", channel.code()));
            });
        }

        public int getItemCount() { return channels.size(); }

        /**
         * Releases the logo request of a row leaving the screen, so a late image cannot land in a
         * reused row.
         */
        public void onViewRecycled(Holder holder) {
            art.unbind(holder.logo);
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView label;
        Holder(android.view.View itemView, ImageView logo, TextView label) {
            super(itemView);
            this.logo = logo;
            this.label = label;
        }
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
        view.setTextColor(0xFFFFFFFF);
        return view;
    }

    /**
     * Every button shares the same look; the click just runs the given action.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(0xFFFFFFFF);
        button.setBackground(background());
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The first matching state wins: focused is checked before selected, and the empty state set
     * is the default. A new instance is built per view because drawables keep per-view state.
     */
    private StateListDrawable background() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, shape(0xFF24323B, 0xFFF0F4F1));
        states.addState(new int[] {android.R.attr.state_selected}, shape(0xFF1D352F, 0xFF9ECCB9));
        states.addState(new int[0], shape(0xFF141C23, 0xFF27333D));
        return states;
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(8));
        shape.setStroke(dp(2), stroke);
        return shape;
    }

    /**
     * Converts density-independent units to pixels: at density 2.0, dp(32) is 64 px; at 1.5, dp(8)
     * is 12 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onDestroy() {
        // Bumping generation makes any callback still in flight ignore its result.
        generation++;
        main.removeCallbacksAndMessages(null);
        // Interrupts the running request and discards queued ones.
        worker.shutdownNow();
        art.close();
        super.onDestroy();
    }
}
