/*
 * Converts dp to pixels by the display density, rounding: 10dp at density 1.5 gives 15px.
 */
package com.mobovee.utils;

import android.content.Context;

public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
