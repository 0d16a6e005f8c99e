/*
 * Formats message timestamps as short labels for chat lists and bubbles, and formats call
 * durations. The label methods compare a timestamp with the current time through the day helpers
 * (isToday, isYesterday, isTheDay, dayBegin, dayEnd). Those helpers use the default time zone,
 * even where a caller builds a Shanghai calendar. buildTimeString(Context, long) calls
 * getXctsMaxValue first, because that call fills the static timeStampWeek with the weekday name
 * the label later prints. The duration formatters are pure arithmetic on a millisecond or second
 * count.
 */
package ctrip.android.imkit.utils;

import android.content.Context;

import ctrip.android.imkit.R;
import ctrip.android.kit.utils.StringResUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @Description 时间转换帮助类
 */
public class TimeUtil {
    /**
     * Millisecond spans; DAY is 86,400,000, which still fits in an int.
     */
    public static final int MINUTE = 60 * 1000;
    public static final int HOUR = 60 * MINUTE;
    public static final int DAY = 24 * HOUR;
    public static final String DATE_FORMAT_HH_MM = "HH:mm";

    private static final int mMillsPerMin = 60 * 1000;
    private static final int mMillsPerHour = 60 * 60 * 1000;
    private static final int mMillsPerSecond = 1000;

    /**
     * Written by every getXctsMaxValue call and read by buildTimeString(Context, long), so they
     * hold the values from the most recent call.
     */
    private static String currentWeek = "";
    private static String timeStampWeek = "";

    /**
     * Returns HH:mm for a time today, the last-day string for a time on the day before today, and
     * yyyy-MM-dd HH:mm otherwise; the local named now holds ts, not the current time.
     */
    public static String buildSimpleTimeString(Context ctx, long ts) {
        Date now = new Date();
        now.setTime(ts);
        TimeZone tzz = TimeZone.getTimeZone("Asia/Shanghai");
        Calendar cal = Calendar.getInstance(tzz);
        // lastDay is this moment minus one day; isTheDay then widens it to the whole previous day,
        // from 00:00:00.000 to 23:59:59.999.
        cal.add(Calendar.DATE, -1);
        Date lastDay = cal.getTime();

        if (isToday(now)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts));
        } else if (isTheDay(now, lastDay)) {
            return StringResUtil.getString(R.string.key_common_label_hotelchat_conversation_lastday);
        } else {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ts));
        }
    }

    /**
     * A zero ts gives an empty string; otherwise only today versus any other day is told apart, so
     * yesterday shows its full date.
     */
    public static String buildSimpleTimeStringForChat(Context ctx, long ts) {
        String ret = "";
        if (ts != 0) {
            Date now = new Date();
            now.setTime(ts);
            TimeZone tzz = TimeZone.getTimeZone("Asia/Shanghai");
            Calendar cal = Calendar.getInstance(tzz);
            cal.add(Calendar.DATE, -1);
            if (isToday(now)) {
                ret = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ts));
            } else {
                ret = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ts));
            }
        }
        return ret;
    }

    /**
     * Picks the first matching label: under a minute gives the just-now text, under an hour N
     * minutes ago, under a day N hours ago, then yesterday with time, weekday with time, or the
     * full date. A gap of 90,000 ms gives lDeltaMinutes 1 and the minute-ago label; 18,000,000 ms
     * gives 300 minutes, fails the minute branch and gives 5 hours. Returns null when no branch
     * matches, such as a future timestamp on a day for which getXctsMaxValue returns 2 to 6.
     */
    public static String buildTimeString(Context context, long timestamp) {
        TimeZone tzz = TimeZone.getTimeZone("Asia/Shanghai");
        Calendar cal = Calendar.getInstance(tzz);
        long currentTimestamp = cal.getTimeInMillis();
        long lDeltaTime = currentTimestamp - timestamp;
        int lDeltaMinutes = (int) (lDeltaTime / mMillsPerMin);
        int lDeltaHours = (int) (lDeltaTime / mMillsPerHour);
        int lDeltaDays = (int) (lDeltaTime / mMillsPerHour / 24);
        // lDealTimes is the part of the gap beyond whole days, and lNowTimes is the time since UTC
        // midnight of the current instant, both in ms.
        long lDealTimes = lDeltaTime % (1000 * 60 * 60 * 24);
        long lNowTimes = currentTimestamp % (1000 * 60 * 60 * 24);
        // Must run before the weekday branch, since it sets timeStampWeek.
        int xctsday = getXctsMaxValue(context, currentTimestamp, timestamp);
        String timeString = null;
        if (lDeltaMinutes >= 0 && lDeltaMinutes < 1) {
            timeString = StringResUtil.getString(context, R.string.chat_just_now);
        } else if (lDeltaMinutes >= 1 && lDeltaMinutes < 60) {
            timeString = lDeltaMinutes + StringResUtil.getString(context, R.string.chat_minute_ago);
        } else if (lDeltaHours >= 1 && lDeltaHours < 24) {
            timeString = lDeltaHours + StringResUtil.getString(context, R.string.chat_hour_ago);
        } else if (1 == lDeltaDays && (lNowTimes < 57600000 ? (lDealTimes - lNowTimes - 28800000) <= 0 : (lDealTimes + 57600000 - lNowTimes) <= 0)) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_HH_MM, Locale.getDefault());
            timeString = StringResUtil.getString(context, R.string.key_common_label_hotelchat_conversation_lastday) + sdf.format(new Date(timestamp));
        } else if ((xctsday > 0 && xctsday > lDeltaDays && 1 < lDeltaDays)
                || (xctsday > 0 && 1 == lDeltaDays && ((lDealTimes - lNowTimes - 28800000) > 0 || (lDealTimes + 57600000 - lNowTimes) > 0))
                || (xctsday == lDeltaDays && ((lDealTimes - lNowTimes - 28800000) <= 0 || (lDealTimes + 57600000 - lNowTimes) <= 0))) {
            // Reached when xctsday, the count from getXctsMaxValue, still covers lDeltaDays, so
            // the weekday name is shown with the time instead of a date.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_HH_MM, Locale.getDefault());
            timeString = timeStampWeek + sdf.format(new Date(timestamp));
        } else if ((xctsday < lDeltaDays || (xctsday == lDeltaDays && (lDealTimes - lNowTimes - 28800000) > 0) || (xctsday == lDeltaDays && (lDealTimes + 57600000 - lNowTimes) > 0))) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            timeString = sdf.format(new Date(timestamp));
        }

        return timeString;
    }

    /**
     * Formats both instants as full weekday names in the default locale and stores them in the
     * static fields. It returns 2, 3, 4, 5 or 6 when the current weekday equals the resource
     * string for Wednesday through Sunday, and -1 otherwise, which includes Monday, Tuesday and a
     * locale whose names differ from those resources. Each returned value equals the days since
     * Monday.
     */
    public static int getXctsMaxValue(Context context, long lThisTime, long ltimestampdate) {
        Calendar calendar = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        calendar.setTimeInMillis(lThisTime);
        calendar1.setTimeInMillis(ltimestampdate);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        currentWeek = sdf.format(calendar.getTime());
        timeStampWeek = sdf.format(calendar1.getTime());

        if (currentWeek.equals(StringResUtil.getString(context, R.string.key_common_label_hotelchat_conversation_wednesday))) {
            return 2;
        } else if (currentWeek.equals(StringResUtil.getString(context, R.string.key_common_label_hotelchat_conversation_thursday))) {
            return 3;
        } else if (currentWeek.equals(StringResUtil.getString(context, R.string.key_common_label_hotelchat_conversation_friday))) {
            return 4;
        } else if (currentWeek.equals(StringResUtil.getString(context, R.string.key_common_label_hotelchat_conversation_saturday))) {
            return 5;
        } else if (currentWeek.equals(StringResUtil.getString(context, R.string.key_common_label_hotelchat_conversation_sunday))) {
            return 6;
        }

        return -1;
    }

    /**
     * Returns "" for ts at or below zero. The checks run in order, so a time from the previous
     * year shows yyyy-MM-dd even when it was yesterday.
     */
    public static String buildTimeString(long ts) {
        if (ts <= 0) {
            return "";
        }
        Date now = new Date();
        now.setTime(ts);
        TimeZone tzz = TimeZone.getTimeZone("Asia/Shanghai");
        Calendar cal = Calendar.getInstance(tzz);
        cal.add(Calendar.DATE, -1);
        if (!isSameYear(now)) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(ts));
        } else if (isToday(now)) {
            return new SimpleDateFormat(DATE_FORMAT_HH_MM, Locale.getDefault()).format(new Date(ts));
        } else if (isYesterday(now)) {
            return StringResUtil.getString(R.string.key_common_label_hotelchat_conversation_lastday);
        } else if (isInOneWeek(now)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            // Uses Locale.CHINA, unlike the other patterns, so the weekday name is Chinese
            // whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.CHINA);
            return sdf.format(calendar.getTime());
        } else {
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(ts));
        }
    }

    /**
     * 判断日期是否是今天
     */
    public static boolean isToday(Date date) {
        return isTheDay(date, getNow());
    }

    /**
     * 判断日期是否是昨天
     */
    public static boolean isYesterday(Date date) {
        // Calendar.add rolls over month and year ends, so the last day of a month plus one is the
        // first of the next.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1/*天数*/);
        return isToday(calendar.getTime());
    }

    /**
     * @param date
     * @return 日期是否是一周内
     */
    public static boolean isInOneWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        // The window runs from the start of the day six days ago to the start of today; later
        // times today fall outside, but buildTimeString catches them earlier with isToday.
        calendar.add(Calendar.DATE, -6/*天数*/);
        Date lastDay = calendar.getTime();
        return date.getTime() >= dayBegin(lastDay).getTime() && date.getTime() <= dayBegin(now).getTime();
    }

    /**
     * @param date
     * @return 日期是否是一年内
     */
    public static boolean isInOneYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        // The window starts at midnight of the day after the same date one year back and ends at
        // the start of today.
        calendar.add(Calendar.YEAR, -1/*年数*/);
        calendar.add(Calendar.DATE, 1/*天数*/);
        Date lastDay = calendar.getTime();
        return date.getTime() >= dayBegin(lastDay).getTime() && date.getTime() <= dayBegin(now).getTime();
    }

    public static boolean isSameYear(Date day) {
        // Compares Date.getYear values, which count from 1900, in the default time zone.
        return Calendar.getInstance().getTime().getYear() == day.getYear();
    }

    public static Date getNow() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * @return 日期是否是指定的一天
     */
    public static boolean isTheDay(Date date, Date theDay) {
        // Both bounds are inclusive, so 00:00:00.000 and 23:59:59.999 of theDay both count.
        return date.getTime() >= dayBegin(theDay).getTime() && date.getTime() <= dayEnd(theDay).getTime();
    }

    /**
     * @param date
     * @return 某个日期的开始时间
     */
    public static Date dayBegin(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Fields are set in the default time zone, so the result is local midnight of the date.
        calendar.set(Calendar.HOUR_OF_DAY, 0); //时
        calendar.set(Calendar.MINUTE, 0); //分
        calendar.set(Calendar.SECOND, 0); //秒
        calendar.set(Calendar.MILLISECOND, 0);//毫秒
        return calendar.getTime();
    }

    /**
     * @param date
     * @return 某个日期的结束时间
     */
    public static Date dayEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Gives the last millisecond of the date in the default time zone, which isTheDay treats
        // as still inside the day.
        calendar.set(Calendar.HOUR_OF_DAY, 23); //时
        calendar.set(Calendar.MINUTE, 59); //分
        calendar.set(Calendar.SECOND, 59); //秒
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 将毫秒时长格式化为 HH:mm:ss
     *
     * @param millinSecond 时长（毫秒）
     */
    public static String formatVoIPTime(int millinSecond) {
        // Example: 3,725,000 ms gives hour 1, minutes 2 and second 5, so "01:02:05"; hours are not
        // capped at 24.
        int hour = millinSecond / (1000 * 60 * 60);
        int minutes = (millinSecond % (1000 * 60 * 60)) / (1000 * 60);
        int second = ((millinSecond % (1000 * 60 * 60)) % (1000 * 60)) / 1000;
        return fillingText(hour) + ":" + fillingText(minutes) + ":" + fillingText(second);
    }

    private static String fillingText(int time) {
        String result = String.valueOf(time);
        // Pads one digit only, so 5 becomes "05" while 123 stays "123".
        if (time < 10) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * 返回格式如：00:00  or 00:00:00
     *
     * @param seconds 时长（秒）
     **/
    public static String getTalkTime(long seconds) {
        // Example: 3725 s gives "01:02:05", while 125 s has hour 0 and gives "02:05".
        int hour = (int) seconds / 3600;
        int minute = (int) seconds % 3600 / 60;
        int second = (int) seconds % 60;
        if (hour == 0) {
            return String.format("%02d:%02d", minute, second);
        }
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

}
