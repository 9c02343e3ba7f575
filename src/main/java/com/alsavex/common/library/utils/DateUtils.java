package com.alsavex.common.library.utils;

import com.alsavex.common.library.Log2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A utility class for timestamp formatting
 */
public class DateUtils {
    /**
     * The log tag is the simple class name, "DateUtils".
     */
    private static final String TAG = DateUtils.class.getSimpleName();

    /**
     * Format the timestamp relative to the current date (Today).
     * If the timestamp is earlier to today, set a default formatted date.
     * Otherwise, set the time with the format "hh:mm aa"
     *
     * @param timestamp the time in milliseconds
     * @return Returns the relative date format
     */
    public static String formatRelativeDate(long timestamp) {
        try {
            Date zeroday = todayMidnight();
            Date date = new Date(timestamp);
            SimpleDateFormat format;

            // Only timestamps strictly before local midnight get the full date. Times later today
            // and future timestamps get the time of day.
            if (zeroday.after(date)) {
                format = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
            } else {
                format = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            }
            // A new SimpleDateFormat is built on every call, so no formatter instance is shared
            // between threads.
            return format.format(date);
        } catch (Exception e) {
            Log2.error(TAG, e.getMessage());
        }

        // Reached only when formatting throws. Callers then get an empty string instead of an
        // exception.
        return "";
    }

    /**
     * Format the timestamp date (Today).
     * If the timestamp is earlier to today, set a default formatted date.
     * Otherwise, return "Today"
     *
     * @param timestamp the time in milliseconds
     * @return Returns the formatted date or "Today"
     */
    public static String formatDayOrDate(long timestamp) {
        try {
            Date zeroday = todayMidnight();
            Date date = new Date(timestamp);
            SimpleDateFormat format;

            if (zeroday.after(date)) {
                format = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
            } else {
                // Any timestamp from local midnight onward returns "Today", including ones on
                // later days.
                return "Today";
            }
            return format.format(date);
        } catch (Exception e) {
            Log2.error(TAG, e.getMessage());
        }

        return "";
    }

    /**
     * Format the timestamp into "hh:mm aa" format
     *
     * @param timestamp the time in milliseconds
     * @return Returns time in "hh:mm aa" format
     */
    public static String formatTime(long timestamp) {
        try {
            Date date = new Date(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            return format.format(date);
        } catch (Exception e) {
            Log2.error(TAG, e.getMessage());
        }

        return "";
    }

    /**
     * Format the timestamp into "MMMM d, yyyy" format
     *
     * @param timestamp the time in milliseconds
     * @return Returns time in "MMMM d, yyyy" format
     */
    public static String formatDate(long timestamp) {
        try {
            Date date = new Date(timestamp);
            SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
            return format.format(date);
        } catch (Exception e) {
            Log2.error(TAG, e.getMessage());
        }

        return "";
    }

    /**
     * Returns the calendar time at 00:00:00.0000
     *
     * @return Returns the calendar time at 00:00:00.0000
     */
    private static Date todayMidnight() {
        // Calendar.getInstance uses the default time zone, so this is local midnight. Setting
        // HOUR_OF_DAY rather than HOUR also clears afternoon hours: 15:42:07.123 becomes
        // 00:00:00.000 on the same day.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTime();
    }

    /**
     * Applies the same truncation as todayMidnight to the given timestamp, using the device's
     * default time zone.
     */
    public static Date startOfDay(long timestamp) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timestamp);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTime();
    }

}
