/*
 * Reads display facts from a context's resources: whether it is in landscape, and the shorter side
 * of the display in pixels. Both values follow the resources' current configuration.
 */
package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Columns are adjusted when the screen is turned to landscape.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Width of the screen in its natural upright orientation: the display's shorter side, in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same value in both orientations, such as 1080 for a
        // 1080 by 1920 display turned either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
