// Stand-in for the platform class kd.tmc.fbp.common.util.DateUtils: day arithmetic on the default time zone.
// Dates come back as java.sql.Timestamp, like the store's date values (toString gives "yyyy-MM-dd ...").
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class DateUtils {

    /** Midnight today. */
    // The setting "cff.today" (yyyy-MM-dd) fixes today, so runs on dated example data repeat.
    public static Date getCurrentDate() {
        String today = System.getProperty("cff.today");
        return today == null ? truncateDate(new Date()) : stringToDate(today, "yyyy-MM-dd");
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses a prefix of the text (trailing text is ignored). */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** 00:00:00.000 of the day when isBegin, else 23:59:59 of the day. */
    public static Date getDataFormat(Date date, boolean isBegin) {
        Calendar c = dayStart(date);
        if (!isBegin) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return new Timestamp(c.getTimeInMillis());
    }

    public static Date truncateDate(Date date) {
        return new Timestamp(dayStart(date).getTimeInMillis());
    }

    /** n days before, time of day kept. */
    public static Date getLastDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, -n);
    }

    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    public static Date getLastMonth(Date date, int n) {
        return add(date, Calendar.MONTH, -n);
    }

    public static Date getFirstDayOfCurMonth() {
        Calendar c = dayStart(getCurrentDate());
        c.set(Calendar.DAY_OF_MONTH, 1);
        return new Timestamp(c.getTimeInMillis());
    }

    public static Date getLastDayOfCurMonth() {
        Calendar c = dayStart(getCurrentDate());
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new Timestamp(c.getTimeInMillis());
    }

    /** Monday ("beginDate") and Sunday ("endDate") of the current week, at midnight. */
    public static Map<String, Date> getWeekDate() {
        Calendar c = dayStart(getCurrentDate());
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        c.add(Calendar.DAY_OF_MONTH, -back);
        Map<String, Date> map = new HashMap<>(2);
        map.put("beginDate", new Timestamp(c.getTimeInMillis()));
        c.add(Calendar.DAY_OF_MONTH, 6);
        map.put("endDate", new Timestamp(c.getTimeInMillis()));
        return map;
    }

    /** The given day (month 1-based) at midnight. */
    public static Date getAppointDay(int year, int month, int day) {
        Calendar c = dayStart(new Date());
        c.set(year, month - 1, day);
        return new Timestamp(c.getTimeInMillis());
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return new Timestamp(c.getTimeInMillis());
    }

    private static Calendar dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
