/*
 * Converts between ISO-8601 strings, calendar fields, Joda DateTime and formatted text, and
 * derives inspection and limit dates relative to the current time. String inputs go through Joda's
 * ISO parser. The formatToX helpers and formatFullDateTime return an empty string for null or
 * blank input instead of parsing it.
 */
package com.vallenix.merchant.utils;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.ocpsoft.prettytime.PrettyTime;

public class DateUtils {
    public final static String YEAR_2_DAY = "yyyy-MM-dd";
    public final static String FULL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public final static String YEAR_2_MONTH = "yyyy-MM";
    /**
     * Joda copies characters outside a-z and A-Z literally, so the two CJK characters pass through
     * as text.
     */
    public final static String YEAR_2_MONTH_CN = "yyyy年MM月";
    private final static String YEAR = "yyyy";


    public static String format(int year, int monthOfYear, int dayOfMonth) {
        DateTime instance = new DateTime(year, monthOfYear, dayOfMonth, 0, 0, 0, 0);
        // Only year and month reach the output: month 3 prints as "03" and the day is dropped. The
        // month argument is 1-based here.
        return instance.toString(YEAR_2_MONTH);
    }

    /**
     * @param value of ISO8601 format
     * @result int[] with 3 items
     */
    public static int[] formatToArray(String value) {
        DateTime instance = new DateTime(value);
        // The month comes back zero-based while year and day do not, so a March input gives month
        // 2.
        return new int[]{instance.getYear(), instance.getMonthOfYear() - 1, instance.getDayOfMonth()};
    }

    public static String formatToYearMonth(String value) {
        return StringUtils.hasText(value) ? new DateTime(value).toString(YEAR_2_MONTH) : "";
    }

    public static String formatToYearMonthDay(String value) {
        return StringUtils.hasText(value) ? new DateTime(value).toString(YEAR_2_DAY) : "";
    }

    public static String formatToYearMonthCN(String value) {
        return StringUtils.hasText(value) ? new DateTime(value).toString(YEAR_2_MONTH_CN) : "";
    }

    public static String formatToYear(String value) {
        return StringUtils.hasText(value) ? new DateTime(value).toString(YEAR) : "";
    }

    public static String formatISO8601(String value) {
        return StringUtils.hasText(value) ? new DateTime(value).toDateTimeISO().toString() : "";
    }

    public static String formatISO8601(int year, int monthOfYear, int dayOfMonth) {
        DateTime instance = new DateTime(year, monthOfYear, dayOfMonth, 0, 0, 0, 0);
        return instance.toDateTimeISO().toString();
    }

    /**
     * 1. Over 6 years, the inspection date is the year after the current age
     * 2. Registered before September 1st 2010, verify every 2 years
     * 3. Otherwise, the inspection date is 6 years after registration
     *
     * @param dateIso8601 registration date
     * @return inspection date
     */
    public static String calculateInspectionDateByRegistration(String dateIso8601) {
        DateTime registrationDate = new DateTime(dateIso8601);
        DateTime nowDate = DateTime.now();
        // Cutoff taken at midnight in the default time zone.
        DateTime sep1st2010 = new DateTime(2010, 9, 1, 0, 0, 0);
        // Counts whole years only, so 6 years and 11 months gives 6.
        int yearsBetween = Years.yearsBetween(registrationDate, nowDate).getYears();
        DateTime inspectionDate;
        // Example: 8 years and 1 month since registration gives yearsBetween 8 and the 9th
        // anniversary. Exactly 6 years falls to the branches below.
        if (yearsBetween > 6) {
            inspectionDate = registrationDate.plusYears(yearsBetween + 1);
        } else if (registrationDate.isBefore(sep1st2010)) {
            // Takes the next even anniversary: 3 whole years gives times 2 and the 4th
            // anniversary, and 4 years gives the 6th.
            int times = yearsBetween / 2 + 1;
            inspectionDate = registrationDate.plusYears(times * 2);
        } else {
            inspectionDate = registrationDate.plusYears(6);
        }
        return inspectionDate.toDateTimeISO().toString();
    }

    /**
     * Same rule as calculateInspectionDateByRegistration without the 2010 cutoff. Any registration
     * of 6 or fewer whole years therefore takes the next even anniversary: 0 or 1 years give +2,
     * and 6 gives +8.
     */
    public static String calculateRegularInspectionDateByRegistration(String dateIso8601) {
        DateTime registrationDate = new DateTime(dateIso8601);
        DateTime nowDate = DateTime.now();
        DateTime sep1st2010 = new DateTime(2010, 9, 1, 0, 0, 0);
        int yearsBetween = Years.yearsBetween(registrationDate, nowDate).getYears();
        DateTime inspectionDate;
        if (yearsBetween > 6) {
            inspectionDate = registrationDate.plusYears(yearsBetween + 1);
        } else {
            int times = yearsBetween / 2 + 1;
            inspectionDate = registrationDate.plusYears(times * 2);
        }
        return inspectionDate.toDateTimeISO().toString();
    }

    public static Date parseToDate(String ct) {
        return new DateTime(ct).toDate();
    }

    public static String now() {
        return new DateTime().toDateTimeISO().toString();
    }

    public static long nowMillis() {
        return new DateTime().getMillis();
    }

    /**
     * Upper bound for picking an inspection date, as epoch millis six years from now. The
     * registration bound is simply now, and the insurance bound is one year ahead.
     */
    public static long getInspectionDateLimitation() {
        DateTime limit = new DateTime().plusYears(6);
        return limit.getMillis();
    }

    public static long getRegistrationDateLimitation() {
        return nowMillis();
    }

    public static long getInsuranceLimitation() {
        return new DateTime().plusYears(1).getMillis();
    }

    public static String formatFullDateTime(String value) {
        return StringUtils.hasText(value) ? new DateTime(value).toString(FULL_DATE_TIME) : "";
    }

    public static String formatPrettyTime(String ct) {
        String time;
        DateTime dt = new DateTime(ct);
        DateTime aWeekAgo = new DateTime().minusDays(7);
        // Anything later than 7 days ago, including future times, gets a relative phrase from
        // PrettyTime. Older times fall back to yyyy-MM-dd.
        if (dt.isAfter(aWeekAgo)) {
            PrettyTime prettyTime = new PrettyTime();
            time = prettyTime.format(dt.toDate());
        } else {
            time = formatToYearMonthDay(ct);
        }

        return time;
    }

    public static String getBeforeDateSinceNow(int years) {
        DateTime beforeDateTime = new DateTime().minusYears(years);
        // Formats the same calendar day the given number of years back, as yyyy-MM-dd.
        return beforeDateTime.toString(YEAR_2_DAY);
    }

    public static long daysLeft(String end) {
        DateTime endDate = new DateTime(end);
        long remaining = endDate.toDate().getTime() - new Date().getTime();

        // Divides by the milliseconds in a day and rounds any leftover up: 1.5 days remaining
        // gives 2, and exactly 1 day gives 1.
        long remainDays = remaining / 86400000L;
        if (remaining % 86400000L != 0) {
            remainDays++;
        }
        return remainDays;
    }
}
