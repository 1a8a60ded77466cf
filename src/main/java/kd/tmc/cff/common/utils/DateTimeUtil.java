/*
 * Date helpers.
 */
package kd.tmc.cff.common.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateTimeUtil {

    private DateTimeUtil() {
    }

    /**
     * The last moment (23:59:59.999) of the given day; null for null.
     */
    public static Date getDateLastTime(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM default time zone and locale, so the end of day is
        // taken in that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the time fields change and the date stays, e.g. a day at 10:15 becomes the same day
        // at 23:59:59.999.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
