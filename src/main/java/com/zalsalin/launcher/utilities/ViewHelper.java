/*
 * Converts dp to pixels by display density; e.g. 10 dp at 2.75 gives 28.
 */
package com.zalsalin.launcher.utilities;

import android.content.res.Resources;

public class ViewHelper {
    public static int dpToPx(Resources resources, int dp) {
        final float scale = resources.getDisplayMetrics().density;
        return Math.round(dp * scale);
    }
}
