/*
 * Shows a playlist as a vertical list of shelves. sections() turns the entries into one featured
 * carousel section followed by one section per kind and group. ShelfAdapter binds the carousel to
 * a HeroHolder and every other section to a RowHolder, whose horizontal list is fed by a
 * ChannelAdapter. Saved horizontal scroll states are kept per section key, so rows return to their
 * place when rebound. A requested focus target waits in pendingFocus and is retried after each
 * layout, each section diff and each row diff, until an attached row holding that id takes it.
 */
package tv.galvora.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * pendingFocus holds the entry id still waiting to receive focus; the empty string means nothing
 * is pending.
 */
final class MediaShelves extends RecyclerView {
    private final ShelfAdapter shelves;
    private String pendingFocus = "";

    MediaShelves(Context context, ChannelAdapter.Actions actions, WatchState watch) {
        super(context);
        setTag("media-shelves");
        setLayoutManager(new LinearLayoutManager(context));
        setItemAnimator(null);
        // Layout does not keep focus here; restoreMediaFocus and finishFocus place it explicitly
        // on the wanted entry instead.
        setPreserveFocusAfterLayout(false);
        setHasFixedSize(true);
        setClipToPadding(false);
        // With clipToPadding off, the bottom padding adds scroll room below the last shelf without
        // clipping shelves while scrolling.
        setPadding(0, 0, 0, Ui.dp(context, 20));
        shelves = new ShelfAdapter(actions, watch);
        setAdapter(shelves);
    }

    void catalog(Catalog value) {
        shelves.catalog = value;
    }

    void submitSections(List<Section> list, Runnable done) {
        // The focus retry runs only after the new sections are committed, since the target row may
        // not exist before that.
        shelves.submitList(list, () -> { done.run(); finishFocus(); });
    }

    void refreshFavourites() {
        // Only bound rows carry an adapter; recycled rows have it cleared, so they pick up changes
        // when next bound.
        for (RowHolder row : shelves.holders) if (row.adapter != null) row.adapter.refreshFavourites();
    }

    /**
     * Searches rows from index 1, since index 0 is always the featured section, and takes the
     * first row containing the id. If none does, focus falls back to the first entry of the first
     * row. With fewer than two sections there is no row, so the request is dropped. The actual
     * focusing is deferred to finishFocus because the row may not be laid out yet.
     */
    void restoreMediaFocus(String id) {
        View focused = findFocus();
        if (focused != null) focused.clearFocus();
        pendingFocus = id; int row = 1; boolean found = false;
        // The outer condition stops at the first match, because the inner break only leaves the
        // entry loop.
        for (int i = 1; i < shelves.getCurrentList().size() && !found; i++) {
            for (Playlist.Entry e : shelves.getCurrentList().get(i).entries) if (e.id.equals(id)) { row = i; found = true; break; }
        }
        if (!found) {
            if (shelves.getCurrentList().size() < 2) { pendingFocus = ""; return; }
            row = 1; pendingFocus = shelves.getCurrentList().get(row).entries.get(0).id;
        }
        scrollToPosition(row); requestLayout(); post(this::finishFocus);
    }

    /**
     * Each layout may attach the row that holds the pending id, so the pending focus is retried
     * here.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { super.onLayout(changed, l, t, r, b); finishFocus(); }

    /**
     * Hands the pending id to the first attached row whose adapter list contains it, trying rows
     * in HashSet order. The id is cleared so the request is served once. The row's own restore is
     * posted and rechecks that the row is still bound and attached.
     */
    private void finishFocus() {
        if (pendingFocus.isEmpty()) return;
        for (RowHolder row : shelves.holders) {
            if (row.adapter == null || !row.itemView.isAttachedToWindow()) continue;
            boolean present = false;
            for (Playlist.Entry e : row.adapter.getCurrentList()) if (e.id.equals(pendingFocus)) { present = true; break; }
            if (!present) continue;
            String id = pendingFocus; pendingFocus = "";
            row.list.post(() -> { if (row.adapter != null && row.itemView.isAttachedToWindow()) row.list.restoreMediaFocus(id, row.adapter.getCurrentList()); });
            return;
        }
    }

    static final class Section {
        /**
         * start is the index of the section's first entry in the list given to sections(); key is
         * "featured" for the carousel and the first entry's id otherwise.
         */
        final String key, title; final List<Playlist.Entry> entries; final boolean hero; final int start;
        Section(List<Playlist.Entry> slice, int start, boolean hero) {
            entries = Collections.unmodifiableList(new ArrayList<>(slice)); this.start = start; this.hero = hero;
            key = hero ? "featured" : slice.get(0).id;
            // An empty group falls back to the kind's display name.
            title = slice.get(0).group.isEmpty() ? kindName(slice.get(0).kind) : slice.get(0).group;
        }
    }

    /**
     * Builds the carousel from the first five entries, or fewer if the list is shorter. It then
     * adds one section per distinct kind and group pair, in the order the pairs first appear.
     * Example: A(kind 1, "News"), B(kind 2, ""), C(kind 1, "News") gives featured [A, B, C], then
     * [A, C] with start 0 titled "News", then [B] with start 1 titled "Movies · VOD". An entry can
     * therefore appear in both the carousel and a row; an empty list yields no sections.
     */
    static List<Section> sections(List<Playlist.Entry> entries) {
        if (entries.isEmpty()) return Collections.emptyList();
        List<Section> out = new ArrayList<>();
        out.add(new Section(entries.subList(0, Math.min(5, entries.size())), 0, true));
        LinkedHashMap<String, List<Playlist.Entry>> groups = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> starts = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            Playlist.Entry entry = entries.get(i);
            // The newline separates the numeric kind from the group, so two different pairs cannot
            // produce the same key.
            String key = entry.kind + "\n" + entry.group;
            if (!groups.containsKey(key)) { groups.put(key, new ArrayList<>()); starts.put(key, i); }
            groups.get(key).add(entry);
        }
        for (Map.Entry<String, List<Playlist.Entry>> group : groups.entrySet()) out.add(new Section(group.getValue(), starts.get(group.getKey()), false));
        return Collections.unmodifiableList(out);
    }

    /**
     * Kind 1 is live TV, 2 movies, 3 series; any other value is shown as radio.
     */
    private static String kindName(int kind) {
        return kind == 1 ? "Live TV" : kind == 2 ? "Movies · VOD" : kind == 3 ? "Series" : "Radio";
    }

    private final class ShelfAdapter extends ListAdapter<Section, RecyclerView.ViewHolder> {
        /**
         * artwork and pool are shared by every row, so image loads and card views are reused
         * across shelves. holders tracks each row created, so focus and favourite refreshes can
         * reach them. positions keeps saved horizontal scroll state per section key.
         */
        final ChannelAdapter.Actions actions; final WatchState watch; final ArtworkLoader artwork = new ArtworkLoader();
        final RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool(); Catalog catalog;
        final Set<RowHolder> holders = new HashSet<>(); final LinkedHashMap<String, Parcelable> positions = new LinkedHashMap<>();
        /**
         * featuredId remembers the carousel's current entry, so a rebind keeps showing the same
         * slide.
         */
        String featuredId = "";

        ShelfAdapter(ChannelAdapter.Actions actions, WatchState watch) {
            super(new DiffUtil.ItemCallback<Section>() {
                @Override public boolean areItemsTheSame(Section oldItem, Section newItem) {
                    // Two sections match when both are carousels, or both are rows with the same
                    // key. A row keyed by its first entry id keeps its identity while its other
                    // entries change.
                    return oldItem.hero == newItem.hero && oldItem.key.equals(newItem.key);
                }
                @Override public boolean areContentsTheSame(Section oldItem, Section newItem) {
                    // start takes part, so a section whose entries are unchanged but whose place
                    // in the playlist moved is still rebound.
                    return oldItem.start == newItem.start && oldItem.entries.equals(newItem.entries);
                }
            });
            this.actions = actions; this.watch = watch; setHasStableIds(true);
        }

        @Override public long getItemId(int position) {
            Section section = getItem(position);
            // The carousel gets -1, and rows take the first 15 characters of the key as a hex
            // number. Fifteen hex digits give at most 60 bits, so a row id is never negative and
            // cannot equal the carousel's.
            return section.hero ? -1L : Long.parseLong(section.key.substring(0, 15), 16);
        }
        @Override public int getItemViewType(int position) { return getItem(position).hero ? 0 : 1; }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 0) return new HeroHolder(parent.getContext());
            RowHolder row = new RowHolder(parent.getContext());
            // Only rows are tracked in holders, never carousel holders.
            row.list.setRecycledViewPool(pool); holders.add(row); return row;
        }

        /**
         * Saves the horizontal scroll state of the section the holder currently shows, skipping
         * holders with no section. When more than 128 states are kept, the earliest inserted keys
         * are dropped first. Putting an existing key again does not move it in this
         * insertion-ordered map.
         */
        private void remember(RowHolder row) {
            if (row.key.isEmpty()) return;
            positions.put(row.key, row.list.getLayoutManager().onSaveInstanceState());
            while (positions.size() > 128) positions.remove(positions.keySet().iterator().next());
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Section section = getItem(position);
            if (holder instanceof HeroHolder) {
                HeroHolder hero = (HeroHolder) holder;
                hero.entries = section.entries; hero.index = 0;
                // The slide index becomes the position of featuredId in the new entries, or stays
                // 0 if it is absent.
                for (int i = 0; i < section.entries.size(); i++) if (section.entries.get(i).id.equals(featuredId)) hero.index = i;
                hero.bind(this); return;
            }
            RowHolder row = (RowHolder) holder;
            // remember runs before key is overwritten, so the state is stored under the section
            // the holder showed before.
            remember(row); row.key = section.key; row.title.setText(section.title);
            row.all.setOnClickListener(v -> actions.group(section.entries.get(0)));
            row.all.setContentDescription("View all " + section.title);
            // Channel numbers stay 0 without a catalog, which hides the range suffix below.
            int first = catalog == null ? 0 : catalog.number(section.entries.get(0));
            int last = catalog == null ? 0 : catalog.number(section.entries.get(section.entries.size() - 1));
            // Example: 12 entries numbered 1 to 12 read "12 titles · CH 001–012"; a single entry
            // reads "1 title".
            row.range.setText(section.entries.size() + (section.entries.size() == 1 ? " title" : " titles")
                    + (first > 0 && last > 0 ? String.format(Locale.ROOT, " · CH %03d–%03d", first, last) : ""));
            // A recycled row has its adapter cleared, so a fresh one is made here.
            if (row.adapter == null) {
                row.adapter = new ChannelAdapter(actions, watch, artwork);
                row.list.setAdapter(row.adapter);
            }
            row.adapter.catalog(catalog);
            // bound captures the key at submit time, because the diff finishes later and the
            // holder may by then show another section.
            Parcelable state = positions.get(row.key); String bound = row.key;
            row.adapter.submitList(section.entries, () -> {
                if (!bound.equals(row.key)) return;
                // Without saved state the row starts at its first card, rather than keeping the
                // scroll of the section shown before.
                if (state != null) row.list.getLayoutManager().onRestoreInstanceState(state); else row.list.scrollToPosition(0);
                finishFocus();
            });
        }

        @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof HeroHolder) ((HeroHolder) holder).cancel();
            else { RowHolder row = (RowHolder) holder; remember(row); row.list.setAdapter(null); row.adapter = null; row.key = ""; }
        }

        @Override public void onDetachedFromRecyclerView(RecyclerView recycler) {
            // Drops every row's adapter and all saved states, then closes the shared artwork
            // loader.
            for (RowHolder row : holders) { row.list.setAdapter(null); row.adapter = null; }
            holders.clear(); positions.clear(); artwork.close(); super.onDetachedFromRecyclerView(recycler);
        }
    }

    private static final class HeroHolder extends RecyclerView.ViewHolder {
        final ImageView image; final TextView placeholder, eyebrow, title, subtitle, indicator;
        final Button play; final ImageButton previous, next; List<Playlist.Entry> entries = Collections.emptyList();
        Future<?> task; int index;

        HeroHolder(Context context) {
            super(LayoutInflater.from(context).inflate(R.layout.media_featured, null, false));
            Configuration config = context.getResources().getConfiguration();
            // baseDp is the dimension in dp plus 100 for each whole unit of font scale above 1, so
            // a scale of 1.3 adds 30. The result is passed with screen height, the TV flag and
            // font scale to BrowseGeometry.featuredHeight, which sets the item height.
            int baseDp = Math.round(context.getResources().getDimension(R.dimen.media_featured_height) / context.getResources().getDisplayMetrics().density)
                    + Math.round(Math.max(0f, config.fontScale - 1f) * 100f);
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, Ui.dp(context,
                    BrowseGeometry.featuredHeight(baseDp, config.screenHeightDp, Ui.isTv(context), config.fontScale)));
            layout.setMargins(Ui.dp(context, 4), Ui.dp(context, 2), Ui.dp(context, 4), Ui.dp(context, 8));
            itemView.setLayoutParams(layout);
            image = itemView.findViewById(R.id.featured_image);
            placeholder = itemView.findViewById(R.id.featured_placeholder);
            eyebrow = itemView.findViewById(R.id.featured_eyebrow);
            title = itemView.findViewById(R.id.featured_title);
            title.setMaxLines(2);
            subtitle = itemView.findViewById(R.id.featured_subtitle);
            LinearLayout actions = itemView.findViewById(R.id.featured_actions);
            // The listeners are empty here; bind installs the real ones for the entry being shown.
            play = Ui.button(context, "▶  Watch now", true, () -> {});
            play.setTextSize(13);
            // Above 1.3 font scale, the play button takes the full width and the arrows and
            // counter move to a separate right-aligned row below it.
            boolean stacked = config.fontScale > 1.3f;
            actions.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            actions.setPadding(0, Ui.dp(context, 12), 0, 0);
            actions.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            actions.addView(play, new LinearLayout.LayoutParams(stacked ? -1 : -2, -2));
            LinearLayout controls = actions; if (stacked) {
                controls = Ui.row(context); controls.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(-1, -2); wrap.topMargin = Ui.dp(context, 8); actions.addView(controls, wrap);
            }
            // In the horizontal layout, the weighted Space pushes the arrows and counter to the
            // far end.
            if (!stacked) actions.addView(new Space(context), new LinearLayout.LayoutParams(0, 1, 1));
            previous = Ui.iconButton(context, R.drawable.ic_arrow_left, "Previous featured title", () -> {});
            previous.setContentDescription("Previous featured title");
            controls.addView(previous, new LinearLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)));
            indicator = Ui.text(context, "", 11, Ui.TEXT, true); indicator.setGravity(Gravity.CENTER); indicator.setSingleLine(true);
            controls.addView(indicator, new LinearLayout.LayoutParams(Ui.dp(context, 36), -1));
            next = Ui.iconButton(context, R.drawable.ic_arrow_right, "Next featured title", () -> {});
            next.setContentDescription("Next featured title");
            controls.addView(next, new LinearLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48)));
        }

        /**
         * Cancels the pending artwork load and empties the image, so a picture from an earlier
         * slide does not remain shown.
         */
        void cancel() { if (task != null) task.cancel(true); task = null; image.setTag(""); image.setImageDrawable(null); }

        void bind(ShelfAdapter shelf) {
            if (entries.isEmpty()) return;
            // The old load is cancelled before the new one starts, and featuredId is updated so a
            // later rebind returns to this slide.
            Playlist.Entry entry = entries.get(index); cancel(); shelf.featuredId = entry.id;
            task = shelf.artwork.load(image, entry.artwork);
            int number = shelf.catalog == null ? 0 : shelf.catalog.number(entry);
            // A known number is padded to three digits, so 7 becomes "007"; otherwise a play sign
            // is shown.
            placeholder.setText(number > 0 ? String.format(Locale.ROOT, "%03d", number) : "▶");
            eyebrow.setText(kindName(entry.kind).toUpperCase(Locale.ROOT) + (number > 0 ? String.format(Locale.ROOT, "  ·  CHANNEL %03d", number) : "  ·  IN YOUR PLAYLIST"));
            title.setText(entry.name);
            // The country is left out when it is "Unspecified" or "Regional".
            subtitle.setText(entry.group + (entry.country.equals("Unspecified") || entry.country.equals("Regional") ? "" : "  ·  " + entry.country));
            // Only movies (2) and series (3) keep a resume position
            long resume = entry.kind == 2 || entry.kind == 3 ? shelf.watch.position(entry.id) : 0;
            Configuration config = itemView.getResources().getConfiguration();
            // Screens narrower than 380dp, or font scale above 1.3, get the shorter "Play" label.
            boolean shortLabel = config.screenWidthDp < 380 || config.fontScale > 1.3f;
            play.setTextSize(14); play.setText(resume > 0 ? "▶  Resume" : shortLabel ? "▶  Play" : "▶  Watch now");
            play.setContentDescription((resume > 0 ? "Resume " : "Play ") + entry.name);
            play.setOnClickListener(v -> shelf.actions.play(entry));
            play.setOnFocusChangeListener((v, focused) -> { if (focused) shelf.actions.focused(entry); });
            indicator.setText((index + 1) + "/" + entries.size());
            // Both arrows are disabled when there is only one entry.
            previous.setEnabled(entries.size() > 1); next.setEnabled(entries.size() > 1);
            // Steps wrap around: with 5 entries, previous from index 0 gives (0 + 5 - 1) % 5 = 4,
            // and next from 4 gives 0. Each step rebinds, which cancels the old image load.
            previous.setOnClickListener(v -> { index = (index + entries.size() - 1) % entries.size(); bind(shelf); });
            next.setOnClickListener(v -> { index = (index + 1) % entries.size(); bind(shelf); });
        }
    }

    private static final class RowHolder extends RecyclerView.ViewHolder {
        /**
         * key is the bound section's key. It is empty, and adapter is null, while the holder is
         * recycled.
         */
        final TextView title, range; final Button all; final BrowseGrid list; ChannelAdapter adapter; String key = "";

        RowHolder(Context context) {
            super(LayoutInflater.from(context).inflate(R.layout.media_shelf, null, false));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            title = itemView.findViewById(R.id.shelf_title);
            range = itemView.findViewById(R.id.shelf_range);
            all = Ui.button(context, "View all", false, () -> {}); all.setTextSize(12); all.setMaxLines(2);
            // The arrow icon is dropped above 1.3 font scale, leaving room for the two-line label.
            if (context.getResources().getConfiguration().fontScale <= 1.3f)
                all.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
            all.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 12), 0);
            ((FrameLayout) itemView.findViewById(R.id.shelf_actions)).addView(all, new FrameLayout.LayoutParams(-1, -1));
            list = new BrowseGrid(context); list.setTag("shelf-row");
            LinearLayoutManager layout = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            layout.setInitialPrefetchItemCount(3);
            list.setLayoutManager(layout); list.setItemAnimator(null); list.setHasFixedSize(true);
            // FOCUS_AFTER_DESCENDANTS lets the cards take focus before the row itself does.
            list.setClipToPadding(false); list.setNestedScrollingEnabled(true); list.setDescendantFocusability(BrowseGrid.FOCUS_AFTER_DESCENDANTS);
            // The extra height grows with font scale above 1; at a scale of 1.5 it is half of
            // Ui.dp(context, 52), rounded.
            int extraHeight = Math.round(Math.max(0, context.getResources().getConfiguration().fontScale - 1) * Ui.dp(context, 52));
            ((FrameLayout) itemView.findViewById(R.id.shelf_content)).addView(list, new FrameLayout.LayoutParams(-1,
                    context.getResources().getDimensionPixelSize(R.dimen.media_shelf_height) + Ui.dp(context, 48) + extraHeight));
        }
    }
}
