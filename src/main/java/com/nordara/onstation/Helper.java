/*
 * Static helpers for random picks, MD5 hex digests, and converting epoch milliseconds to and from
 * display strings. The formatting methods use the default time zone and locale. parseDateTime and
 * parseDateTimeFromString share one pattern.
 */
package com.nordara.onstation;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

public class Helper {

    private Helper() {
    }

    /**
     * Get a random element from an array
     *
     * @param array Array with elements
     * @param <T>   Type of the element
     * @return Element in array
     */
    public static <T> T getRandomElement(T[] array) {
        // Math.random() is in [0, 1), so the product truncates to an index from 0 to length-1;
        // with length 5 and 0.93, 4.65 becomes 4. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return array[(int) (Math.random() * array.length)];
    }

    /**
     * Get a random element from a List
     *
     * @param list List with elements
     * @param <T>  Type of the element
     * @return Element in list
     */
    public static <T> T getRandomElement(List<T> list) {
        // Uses the same index scheme as the array version; an empty list throws
        // IndexOutOfBoundsException.
        return list.get((int) (Math.random() * list.size()));
    }

    /**
     * Create an MD5 hash from a given string
     *
     * @param s String that needs to be hashed
     * @return MD5 representation
     */
    public static String md5(String s) {
        String ret = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            BigInteger number = new BigInteger(1, messageDigest);
            ret = number.toString(16);
            while (ret.length() < 32) {
                ret = "0" + ret;
            }

        } catch (NoSuchAlgorithmException e) {

        }

        // If MD5 is unavailable, the exception is swallowed and ret keeps its initial value.
        return ret;
    }

    public static String parseTime(long timeMillis) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeMillis);
        // App.ctx must be set before this runs; the returned format follows the device's 12- or
        // 24-hour setting.
        java.text.DateFormat df = DateFormat.getTimeFormat(App.ctx);
        return df.format(mCalendar.getTime());
    }

    public static String convertToDate(long timestamp) {
        // format of the date
        SimpleDateFormat jdf = new SimpleDateFormat("E MMM dd");
        // format(Object) accepts the boxed long as epoch milliseconds; the pattern gives weekday
        // and month abbreviations plus a two-digit day.
        return jdf.format(timestamp);
    }

    public static String convertToSimplerDate(long timestamp) {
        // format of the date
        SimpleDateFormat jdf = new SimpleDateFormat("M/d/yy");
        return jdf.format(timestamp);
    }

    public static String currentDate(long timestamp) {
        // format of the date
        SimpleDateFormat jdf = new SimpleDateFormat("MM-dd-yyyy");
        return jdf.format(timestamp);
    }

    public static long parseDateTimeAsMillisIso8601AfterOneMonth(long timeinMillis, int days) {
        SimpleDateFormat formatAfter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar mCalendarBefore = Calendar.getInstance();
        mCalendarBefore.setTimeInMillis(timeinMillis);
        // Calendar adds whole calendar days in the default zone, so wall-clock time is kept across
        // a daylight-saving change; negative days go backward.
        mCalendarBefore.add(Calendar.DATE, days);
        return mCalendarBefore.getTimeInMillis();
    }

    public static long daysCountsWithoutCurrentDayAndEndDay(long startDay) {
        Calendar mCalendarBefore = Calendar.getInstance();
        mCalendarBefore.setTimeInMillis(startDay);
        long timeInMillis1 = mCalendarBefore.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        long timeinMillis3 = mCalendarBefore.getTimeInMillis();
        start = Calendar.getInstance().getTimeInMillis();

        System.out.println("days are" + "\n" + TimeUnit.MILLISECONDS.toDays(timeinMillis3) + "\n" + TimeUnit.MILLISECONDS.toDays(start));
        // toDays truncates toward zero, one is added, and negatives clamp to 0. For example, 36
        // hours ahead gives 1+1=2, 12 hours ago gives 0+1=1, and three days ago gives -3+1=-2,
        // which is returned as 0.
        long daysInB3w = TimeUnit.MILLISECONDS.toDays(timeInMillis1);
        daysInB3w = daysInB3w + 1;

        return daysInB3w < 0 ? 0 : daysInB3w;

    }

    /**
     * Written with the current time on each daysCountsWithoutCurrentDayAndEndDay call.
     */
    public static long start;


    public static Date parseDateTimeFromString(String dateTimeMillis) {
        Date dateToBeReturned = null;
        // The pattern expects a space before a literal T and a numeric zone offset after the
        // milliseconds; input that fails to parse yields the current time instead of null.
        SimpleDateFormat formatAfter = new SimpleDateFormat("yyyy-MM-dd 'T'HH:mm:ss.SSSZ");
        try {
            dateToBeReturned = formatAfter.parse(dateTimeMillis);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }

        return dateToBeReturned;
    }

    public static String parseDateTime(long timeinMillis) {
        // Uses the same pattern as parseDateTimeFromString, so its output parses back to the same
        // millisecond.
        SimpleDateFormat formatAfter = new SimpleDateFormat("yyyy-MM-dd 'T'HH:mm:ss.SSSZ");
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeinMillis);
        Date d = new Date();
        d.setTime(mCalendar.getTimeInMillis());

        return formatAfter.format(d.getTime());
    }


    public static Date getDateFromMillis(long timeMillis) {
        SimpleDateFormat formatAfter = new SimpleDateFormat("yyyy-MM-dd 'T'HH:mm:ss.SSSZ");
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeMillis);
        Date d = new Date();
        d.setTime(mCalendar.getTimeInMillis());

        return d;
    }


    public static String parseDateTimeIso8601AfterOneMonth(long timeinMillis, int n) {

        SimpleDateFormat formatAfter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar mCalendarBefore = Calendar.getInstance();
        mCalendarBefore.setTimeInMillis(timeinMillis);
        mCalendarBefore.add(Calendar.DATE, n);


        return formatAfter.format(mCalendarBefore.getTime());
    }

    public static String parseYearMonthDate(long timeinMillis) {

        SimpleDateFormat formatAfter = new SimpleDateFormat("yyyy-MM-dd");
        return formatAfter.format(timeinMillis);
    }


    public static String parseDate(long timeinMillis) {

        SimpleDateFormat formatAfter = new SimpleDateFormat("MM/dd/yyyy");
        Calendar mCalendarBefore = Calendar.getInstance();
        mCalendarBefore.setTimeInMillis(timeinMillis);


        return formatAfter.format(mCalendarBefore.getTime());
    }

    public static String parseDateTimeForImage(long timeinMillis) {
        // hh is the 12-hour clock, paired with the a marker for AM or PM.
        SimpleDateFormat formatAfter = new SimpleDateFormat("MM-dd-yyyy hh:mm a");
        Calendar mCalendarBefore = Calendar.getInstance();
        mCalendarBefore.setTimeInMillis(timeinMillis);
        return formatAfter.format(mCalendarBefore.getTime());
    }

    static public String parseDateTimeForHeader(long timeInMillis) {
        SimpleDateFormat formatAfter = new SimpleDateFormat("M/dd/yy hh:mm a");
        SimpleDateFormat formatAfter2 = new SimpleDateFormat("hh:mm a");

        // the incoming value is scaled down by 10000 to get milliseconds
        long timeStampLong = timeInMillis / Message.TIMESTAMP_DIVIDER;

        Calendar mCalendarBefore = Calendar.getInstance();
        mCalendarBefore.setTimeInMillis(timeStampLong);
        // Both sides use the system default zone, so a message reads as Today only when it falls
        // on the current local date; otherwise the full date and time is shown.
        if (LocalDate.now().equals(Instant.ofEpochMilli(timeStampLong).atZone(ZoneId.systemDefault()).toLocalDate()))
            return "Today, " + formatAfter2.format(mCalendarBefore.getTime());
        else
            return formatAfter.format(mCalendarBefore.getTime());
    }

    public static long trimTime(long timeinMillis) {
        Calendar mCalendarBefore = Calendar.getInstance();
        mCalendarBefore.setTimeInMillis(timeinMillis);
        // Zeroing hour, minute, second and millisecond moves the value to local midnight of the
        // same day, so 15:42:10.500 becomes 00:00:00.000.
        mCalendarBefore.set(Calendar.HOUR_OF_DAY, 0);
        mCalendarBefore.set(Calendar.MINUTE, 0);
        mCalendarBefore.set(Calendar.SECOND, 0);
        mCalendarBefore.set(Calendar.MILLISECOND, 0);
        return mCalendarBefore.getTimeInMillis();
    }

    public static String getRelativeTime(long timeinMillis) {
        // The current time is the reference point, minimum resolution 0 allows units down to
        // seconds, and FORMAT_ABBREV_ALL shortens the unit names.
        return (String) android.text.format.DateUtils.getRelativeTimeSpanString(timeinMillis, Calendar.getInstance().getTimeInMillis(), 0L, android.text.format.DateUtils.FORMAT_ABBREV_ALL);

    }

}
