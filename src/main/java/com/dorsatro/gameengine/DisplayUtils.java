package com.dorsatro.gameengine;

import android.content.Context;

public class DisplayUtils {
    /**
     * Converts density-independent pixels to screen pixels with the display's density, rounded.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
