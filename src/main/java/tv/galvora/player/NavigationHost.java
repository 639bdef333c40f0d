/*
 * Builds the browse-section switcher with one button per TITLES entry, skipping Radio when it is
 * unavailable. It returns the buttons as a vertical scrolling rail, a horizontal scroller or a
 * plain row, depending on form factor and font scale. Each button reports its index in TITLES, not
 * its position in the layout, so skipping Radio leaves the other indices unchanged. Labels, text
 * size, padding and layout params are picked per form factor.
 */
package tv.galvora.player;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class NavigationHost {
    /**
     * This order fixes the section indices passed to Selection and used in the "section-N" tags.
     */
    static final String[] TITLES = {"Discover", "Live TV", "Movies · VOD", "Series", "Radio"};

    interface Selection { void select(int index); }

    static View create(Context context, int selected, boolean radioAvailable, Selection listener) {
        UiMode.FormFactor form = UiMode.of(context);
        boolean vertical = UiMode.rail(context);
        LinearLayout navigation = vertical ? Ui.column(context) : Ui.row(context);
        navigation.setTag("browse-navigation");
        int space = Spacing.px(context, R.dimen.space_s);
        int target = Spacing.target(context);
        // Large text counts only on compact screens. A font scale of 1.5 qualifies and 1.3 does
        // not. It switches to a scrolling row of wrap-width buttons.
        boolean accessibilityText = form == UiMode.FormFactor.COMPACT &&
            context.getResources().getConfiguration().fontScale > 1.3f;
        for (int index = 0; index < TITLES.length; index++) {
            if (index == 4 && !radioAvailable) continue;
            String label = TITLES[index];
            // The short label is used except on TV and expanded forms, and the content description
            // keeps the full title.
            if (index == 2 && form != UiMode.FormFactor.TV && form != UiMode.FormFactor.EXPANDED) {
                label = "Movies";
            }
            final int section = index;
            Button button = Ui.button(context, label, false, () -> listener.select(section));
            Ui.navigationStyle(button, selected == index);
            button.setTag("section-" + index);
            button.setSelected(selected == index);
            // Rail buttons may wrap to two lines, while horizontal buttons stay on one line and
            // are ellipsized.
            button.setSingleLine(!vertical);
            if (vertical) button.setMaxLines(2);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setTextSize(form == UiMode.FormFactor.MEDIUM || form == UiMode.FormFactor.COMPACT ? 12 : 14);
            button.setPadding(Ui.dp(context, vertical && form == UiMode.FormFactor.MEDIUM ? 2 : 8), 0, Ui.dp(context, 8), 0);
            button.setContentDescription("Browse " + TITLES[index]);
            LinearLayout.LayoutParams params;
            // Rail buttons fill the width and are at least 56dp high. A compact row without large
            // text splits the width equally by weight 1. Other rows use wrap width and a height of
            // 48dp or the Spacing.target value, whichever is larger.
            if (vertical) {
                params = new LinearLayout.LayoutParams(-1, -2);
                button.setMinHeight(Ui.dp(context, 56));
                button.setMinimumHeight(Ui.dp(context, 56));
                params.bottomMargin = space;
                if (form == UiMode.FormFactor.EXPANDED) {
                    button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    button.setPadding(space * 2, 0, space, 0);
                }
            } else if (form == UiMode.FormFactor.COMPACT && !accessibilityText) {
                params = new LinearLayout.LayoutParams(0, Ui.dp(context, 56), 1);
            } else {
                params = new LinearLayout.LayoutParams(-2, Math.max(target, Ui.dp(context, 48)));
            }
            if (!vertical && form == UiMode.FormFactor.TV) params.rightMargin = space;
            navigation.addView(button, params);
        }
        if (vertical) {
            ScrollView rail = new ScrollView(context);
            rail.setFillViewport(true);
            rail.setVerticalScrollBarEnabled(false);
            navigation.setPadding(0, space, 0, space);
            rail.addView(navigation);
            rail.setTag("navigation-rail");
            return rail;
        }
        // TV and large-text rows can be wider than the screen, so they scroll. The tag tells the
        // top placement from the bottom one.
        if (form == UiMode.FormFactor.TV || accessibilityText) {
            HorizontalScrollView horizontal = new HorizontalScrollView(context);
            horizontal.setHorizontalScrollBarEnabled(false);
            horizontal.setFillViewport(true);
            horizontal.addView(navigation);
            horizontal.setTag(form == UiMode.FormFactor.TV ? "navigation-top" : "navigation-bottom");
            return horizontal;
        }
        navigation.setTag("browse-navigation");
        return navigation;
    }
}
