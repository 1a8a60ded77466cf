/*
 * Date range checks over whole days, as period members cover whole days from their start date to
 * their end date.
 */
package kd.tmc.cff.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateRangeUtils {

    /**
     * Whether the day of date lies between the days of start and end, both included; false when
     * any of them is null.
     */
    public static boolean inRange(Date start, Date end, Date date) {
        if (start == null || end == null || date == null) {
            return false;
        }
        LocalDate day = toDay(date);
        return !day.isBefore(toDay(start)) && !day.isAfter(toDay(end));
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
