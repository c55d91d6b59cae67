/*
 * Classifies the display by aspect ratio, using the real size including the system bars.
 */
package com.lanvolia.studio.main.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * True when the display's long side is more than 16/9 of its short side.
     */
    public static boolean isTallScreen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Integer cross-multiplication avoids division: 2340x1080 gives 21060 > 17280, so true;
        // 1920x1080 gives 17280 = 17280, so exactly 16:9 is false.
        return longSide * 9 > shortSide * 16;
    }
}
