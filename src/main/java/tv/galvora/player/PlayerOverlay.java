/*
 * Adapts the media3 PlayerView controller for TV versus other devices. On TV the audio, subtitle,
 * settings and fit buttons show directly and the more button is hidden; elsewhere the reverse,
 * with fullscreen hidden on both. It also sets the auto-hide delay, edge padding from Spacing,
 * title height on short screens, and a left/right focus chain through the primary buttons. insets
 * pads the overlay root separately.
 */
package tv.galvora.player;

import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

final class PlayerOverlay {
    static void configure(PlayerView player) {
        boolean television = Ui.isTv(player.getContext());
        int[] tools = {R.id.galvora_audio, R.id.galvora_subtitles, R.id.galvora_settings, R.id.galvora_fit};
        for (int tool : tools) player.findViewById(tool).setVisibility(television ? View.VISIBLE : View.GONE);
        player.findViewById(R.id.galvora_fullscreen).setVisibility(View.GONE);
        player.findViewById(R.id.galvora_more).setVisibility(
                television ? View.GONE : View.VISIBLE);
        // Non-TV controls hide after 3.5 s; on TV a timeout of 0 stops auto-hiding while focus is
        // inside the overlay, otherwise 4 s.
        int timeout = !television ? 3500
                : player.findViewById(R.id.galvora_overlay).hasFocus() ? 0 : 4000;
        player.setControllerShowTimeoutMs(timeout);
        player.setControllerAutoShow(true);

        View top = player.findViewById(R.id.galvora_top_band);
        View bottom = player.findViewById(R.id.exo_bottom_bar);
        int horizontal = Spacing.edgeH(player.getContext());
        int vertical = Spacing.edgeV(player.getContext());
        top.setPadding(horizontal, vertical, horizontal, 0);
        // The bottom bar gets space_2xl above its controls and the vertical edge inset only below
        // them.
        bottom.setPadding(horizontal, Spacing.px(player.getContext(), R.dimen.space_2xl), horizontal, vertical);

        // Screens under 450 dp tall show one title line and hide the group label.
        boolean compactHeight = player.getResources().getConfiguration().screenHeightDp < 450;
        TextView title = player.findViewById(R.id.galvora_title);
        title.setMaxLines(compactHeight ? 1 : 2);
        player.findViewById(R.id.galvora_group).setVisibility(
                compactHeight ? View.GONE : View.VISIBLE);

        int[] primary = television ? new int[] {R.id.galvora_previous, R.id.exo_play_pause, R.id.galvora_next,
                R.id.galvora_channels, R.id.galvora_audio, R.id.galvora_subtitles, R.id.galvora_settings,
                R.id.galvora_fit} :
                new int[] {R.id.galvora_previous, R.id.exo_play_pause, R.id.galvora_next,
                R.id.galvora_channels, R.id.galvora_more};
        for (int index = 0; index < primary.length; index++) {
            View button = player.findViewById(primary[index]);
            // Clamped indices make the ends point to themselves, so the first button's left and
            // the last button's right keep focus in place instead of leaving the row.
            button.setNextFocusLeftId(primary[Math.max(0, index - 1)]);
            button.setNextFocusRightId(primary[Math.min(primary.length - 1, index + 1)]);
            // Up from any primary button moves to the progress bar.
            button.setNextFocusUpId(R.id.exo_progress);
        }
    }

    static void insets(PlayerView player, int left, int top, int right, int bottom) {
        player.findViewById(R.id.galvora_overlay).setPadding(left, top, right, bottom);
    }
}
