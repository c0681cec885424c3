package com.obtalin.util;

import com.obtalin.AppApplication;
import com.obtalin.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time texts of lists and chats.
 */
public class TimeFormatHelper {
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;
    private static TimeFormatHelper sInstance;

    public static synchronized TimeFormatHelper getInstance() {
        if (sInstance == null) sInstance = new TimeFormatHelper();
        return sInstance;
    }

    public static String getDateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** "yyyy-MM-dd" */
    public String getDateToString(Date date) {
        return getDateToString(date, "yyyy-MM-dd");
    }

    /** "yyyyMMdd", the form birthdays are kept in. */
    public String getDateToString2(Date date) {
        return getDateToString(date, "yyyyMMdd");
    }

    /** Parses "yyyyMMdd"; null when it doesn't parse. */
    public Date getStringToDate2(String s) {
        try {
            return new SimpleDateFormat("yyyyMMdd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "HH:mm" */
    public String getStringWithHM(Date date) {
        return getDateToString(date, "HH:mm");
    }

    /** Midnight (local) that begins the day of date, in ms. */
    public long beginOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Today "HH:mm", else "yyyy-MM-dd". */
    public String getTimeOnlyDay(long timeMs) {
        Date date = new Date(timeMs);
        return timeMs >= beginOfDate(new Date()) ? getStringWithHM(date) : getDateToString(date);
    }

    /** Today "HH:mm", yesterday "<yesterday> HH:mm", this year "MM-dd HH:mm", else "yyyy-MM-dd HH:mm". */
    public String getTimeWithHourMinute(long timeMs) {
        Date date = new Date(timeMs);
        long today = beginOfDate(new Date());
        if (timeMs >= today) return getStringWithHM(date);
        if (timeMs >= today - ONE_DAY_MS)
            return AppApplication.getContext().getString(R.string.yesterday) + " " + getStringWithHM(date);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTime(date);
        return getDateToString(date, c.get(Calendar.YEAR) == year ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm");
    }
}
