package com.github.zaldavex.kchartlib.utils;

import android.content.Context;

public class ViewUtil {
    /**
     * Density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int Dp2Px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
