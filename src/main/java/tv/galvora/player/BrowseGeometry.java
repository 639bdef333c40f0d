/*
 * Size helpers for the browse screen: a column count from width and UI scale, and a featured-area
 * height.
 */
package tv.galvora.player;

final class BrowseGeometry {
    static int columns(int width, boolean handheld, float scale) {
        int minimum = handheld ? 5 : 6;
        int preferred = handheld ? 160 : 148;
        float tileWidth = preferred * Math.max(1.0f, (float) Math.sqrt(scale));
        int gap = 12;
        // For example, width 1000 on TV at scale 1: (1000+12)/(148+12) = 6.3, truncated to 6, then
        // limited to 6.
        return Math.max(1, Math.min(minimum, (int) ((width + gap) / (tileWidth + gap))));
    }

    static int featuredHeight(int maximum, int width, boolean handheld, float scale) {
        int baseline = handheld ? 172 : 212;
        int expanded = baseline + Math.round(Math.max(0f, scale - 1f) * 100f)
                + (scale > 1.3f ? 80 : 0);
        return Math.max(expanded, Math.min(maximum, Math.round(width * (handheld ? .5f : .6f))));
    }
}
