/*
 * Blends two packed colors channel by channel, including alpha, by linear interpolation.
 */
package com.zalsalin.launcher.utilities;

import android.graphics.Color;

public class ColorHelper {

    /**
     * Factor 0 returns color1 and 1 returns color2; e.g. red 0 to 200 at 0.25 gives 50, with casts
     * truncating fractions.
     */
    public static int getColorAtStep(int color1, int color2, float factor) {
        float r = Color.red(color1) + (Color.red(color2) - Color.red(color1)) * factor;
        float g = Color.green(color1) + (Color.green(color2) - Color.green(color1)) * factor;
        float b = Color.blue(color1) + (Color.blue(color2) - Color.blue(color1)) * factor;
        float a = Color.alpha(color1) + (Color.alpha(color2) - Color.alpha(color1)) * factor;
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }


}
