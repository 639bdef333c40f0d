/*
 * Sorts the device into form factors: television UI mode wins outright, otherwise the current
 * screen width in dp decides.
 */
package tv.galvora.player;

import android.content.Context;
import android.content.res.Configuration;

final class UiMode
{
    enum FormFactor { COMPACT, MEDIUM, EXPANDED, TV }

    static FormFactor of(Context context)
    {
        Configuration c = context.getResources().getConfiguration();
        if ((c.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION)
            return FormFactor.TV;
        return ofWidth(c.screenWidthDp);
    }

    /**
     * The bounds are half-open: 599 is COMPACT, 600 to 839 is MEDIUM, and 840 and up is EXPANDED.
     */
    static FormFactor ofWidth(int widthDp)
    {
        if (widthDp < 600) return FormFactor.COMPACT;
        if (widthDp < 840) return FormFactor.MEDIUM;
        return FormFactor.EXPANDED;
    }

    /**
     * True only for MEDIUM and EXPANDED; TV and COMPACT return false.
     */
    static boolean rail(Context context)
    {
        FormFactor form = of(context);
        return form == FormFactor.MEDIUM || form == FormFactor.EXPANDED;
    }
}
