/*
 * Formats a count of seconds as minutes and seconds; minutes are not capped, so 3600 gives
 * "60:00".
 */
package com.lanvolia.studio.main.util;

import java.util.Locale;

public class StringUtils {

    /**
     * Formats a duration as "mm:ss", e.g. 65 s gives "01:05".
     */
    public static String formatDuration(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
