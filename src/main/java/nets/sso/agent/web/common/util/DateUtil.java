package nets.sso.agent.web.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A class for Date.
 *
 *
 */
public class DateUtil {
    public static final String DATE_FORMAT_KO = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_EN = "M/d/yyyy HH:mm:ss";
    //SHORT
    public static final String DATE_FORMAT_SHORT = "yyyyMMddHHmmss";

    /**
     * add Date.
     *
     * @param date   Date
     * @param field  calendar field
     * @param amount add amount
     * @return Date value
     */
    public static Date dateAdd(Date date, int field, int amount) {
        // Uses the default zone and calendar, so day and month steps follow local daylight-saving
        // rules.
        Calendar addDate = Calendar.getInstance();
        addDate.setTime(date);
        addDate.add(field, amount);
        return addDate.getTime();
    }

    /**
     * date format.
     *
     * @param format yyyy-MM-dd HH:mm:ss
     * @param dat    Date
     * @return String value
     */
    public static String format(String format, Date dat) {
        // A null date gives "" rather than an exception; a new SimpleDateFormat each call, as it
        // is not thread-safe.
        return dat != null ? (new SimpleDateFormat(format)).format(dat) : "";
    }

    /**
     * time format.
     *
     * @param format     format
     * @param dat        Date
     * @param timeZoneId time zone.
     * @return String value
     */
    public static String format(String format, Date dat, String timeZoneId) {
        SimpleDateFormat ft = new SimpleDateFormat(format);
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        ft.setTimeZone(tz);
        // Unlike the two-argument form, dat must not be null; an unknown zone ID falls back to
        // GMT.
        return ft.format(dat.getTime());
    }

    /**
     * format.
     *
     * @param date       Date
     * @param locale     Locale
     * @param formatType format type
     * @return String value
     */
    public static String format(Date date, Locale locale, int formatType) {
        DateFormat dateFormat = DateFormat.getDateInstance(formatType, locale);
        return dateFormat.format(date);
    }

    /**
     * Target minus base, truncated toward zero in the chosen unit: 90 minutes apart gives 1 for
     * HOUR, and a target before base gives a negative value. Any other castType counts days.
     */
    public static int getDateDiff(Date targetDate, Date baseDate, int castType) {
        // The product is done in int, and 86,400,000 still fits.
        final long DAY = 24 * 3600 * 1000;
        final long HOUR = 3600 * 1000;
        final long MIN = 60 * 1000;
        final long SEC = 1000;

        int ret = 0;
        if (castType == Calendar.HOUR) {
            ret = (int) ((targetDate.getTime() - baseDate.getTime()) / HOUR);
        } else if (castType == Calendar.MINUTE) {
            ret = (int) ((targetDate.getTime() - baseDate.getTime()) / MIN);
        } else if (castType == Calendar.SECOND) {
            ret = (int) ((targetDate.getTime() - baseDate.getTime()) / SEC);
        } else { // none type is day.
            ret = (int) ((targetDate.getTime() - baseDate.getTime()) / (DAY));
        }
        return ret;
    }

    /**
     * get date string to GMT time.
     *
     * @param date Date
     * @return String value
     */
    public static String getDateGMTString(Date date) {
        // Fixed US locale so day and month names are English whatever the server's locale.
        SimpleDateFormat sd = new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss", Locale.US);
        sd.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sd.format(date);
    }

    /**
     * parse to date format.
     *
     * @param tickTime yyyyMMddHHmmss
     * @return Date value
     * @throws ParseException throw exception
     */
    public static Date toDateTime(String tickTime) throws ParseException {
        return DateUtil.parse(DateUtil.DATE_FORMAT_SHORT, tickTime);
    }


    /**
     * parse to date.
     *
     * @param format     format
     * @param dateString dateString
     * @return Date value
     * @throws ParseException throw exception
     */
    public static Date parse(String format, String dateString) throws ParseException {
        // Null or empty text gives null instead of throwing.
        return StrUtil.isNotEmpty(dateString)
                ? (new SimpleDateFormat(format)).parse(dateString) : null;
    }

    /**
     * get UTC currend time.
     *
     * @return Date
     */
    public static Date getUtcNow() {
        // Moves now back by the local zone offset; in UTC+9 the result is nine hours before the
        // real instant. Compare it only with dates shifted the same way.
        Date dateUtcTime = null;
        Date localTime = new Date();
        long longLocalTime = localTime.getTime();

        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(longLocalTime);

        long longUtcTime = longLocalTime - offset;

        dateUtcTime = new Date();
        dateUtcTime.setTime(longUtcTime);

        return dateUtcTime;
    }

    /**
     * check time out: (UTC now + time offset) is not before (checked time + add minutes).
     *
     * @param checkedTime checked time (UTC)
     * @param addMinutes  minutes to add to the checked time
     * @param timeOffset  minutes to add to UTC now
     * @return true if timed out (or on error)
     */
    public static boolean isTimeOut(Date checkedTime, int addMinutes, int timeOffset) {
        try {
            Date limit = dateAdd(checkedTime, Calendar.MINUTE, addMinutes);
            Date now = dateAdd(getUtcNow(), Calendar.MINUTE, timeOffset);

            // Reaching the limit exactly counts as timed out.
            return !now.before(limit);
        } catch (Exception ex) {
            // Any failure, such as a null checkedTime, counts as timed out.
            return true;
        }
    }

    /**
     * get default Date.
     *
     * @return Date value
     */
    public static Date getDefaultDate() {
        try {
            // Parsed in the default zone.
            return DateUtil.parse(DATE_FORMAT_SHORT, "19000101000000");
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * UTC date to local date.
     *
     * @param utcDate UTC date
     * @return Date
     */
    public static Date getLocalDateFromUtcDate(Date utcDate) {
        Date localTime = new Date();
        long longLocalTime = localTime.getTime();

        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(longLocalTime);

        long longUTC = utcDate.getTime();

        long longCompute = longUTC + offset;

        localTime.setTime(longCompute);

        return localTime;
    }

    /**
     * UTC time string to local date.
     *
     * @param utcString UTC time format string yyyyMMddHHmmss  or yyyyMMdd
     * @return Date
     */
    public static Date getLocalDateFromUtcString(String utcString) {
        Date utcDate = null;
        try {
            // The full pattern must go first: the short one also accepts a 14-digit string and
            // drops its time.
            utcDate = new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse(utcString);
        } catch (Exception e) {
        }

        if (utcDate == null) {
            try {
                utcDate = new java.text.SimpleDateFormat("yyyyMMdd").parse(utcString);
            } catch (Exception e) {
            }
        }

        if (utcDate == null) {
            // Unparseable text is reported on stderr and gives null.
            System.err.println("Can not parse '" + utcString + "' to Date type.");
            return null;
        }

        return DateUtil.getLocalDateFromUtcDate(utcDate);
    }

    /**
     * local date to utc date.
     *
     * @param localDate local Date
     * @return Date UTC date
     */
    public static Date getUtcDateFromLocalDate(Date localDate) {
        // Null in, null out.
        if (null == localDate) {
            return null;
        }

        TimeZone tz = TimeZone.getDefault();
        long longLocal = localDate.getTime();

        int offset = tz.getOffset(longLocal);

        long longCompute = longLocal - offset;

        Date utcDate = new Date();
        utcDate.setTime(longCompute);

        return utcDate;
    }

    /**
     * get Date from LDAP large integer.
     *
     * @param s pwdSetDate
     * @return date format value
     */
    public static Date getDateFromLargeInteger(String s) {
        // s must be a decimal number, otherwise NumberFormatException.
        long pwdSetDate = Long.parseLong(s);
        // Milliseconds between the epoch getLargeIntegerFromDate counts from and the Java epoch.
        long timeAdjust = 11644473600000L;

        // pwdSetDate is adjusted 100ns로 계산되어 있어서 1/10000이 필요.
        return new Date((pwdSetDate / 10000) - timeAdjust);
    }

    /**
     * Get LDAP large integer from Date.
     *
     * @param dt date format
     * @return LDAP format value
     */
    public static Long getLargeIntegerFromDate(Date dt) {
        // A UTC calendar, so the start year is taken at UTC midnight; clear() zeroes every field,
        // milliseconds included.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.setTime(dt);
        long timeNow = c.getTimeInMillis();

        c.clear();
        c.set(1601, 0, 1);
        long timeInit = c.getTimeInMillis();

        // Milliseconds to 100-nanosecond units: 1 ms is 10,000.
        return (timeNow - timeInit) * 10000;
    }
}
