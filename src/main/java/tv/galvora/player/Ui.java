/*
 * Builds the player's views and drawables in code, all from a fixed dark palette. dp turns
 * density-independent sizes into pixels for every other helper. shape makes the rounded rectangles
 * that surface, mediaCard, navigation and button stack into StateListDrawables keyed on focus and
 * press, mostly wrapped in RippleDrawables. isTv defers to UiMode, and on TV the controls become
 * focusable in touch mode so D-pad focus moves between them.
 */
package tv.galvora.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class Ui
{
    /**
     * Opaque colours from Color.rgb, shared by the helpers below as fills, strokes and text
     * colours.
     */
    static final int BG = Color.rgb( 9,  14, 19);
    static final int PANEL = Color.rgb(19, 28, 36);
    static final int TEXT  = Color.rgb(241, 246, 249);
    static final int MUTED = Color.rgb(151, 169, 182);
    static final int ACCENT = Color.rgb(99, 224, 198);
    static final int LINE = Color.rgb(37, 52, 63);

    static boolean isTv(Context context)
    {
        return UiMode.of(context) == UiMode.FormFactor.TV;
    }

    /**
     * Multiplies by display density and rounds to the nearest pixel, e.g. 48 at density 2.75 gives
     * 132.
     */
    static int dp(Context context, float value)
    {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in dp. A stroke of 0 means no border, so fully transparent black cannot be
     * used as a stroke colour. Any border is always 1dp wide.
     */
    static GradientDrawable shape(Context context, int fill, int stroke, int radius)
    {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(context, radius));
        if (stroke != 0) d.setStroke(dp(context, 1), stroke);
        return d;
    }

    /**
     * A StateListDrawable uses the first entry that matches, so focused is checked before pressed.
     * The empty state set matches everything and must stay last as the fallback. When elevated,
     * the resting fill changes and the border switches from LINE to ACCENT. The white shape is the
     * ripple mask and keeps the ripple inside the same 14dp rounded outline.
     */
    static Drawable surface(Context context, boolean elevated)
    {
        StateListDrawable states = new StateListDrawable();
        // Cross-fade times in milliseconds when the drawable switches between states.
        states.setEnterFadeDuration(140);
        states.setExitFadeDuration(160);
        states.addState(new int[] { android.R.attr.state_focused },
            shape(context, Color.rgb(34, 65, 65), ACCENT, 14));
        states.addState(new int[] { android.R.attr.state_pressed },
            shape(context, Color.rgb(34, 65, 65), ACCENT, 14));
        states.addState(new int[0],
            shape(context, elevated ? Color.rgb(27, 54, 52) : PANEL,
                elevated ? ACCENT : LINE, 14));
        return new RippleDrawable(ColorStateList.valueOf(0x3063E0C6), states,
            shape(context, Color.WHITE, 0, 14));
    }

    /**
     * Same layering as surface, but with a 12dp radius and a heavier outline when focused than
     * when pressed.
     */
    static Drawable mediaCard(Context context)
    {
        StateListDrawable states = new StateListDrawable();
        states.setEnterFadeDuration(140);
        states.setExitFadeDuration(160);

        GradientDrawable focused = shape(context, Color.rgb(27, 47, 51), ACCENT, 12);
        // Replaces the 1dp stroke set by shape, so only the focused card gets the 2dp border.
        focused.setStroke(dp(context, 2), ACCENT);
        states.addState(new int[] { android.R.attr.state_focused }, focused);
        states.addState(new int[] { android.R.attr.state_pressed },
            shape(context, Color.rgb(27, 47, 51), ACCENT, 12));
        states.addState(new int[0], shape(context, PANEL, LINE, 12));
        return new RippleDrawable(ColorStateList.valueOf(0x3063E0C6), states,
            shape(context, Color.WHITE, 0, 12));
    }

    /**
     * setTextSize with a single argument uses sp. When medium is false the default typeface stays,
     * and kerning is switched on for every label.
     */
    static TextView text(Context context, String value, int size, int colour, boolean medium)
    {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(colour);
        view.setFontFeatureSettings("kern");
        if (medium) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * A pill shape with a 24dp radius. When unselected, the resting fill is fully transparent, so
     * only focus, press or the selected fill show a background.
     */
    static Drawable navigation(Context context, boolean selected)
    {
        StateListDrawable states = new StateListDrawable();
        states.setEnterFadeDuration(140);
        states.setExitFadeDuration(160);
        states.addState(new int[] { android.R.attr.state_focused },
            shape(context, 0xFFDEE9ED, 0, 24));
        states.addState(new int[] { android.R.attr.state_pressed },
            shape(context, 0xFF50646B, 0, 24));
        states.addState(new int[0],
            shape(context, selected ? 0xFF263C42 : 0x00000000, 0, 24));
        return new RippleDrawable(ColorStateList.valueOf(0x3063E0C6), states, null);
    }

    /**
     * The text colours follow the background: a focused button gets the light fill, so its text
     * uses BG. Otherwise selected text is TEXT and unselected text is MUTED. The empty state set
     * comes last as the fallback. Padding is only horizontal.
     */
    static void navigationStyle(Button button, boolean selected)
    {
        button.setBackground(navigation(button.getContext(), selected));
        button.setTextColor(new ColorStateList(
            new int[][] { new int[] { android.R.attr.state_focused }, new int[0] },
            new int[] { BG, selected ? TEXT : MUTED }));
        button.setPadding(dp(button.getContext(), 12), 0, dp(button.getContext(), 12), 0);
    }

    /**
     * Primary buttons get an accent fill with a lighter, white-bordered focused state. Secondary
     * buttons reuse surface.
     */
    static Button button(Context context, String value, boolean primary, Runnable action)
    {
        Button button = new Button(context);
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        // TextView and View each keep their own minimum width and height, so both are set. Width
        // is cleared to 0 and height is pinned to 48dp.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setTextColor(primary ? BG : TEXT);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(context, 16), dp(context, 4), dp(context, 16), dp(context, 4));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused },
            shape(context, 0xFFABFFE9, Color.WHITE, 14));
        states.addState(new int[0], shape(context, ACCENT, 0, 14));
        button.setBackground(primary
            ? new RippleDrawable(ColorStateList.valueOf(0x40507070), states, null)
            : surface(context, false));
        button.setFocusable(true);
        // On touch devices this stays false, so a tap clicks at once instead of first taking
        // focus.
        button.setFocusableInTouchMode(isTv(context));
        button.setOnClickListener(view -> action.run());
        // Removes the theme's default press and elevation animation, leaving only the drawable
        // states.
        button.setStateListAnimator(null);
        // This is the button's only focus listener, so a caller that sets another one replaces it.
        // Focused primary text turns black on the light fill, and unfocused buttons dim to 0.96
        // alpha.
        button.setOnFocusChangeListener((view, focused) -> {
            if (primary) button.setTextColor(focused ? Color.BLACK : BG);
            view.setAlpha(focused ? 1 : .96f);
        });
        return button;
    }

    /**
     * The description is both the accessibility label and a hint. From API 26 it appears as a
     * tooltip; before that, a long press shows it in a toast.
     */
    static ImageButton iconButton(Context context, int icon, String description, Runnable action)
    {
        ImageButton view = new ImageButton(context);
        view.setImageResource(icon);
        view.setImageTintList(ColorStateList.valueOf(TEXT));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        view.setBackground(surface(context, false));
        view.setContentDescription(description);
        if (Build.VERSION.SDK_INT >= 26) view.setTooltipText(description);
        else view.setOnLongClickListener(held -> {
            Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        view.setFocusable(true);
        view.setFocusableInTouchMode(isTv(context));
        view.setOnClickListener(value -> action.run());
        return view;
    }

    /**
     * Cancelling first stops an earlier animation from competing after a quick focus change.
     * Focused views rise to 4dp translationZ and return to 0 over 140 ms.
     */
    static void focusMotion(View view, boolean focused)
    {
        view.animate().cancel();
        view.animate().translationZ(dp(view.getContext(), focused ? 4 : 0))
            .setDuration(140).setInterpolator(new DecelerateInterpolator()).start();
    }

    static LinearLayout column(Context context)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps LinearLayout's default horizontal orientation and centres children vertically.
     */
    static LinearLayout row(Context context)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Width and height pass through unchanged, whether pixels or MATCH_PARENT/WRAP_CONTENT. Only
     * the top margin is converted from dp.
     */
    static LinearLayout.LayoutParams margin(Context context, int width, int height, int top)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(context, top);
        return params;
    }
}
