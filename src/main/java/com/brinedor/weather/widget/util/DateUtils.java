/*
 * Formats forecast timestamps as short weekday names.
 */
package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The short weekday name of a time in Unix seconds, in the device's language.
     */
    public static String getWeekName(long dt) {
        // Seconds are scaled to milliseconds, and the default time zone picks the day; dt 0 is
        // "Thu" in UTC with English.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000L));
    }
}
