/*
 * A RecyclerView that returns focus to a chosen media entry after its list is rebuilt.
 * restoreMediaFocus stores the target id in pending and scrolls to it. The item view may not exist
 * yet, so finishFocusRestore is tried after every layout and once more via post. It clears pending
 * when a child whose tag equals the id takes focus, so item views must be tagged with their entry
 * id.
 */
package tv.galvora.player;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

final class BrowseGrid extends RecyclerView {
    private String pending = "";

    BrowseGrid(Context context) {
        super(context);
    }

    void restoreMediaFocus(String mediaId, List<Playlist.Entry> entries) {
        if (entries.isEmpty()) {
            pending = "";
            requestFocus();
            return;
        }
        // An id that is not found falls back to the first entry.
        int target = 0;
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).id.equals(mediaId)) {
                target = i;
                break;
            }
        pending = entries.get(target).id;
        scrollToPosition(target);
        requestLayout();
        post(this::finishFocusRestore);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        finishFocusRestore();
    }

    private void finishFocusRestore() {
        // With nothing pending, ordinary layouts skip the child scan.
        if (pending.isEmpty()) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (pending.equals(child.getTag())) {
                pending = "";
                child.requestFocus();
                return;
            }
        }
    }
}
