/*
 * Turns a timestamp into a relative label using app string resources. Future times are shown as a
 * formatted date, then the label is just now, minutes ago, hours ago, yesterday or days ago.
 * getTimeBySecond only scales seconds to milliseconds before delegating.
 */
package com.utils;

import com.obtalin.AppApplication;
import com.obtalin.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeHelper {

    private static final String TAG = TimeHelper.class.getSimpleName();

    private static SimpleDateFormat mDateFormat;

    private static final String FORMAT_STRING = "yyyy-MM-dd HH:mm";
    private static final int ONE_DAY_MS = 24 * 60 * 60 * 1000;
    private static final int ONE_HOUR_MS = 60 * 60 * 1000;
    private static final int ONE_MINUTE_MS = 60 * 1000;
    private static final int ONE_WEEK_MS = 7 * 24 * 60 * 60 * 1000;

    static {
        mDateFormat = new SimpleDateFormat(FORMAT_STRING);
    }

    public static String getTimeBySecond(long timeInS) {
        // Multiplied as a long, so 1 second becomes 1000 ms.
        timeInS *= 1000;
        return getTime(timeInS);
    }

    public static String getTime(long timeInMis) {
        String result;
        long nowTime = System.currentTimeMillis();
        long gapTime = nowTime - timeInMis;
        // A timestamp later than now is shown as an absolute yyyy-MM-dd HH:mm date in the default
        // time zone.
        if (gapTime < 0) {
            result = mDateFormat.format(new Date(timeInMis));
        } else if (gapTime <= ONE_MINUTE_MS) {
            result = AppApplication.getContext().getResources().getString(R.string.just_now);
        } else if (gapTime < ONE_HOUR_MS) {
            StringBuffer sb = new StringBuffer();
            // Integer division floors the value: a 150000 ms gap shows as 2 minutes.
            int min = (int) (gapTime / ONE_MINUTE_MS);
            sb.append(min)
                    .append(AppApplication.getContext().getResources().getString(R.string.before_minute));
            result = sb.toString();
        } else if (gapTime < ONE_DAY_MS) {
            StringBuffer sb = new StringBuffer();
            int hour = (int) (gapTime / ONE_HOUR_MS);
            sb.append(hour)
                    .append(AppApplication.getContext().getResources().getString(R.string.before_hour));
            result = sb.toString();
        } else {
            // Beyond 24 hours the label is measured from local midnight today, not from the raw
            // gap.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nowTime);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long todayFirstTime = calendar.getTimeInMillis();
            // Example: at 10:00, a time of 08:00 the previous day is 26 hours old, but only 16
            // hours before midnight, so it shows as yesterday.
            if (todayFirstTime - timeInMis < ONE_DAY_MS) {
                result = AppApplication.getContext().getResources().getString(R.string.yesterday);
            } else {
                // The division is on longs, so it already floors before Math.ceil. Adding 1 counts
                // the partial day: a time 30 hours before midnight gives 1 and is shown as 2 days.
                int days = (int) Math.ceil((todayFirstTime - timeInMis) / ONE_DAY_MS);
                StringBuffer sb = new StringBuffer();
                sb.append(days + 1)
                        .append(AppApplication.getContext().getResources().getString(R.string.before_day));
                result = sb.toString();
            }
        }
        return result;
    }
}
