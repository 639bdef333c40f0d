/*
 * ImageView that paints centred initials over its background whenever no image drawable is set.
 * placeholder stores the text and redraws.
 */
package tv.galvora.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;

/** Draws a monogram while no artwork drawable is set. */
final class MediaArtworkView extends ImageView {
    private final Paint lettering = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initials = "";

    MediaArtworkView(Context context) {
        super(context);
        lettering.setColor(0x91DDE9EF);
        lettering.setTextAlign(Paint.Align.CENTER);
        lettering.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        lettering.setTextSize(26f * context.getResources().getDisplayMetrics().scaledDensity);
    }

    void placeholder(String value) {
        initials = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null && !initials.isEmpty()) {
            // Centre the text vertically between ascent and descent rather than on the baseline.
            Paint.FontMetrics metrics = lettering.getFontMetrics();
            // Ascent is negative. With an ascent of -28 and a descent of 8, the baseline sits 10
            // px below the centre, which centres the glyph box.
            canvas.drawText(initials, getWidth() / 2f,
                    getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f, lettering);
        }
        super.onDraw(canvas);
    }
}
