package com.rentarel.li.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtils {
    /**
     * A null date gives an empty text.
     */
    public static String formatTime(Date date, SimpleDateFormat format) {
        return date == null ? "" : format.format(date);
    }

    /**
     * Milliseconds as minutes and seconds: 65000 gives "1:05".
     */
    public static String formatDuration(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
