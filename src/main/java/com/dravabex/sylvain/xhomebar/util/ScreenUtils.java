/*
 * Converts dp to pixels by the display density; for example, 10 dp at density 2.0 gives 20 px.
 */
package com.dravabex.sylvain.xhomebar.util;

import android.content.Context;

public class ScreenUtils {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
