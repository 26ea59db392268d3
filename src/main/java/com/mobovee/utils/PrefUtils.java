/*
 * Keeps one long counter in private shared preferences. It reads 0 until first set, and apply
 * writes it in the background.
 */
package com.mobovee.utils;

import android.content.Context;

public class PrefUtils {
    private static final String PREFS = "mv_ads_prefs";
    private static final String KEY_EFFECT_TIMES = "effect_times";

    public static long getEffectTimes(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_EFFECT_TIMES, 0L);
    }

    public static void setEffectTimes(Context context, long times) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_EFFECT_TIMES, times).apply();
    }
}
