package com.image.singleselector.utils;

import android.content.Context;

/**
 * Stand-in for the image selector library's DensityUtil, which no registry serves: only the
 * member that this app calls.
 */
public class DensityUtil {

    /** Converts dp to whole pixels at the context's display density. */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
