/*
 * Static helpers for day arithmetic on epoch milliseconds and for parsing date strings, both done
 * in GMT so that results do not depend on the device time zone.
 */
package com.velvabex.sleeppillow.utils;

import com.sum.xlog.core.XLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    
    private static final String TAG = "DateUtil";

    /**
     * 在指定时间上增加天数，并截断到当天零点（GMT）
     */
    public static Date addDateByDay(final int addDay, final long time) {
        // The day length is a long literal, so addDay times 86,400,000 is computed as a long and
        // cannot overflow int for large day counts.
        long currentTime = time + addDay * (1000L * 3600 * 24);
        // Integer division drops the part past the last whole day. For example, 90,000,000 ms
        // becomes 86,400,000 ms, which is midnight GMT.
        currentTime = currentTime / (1000 * 3600 * 24) * (1000 * 3600 * 24);
        return new Date(currentTime);
    }
    
    

    /**
     * 按指定格式以 GMT 解析时间字符串，失败时返回 0
     */
    public static long string2Millis(String dateString, String timeType) {
        long date = 0;
        // Locale.US makes month and day names in the pattern match in English on any device.
        DateFormat df = new SimpleDateFormat(timeType, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            date = df.parse(dateString).getTime();
        } catch (Exception e) {
            XLog.e(TAG, "解析时间失败 dateString:%s, timeType:%s", e, dateString, timeType);
        }

        return date;
    }

}
