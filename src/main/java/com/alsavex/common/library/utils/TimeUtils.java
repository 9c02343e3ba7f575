/*
 * Turns millisecond values into display text. Durations become [HH:]MM:SS, and timestamps become
 * UTC date or time fields chosen by an enum.
 */
package com.alsavex.common.library.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Returns a string formatting a duration given in milliseconds.
     * <p/>
     * Formats the duration as hour:minute:second.
     *
     * @param durationMs the duration to format (in milliseconds)
     * @return the formatted string (such as "03:45")
     */
    public static String formatDuration(final long durationMs) {
        // The sub-second part is dropped. For example, 3,725,999 ms becomes 3725 s, which splits
        // into 1 h, 2 min and 5 s and prints as "01:02:05".
        long duration = durationMs / 1000;
        long h, m, s;
        h = duration / 3600;
        m = (duration - (h * 3600)) / 60;
        s = duration - (h * 3600) - m * 60;
        StringBuilder durationString = new StringBuilder();
        // Hours are printed only when nonzero, so 225 s gives "03:45". Hours of 100 or more print
        // all their digits.
        if (h > 0) {
            if (h < 10) {
                durationString.append('0');
            }
            durationString.append(h).append(':');
        }
        if (m < 10) {
            durationString.append('0');
        }
        durationString.append(m).append(':');
        if (s < 10) {
            durationString.append('0');
        }
        durationString.append(s);
        return durationString.toString();
    }

    public enum TimestampFormat {
        FULL,
        YEAR,
        MONTH,
        DAY,
        TIME,
        DAY_OF_YEAR
    }

    public static String formatTimestamp(long timestamp, TimestampFormat timestampFormat) {
        // The FULL pattern is the starting value, and each case below replaces it.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        switch (timestampFormat) {
            case FULL:
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                break;
            case YEAR:
                dateFormat = new SimpleDateFormat("yyyy");
                break;
            case MONTH:
                dateFormat = new SimpleDateFormat("MM");
                break;
            case DAY:
                dateFormat = new SimpleDateFormat("dd");
                break;
            case TIME:
                dateFormat = new SimpleDateFormat("HH:mm:ss");
                break;
            case DAY_OF_YEAR:
                // DAY_OF_YEAR gives month and day together, such as "0315", not a count of days.
                dateFormat = new SimpleDateFormat("MMdd");
                break;
        }
        // Fields are taken in UTC, not in the device time zone, so a timestamp gives the same text
        // wherever it is formatted.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(timestamp));
    }

}
