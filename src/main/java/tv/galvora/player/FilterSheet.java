/*
 * Wraps a caller-supplied control view in a dialog with a heading, a scrolling body and a
 * Reset/Done footer, then sizes and places the window for the current form factor. The content
 * view is detached from any earlier parent and put inside one scroll container. The Reset and Done
 * buttons are built with the caller's reset and done runnables, and no code here dismisses the
 * dialog. Window size, gravity, dim and animation are applied only after show(), and the returned
 * dialog is already visible.
 */
package tv.galvora.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

/** Library filter dialog: bottom sheet on compact screens, right-side panel on TV, centred otherwise. */
final class FilterSheet {
    static AlertDialog show(Activity a, View content, Runnable done, Runnable reset) {
        // A single scroll container keeps every control reachable above the fixed footer.
        NestedScrollView scroll = new NestedScrollView(a);
        scroll.setTag("browse-filter-scroll");
        scroll.setFillViewport(false);
        // A view that still has a parent cannot be added to another one, because addView throws
        // IllegalStateException, so content reused from an earlier sheet is detached first.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        scroll.addView(content);

        LinearLayout sheet = Ui.column(a);
        int pad = Spacing.px(a, R.dimen.space_xl);
        sheet.setPadding(pad, pad, pad, pad);
        sheet.setBackground(Ui.shape(a, Ui.PANEL, 0, 24));
        sheet.addView(Ui.text(a, "Library options", 24, Ui.TEXT, true));
        sheet.addView(Ui.text(a, "Collection, region, groups and view.", 13, Ui.MUTED, false),
                Ui.margin(a, -1, -2, 8));
        // A height of 0 with weight 1 gives the scroll view only the height left over after the
        // heading, subtitle and footer, so the buttons stay inside the capped window height.
        LinearLayout.LayoutParams controls = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        controls.topMargin = pad;
        sheet.addView(scroll, controls);
        Button apply = Ui.button(a, "Done", true, done);
        apply.setContentDescription("Close library filters");
        LinearLayout actions = Ui.row(a);
        Button clear = Ui.button(a, "Reset", false, reset);
        clear.setContentDescription("Reset library filters");
        actions.addView(clear, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams accept = new LinearLayout.LayoutParams(0, -2, 1f);
        accept.leftMargin = Spacing.px(a, R.dimen.space_m);
        actions.addView(apply, accept);
        sheet.addView(actions, Ui.margin(a, -1, -2, 16));

        AlertDialog dialog = new AlertDialog.Builder(a).setView(sheet).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(Ui.shape(a, Ui.PANEL, 0, 24));
        window.setDimAmount(0.6f);
        Configuration configuration = a.getResources().getConfiguration();
        UiMode.FormFactor mode = UiMode.of(a);
        window.setGravity(mode == UiMode.FormFactor.TV ? Gravity.END | Gravity.CENTER_VERTICAL
                : mode == UiMode.FormFactor.COMPACT ? Gravity.BOTTOM : Gravity.CENTER);
        // For example, on a TV screen of 960 by 540 dp, the width is min(440, 912) = 440 dp and
        // the height is min(680, round(486)) = 486 dp. Compact screens get the full width but the
        // same height cap.
        window.setLayout(mode == UiMode.FormFactor.COMPACT ? ViewGroup.LayoutParams.MATCH_PARENT
                : Ui.dp(a, Math.min(440, configuration.screenWidthDp - 48)),
                Ui.dp(a, Math.min(680, Math.round(configuration.screenHeightDp * 0.9f))));
        window.setWindowAnimations(R.style.GalvoraFilterPanel);
        return dialog;
    }
}
