package tv.galvora.player;

import android.content.Context;

/**
 * Safe insets and target sizes read from dimension resources.
 */
final class Spacing {
    /**
     * Rounds to whole pixels, and a non-zero dimension never yields 0.
     */
    static int px(Context context, int resource) {
        return context.getResources().getDimensionPixelSize(resource);
    }

    static int edgeH(Context context) { return px(context, R.dimen.edge_h); }
    static int edgeV(Context context) { return px(context, R.dimen.edge_v); }

    /** Minimum size of a focusable target. */
    static int target(Context context) {
        return px(context, R.dimen.touch_target);
    }
}
