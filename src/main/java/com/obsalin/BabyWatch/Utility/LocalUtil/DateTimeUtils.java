package com.obsalin.BabyWatch.Utility.LocalUtil;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The server's times are Unix seconds; the app's days are "yyyy-MM-dd" in local time.
 */
public class DateTimeUtils {

    /**
     * Formats a Unix-seconds text; "" when there is none.
     */
    public static String getDate(String seconds, SimpleDateFormat sdf) {
        if (TextUtils.isEmpty(seconds)) {
            return "";
        }
        return sdf.format(new Date(Long.parseLong(seconds) * 1000));
    }

    /**
     * The first second of the day "yyyy-MM-dd", as Unix seconds text.
     */
    public static String getDateFirst(String date) throws ParseException {
        return String.valueOf(dayStart(new SimpleDateFormat("yyyy-MM-dd").parse(date)).getTimeInMillis() / 1000);
    }

    /**
     * The last second of the day "yyyy-MM-dd", as Unix seconds text.
     */
    public static String getDateLast(String date) throws ParseException {
        return String.valueOf(dayEnd(new SimpleDateFormat("yyyy-MM-dd").parse(date)));
    }

    /**
     * Parses "yyyy-MM-dd"; today when the text cannot be parsed.
     */
    public static Date getDateFromString(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * The last second of today, in Unix seconds.
     */
    public static long getTodayLastTimeStamp() {
        return dayEnd(new Date());
    }

    /**
     * "mm:ss", or "H:mm:ss" from one hour on.
     */
    public static String convertTime(int seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static long dayEnd(Date date) {
        Calendar calendar = dayStart(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() / 1000 - 1;
    }
}
