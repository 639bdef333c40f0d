/*
 * Renders playlist entries as focusable media cards in a RecyclerView, matching rows by entry id
 * and rebinding them when any compared content field changes. Each bind fills a Holder from the
 * entry, the optional Catalog numbering and the shared WatchState (resume positions and the live
 * favourites set). It also starts an artwork load and wires click, long-click and focus to the
 * Actions callbacks. Pending loads are cancelled on rebind and recycle, so a reused card stops
 * loading the previous entry's image. When favourites change elsewhere, the caller must invoke
 * refreshFavourites, which compares the live set against a private snapshot and rebinds only the
 * affected rows.
 */
package tv.galvora.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

final class ChannelAdapter extends ListAdapter<Playlist.Entry, ChannelAdapter.Holder> {
  private final Actions actions;
  private final ArtworkLoader artwork;
  /**
   * True only when this adapter created the loader itself; only then is the loader closed on
   * detach.
   */
  private final boolean ownsArtwork;
  /**
   * Set by the shared-loader constructor: shelf cards get a fixed width and a wider end margin
   * instead of matching the parent's width.
   */
  private final boolean shelf;
  private final WatchState watch;
  /**
   * The same set object as watch.favourites, not a copy, so binds always read the current
   * favourites.
   */
  private final Set<String> favourites;
  /**
   * Snapshot of the favourites as of the last refresh, used to find ids whose state has flipped
   * since then.
   */
  private final Set<String> previousFavourites = new HashSet<>();
  private Catalog catalog;

  /**
   * May stay null; rows then get number 0 and show the entry's kind or badge text instead of a
   * channel number.
   */
  void catalog(Catalog value) { catalog = value; }

  private ChannelAdapter(Actions actions, WatchState watch, ArtworkLoader artwork, boolean ownsArtwork, boolean shelf) {
    // Rows are matched by id, and a matched row is rebound only when one of the fields compared
    // below differs.
    super(new DiffUtil.ItemCallback<Playlist.Entry>() {
      @Override public boolean areItemsTheSame(Playlist.Entry a, Playlist.Entry b) { return a.id.equals(b.id); }
      @Override public boolean areContentsTheSame(Playlist.Entry a, Playlist.Entry b) {
        return a.name.equals(b.name) && a.group.equals(b.group) && a.artwork.equals(b.artwork) && a.headers.equals(b.headers) && a.releaseDate == b.releaseDate && a.channelNumber == b.channelNumber;
      }
    });
    this.actions = actions;
    this.artwork = artwork;
    this.ownsArtwork = ownsArtwork;
    this.shelf = shelf;
    this.watch = watch;
    favourites = watch.favourites;
    previousFavourites.addAll(favourites);
    // Stable ids come from getItemId, which derives them from the entry id.
    setHasStableIds(true);
  }

  /**
   * List constructor: creates its own loader, so it owns and closes it, and uses full-width cards.
   */
  ChannelAdapter(Actions actions, WatchState watch) { this(actions, watch, new ArtworkLoader(), true, false); }
  /**
   * Shelf constructor: uses a shared loader that it must not close, and fixed-width cards.
   */
  ChannelAdapter(Actions actions, WatchState watch, ArtworkLoader artwork) { this(actions, watch, artwork, false, true); }
  void refreshFavourites() {
    Set<String> changed = new HashSet<>(previousFavourites);
    // Builds the symmetric difference: ids in both sets are removed again. Example: previous
    // {a,b}, current {b,c} gives {a,c}.
    for (String id : favourites) if (!changed.add(id)) changed.remove(id);
    previousFavourites.clear();
    previousFavourites.addAll(favourites);
    // Only rows whose favourite state flipped are rebound, so the others keep their focus and
    // animations.
    for (int index = 0; index < getCurrentList().size(); index += 1)
      if (changed.contains(getItem(index).id)) notifyItemChanged(index);
  }
  @Override public long getItemId(int position) {
    // Takes the first 15 id characters as a hex number, at most 60 bits, so the result is
    // non-negative. Ids must therefore be at least 15 hex characters long; otherwise substring or
    // parseLong throws.
    return Long.parseLong(getItem(position).id.substring(0, 15), 16);
  }
  @Override public void onViewRecycled(Holder holder) {
    // Cancels the pending image load and resets the animation, Z offset, tag and drawable, so a
    // recycled card starts blank and flat.
    holder.cancelImage();
    holder.itemView.animate().cancel();
    holder.itemView.setTranslationZ(0f);
    holder.image.setTag("");
    holder.image.setImageDrawable(null);
    super.onViewRecycled(holder);
  }

  @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    // A shared loader is left open for the other adapters that use it.
    if (ownsArtwork) artwork.close();
    super.onDetachedFromRecyclerView(recyclerView);
  }

  @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new Holder(parent.getContext(), shelf);
  }

  @Override public void onBindViewHolder(Holder holder, int position) {
    Playlist.Entry item = getItem(position);
    // Cancels the previous entry's load before starting this one, because the holder may be
    // rebound without being recycled first.
    holder.cancelImage();
    holder.itemView.setTag(item.id);
    ((MediaArtworkView) holder.image).placeholder(item.badge);
    holder.image.setScaleType(item.kind == 2 || item.kind == 3 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    holder.imageTask = artwork.load(holder.image, item.artwork);
    holder.itemView.setOnFocusChangeListener((view, focused) -> {
      Ui.focusMotion(view, focused);
      if (focused) actions.focused(item);
    });
    holder.name.setText(item.name);
    // The country prefix is dropped for "Unspecified" and "Regional". The next lines may overwrite
    // this text: the release year replaces it for kind 2, and a resume position replaces both.
    holder.group.setText((item.country.equals("Unspecified") || item.country.equals("Regional") ? "" : item.country + " · ") + item.group);
    int number = catalog == null ? 0 : catalog.number(item);
    // A catalog number is zero-padded to three digits (7 becomes "007"). Without a number, kind 2
    // shows "VOD" and other kinds show their badge.
    holder.badge.setText(number > 0 ? String.format(Locale.ROOT, "%03d", number) : item.kind == 2 ? "VOD" : item.badge);
    if (item.kind == 2 && item.releaseDate > 0)
      holder.group.setText(new SimpleDateFormat("yyyy", Locale.ROOT).format(new Date(item.releaseDate)) + " · " + item.group);
    long resume = item.kind == 2 || item.kind == 3 ? watch.position(item.id) : 0;
    // Example: resume 125000 ms gives 125000/60000 = 2 minutes and 125 % 60 = 5 seconds, which
    // shows "Resume at 2:05".
    if (resume > 0) holder.group.setText("Resume at " + (resume / 60_000) + ":" + String.format(Locale.ROOT, "%02d", (resume / 1000) % 60) + " · " + item.group);
    // floorMod keeps the hue in 0..359 even for negative hash codes; a hash of -30 gives hue 330.
    // Entries in the same group therefore share one accent colour.
    int accent = Color.HSVToColor(new float[] { Math.floorMod(item.group.hashCode(), 360), .33f, .34f });
    holder.header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { accent, Ui.PANEL }));
    holder.badge.setBackground(Ui.shape(holder.itemView.getContext(), 0xDC090E13, 0, 8));
    // Selection state and tint come from the live set, so a rebind after refreshFavourites shows
    // the new state.
    holder.favourite.setSelected(favourites.contains(item.id));
    holder.favourite.setImageTintList(ColorStateList.valueOf(favourites.contains(item.id) ? Ui.ACCENT : Ui.MUTED));
    holder.itemView.setContentDescription((number > 0 ? "Channel " + number + ", " : "") + item.name + ", " + item.group + ". Play");
    holder.favourite.setContentDescription((favourites.contains(item.id) ? "Remove " : "Add ") + item.name + (favourites.contains(item.id) ? " from favourites" : " to favourites"));
    // Listeners are set on every bind so they capture the entry now in this position, not the one
    // a recycled view held before.
    holder.itemView.setOnClickListener(view -> actions.play(item));
    holder.itemView.setOnLongClickListener(view -> { actions.favourite(item); return true; });
    holder.favourite.setOnClickListener(view -> actions.favourite(item));
  }

  interface Actions {
    void play(Playlist.Entry item);
    void favourite(Playlist.Entry item);
    default void focused(Playlist.Entry item) {}
    default void group(Playlist.Entry item) {}
  }

  /**
   * Builds the card view tree once per holder. The header holds the artwork, with a number badge
   * at the top start and a favourite button at the top end; the name and group lines sit below it.
   */
  static final class Holder extends RecyclerView.ViewHolder {
    final ImageView image;
    final TextView badge;
    final TextView name;
    final TextView group;
    final ImageButton favourite;
    final FrameLayout header;
    /**
     * Handle to the running artwork load, or null when none is pending.
     */
    Future<?> imageTask;

    void cancelImage() {
      if (imageTask != null) imageTask.cancel(true);
      imageTask = null;
    }

    Holder(Context context, boolean shelf) {
      super(Ui.column(context));
      LinearLayout root = (LinearLayout) itemView;
      Resources resources = context.getResources();
      // Adds height only for font scales above 1. Example: scale 1.3 adds 0.3 × 52dp, rounded to
      // whole pixels.
      int extraHeight = Math.round(Math.max(0f, resources.getConfiguration().fontScale - 1f) * Ui.dp(context, 52));
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(shelf ? resources.getDimensionPixelSize(R.dimen.media_card_width) : ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.media_card_height) + extraHeight);
      params.setMargins(Ui.dp(context, 4), Ui.dp(context, 6), Ui.dp(context, shelf ? 16 : 8), Ui.dp(context, 6));
      root.setLayoutParams(params);
      root.setPadding(Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 8), Ui.dp(context, 10));
      root.setBackground(Ui.mediaCard(context));
      root.setFocusable(true); root.setFocusableInTouchMode(Ui.isTv(context)); root.setClickable(true);
      // On TV the whole card takes D-pad focus and its children are skipped. Elsewhere the
      // children, such as the favourite button, can receive focus.
      root.setDescendantFocusability(Ui.isTv(context) ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
      header = new FrameLayout(context);
      // Clipping to the rounded outline trims the artwork to the 8dp corners.
      header.setClipToOutline(true);
      header.setOutlineProvider(new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) {
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Ui.dp(context, 8));
        }
      });
      root.addView(header, new LinearLayout.LayoutParams(-1, resources.getDimensionPixelSize(R.dimen.media_card_image_height)));
      image = new MediaArtworkView(context);
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      header.addView(image, new FrameLayout.LayoutParams(-1, -1));
      badge = Ui.text(context, "", 12, Ui.TEXT, true);
      badge.setGravity(Gravity.CENTER); badge.setSingleLine(true); badge.setPadding(Ui.dp(context, 5), 0, Ui.dp(context, 5), 0);
      FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(context, 28), Gravity.TOP | Gravity.START);
      badgeParams.setMargins(Ui.dp(context, 4), Ui.dp(context, 4), 0, 0);
      header.addView(badge, badgeParams);
      // The per-entry click handler is attached at bind time.
      favourite = Ui.iconButton(context, R.drawable.ic_star, "Add to favourites", () -> {});
      favourite.setBackground(Ui.shape(context, 0xDC090E13, 0, 8));
      header.addView(favourite, new FrameLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48), Gravity.TOP | Gravity.END));
      name = Ui.text(context, "", 15, Ui.TEXT, true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
      // Zero height with weight 1 lets the name take the space left between the header and the
      // group line.
      LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, 0, 1f);
      nameParams.topMargin = Ui.dp(context, 10);
      root.addView(name, nameParams);
      group = Ui.text(context, "", 11, Ui.MUTED, false); group.setSingleLine(true); group.setEllipsize(TextUtils.TruncateAt.END);
      root.addView(group);
      // After each layout, resizes the image to a 4:3 ratio of the content width and the card to
      // fit the image plus the text block.
      root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        int contentWidth = right - left - root.getPaddingLeft() - root.getPaddingRight();
        if (contentWidth <= 0) return;
        // Example: content width 300 px gives image height 225 px.
        int imageHeight = Math.round(contentWidth * .75f);
        // The text block is at least 64dp, or two name lines plus one group line plus 10dp if that
        // is taller.
        int textBlock = Math.max(Ui.dp(context, 64), name.getLineHeight() * 2 + group.getLineHeight() + Ui.dp(context, 10));
        int target = imageHeight + root.getPaddingTop() + root.getPaddingBottom() + textBlock;
        // Sizes are written only when they differ, so requestLayout does not start an endless
        // layout loop.
        if (header.getLayoutParams().height != imageHeight) { header.getLayoutParams().height = imageHeight; header.requestLayout(); }
        if (root.getLayoutParams().height != target) { root.getLayoutParams().height = target; root.requestLayout(); }
      });
    }
  }
}
