/*
 * Turns alarm data into what the alarm lists show. Times in seconds become date and hour texts
 * through TimeUtils, new counts are capped for badges, type ids pick icons, and each category gets
 * its own preference key.
 */
package com.calsalin.app.alarm;

import com.calsalin.app.car.R;
import com.calsalin.app.framework.util.TimeUtils;

/**
 * Texts, icons and preference keys of the alarm lists. Alarm times are in seconds.
 */
public class AlarmFormatter {

    // 报警类型id: 1 SOS, 2 断电, 3 震动, 4 进区域, 5 出区域, 6 超速, 7 位移, 8 低电; 其他为0
    private static final int[] ICONS = {R.drawable.alarm_other, R.drawable.alarm_sos,
            R.drawable.alarm_power_cut, R.drawable.alarm_vibration, R.drawable.alarm_fence_in,
            R.drawable.alarm_fence_out, R.drawable.alarm_overspeed, R.drawable.alarm_move,
            R.drawable.alarm_low_battery};

    public static String formatDate(long alarmTime) {
        // Multiplying the seconds by 1000L gives milliseconds, and the long literal keeps the
        // product in long arithmetic; e.g. 1500000000 becomes 1500000000000.
        return TimeUtils.formatTime(alarmTime * 1000L, "yyyy-MM-dd");
    }

    public static String formatHour(long alarmTime) {
        return TimeUtils.formatTime(alarmTime * 1000L, TimeUtils.TIME_PATTERN);
    }

    public static String formatNewCount(int count) {
        // Counts up to 99 show as they are, and 100 or more show "99+", so a badge needs at most
        // three characters.
        return count > 99 ? "99+" : String.valueOf(count);
    }

    public static int getIconRes(int alarmTypeId) {
        // Ids 1 to 8 index ICONS directly; 0, negative ids and ids of 9 or more get the generic
        // icon at index 0. For example, 6 gives alarm_overspeed and 12 gives alarm_other.
        return alarmTypeId > 0 && alarmTypeId < ICONS.length ? ICONS[alarmTypeId] : ICONS[0];
    }

    // Categories use the same icons as their alarms.
    public static int getCategoryIconRes(int alarmTypeId) {
        return getIconRes(alarmTypeId);
    }

    // Key of the last send time seen for a category.
    public static String getSendKey(int alarmTypeId) {
        return "alarm_send_time_" + alarmTypeId;
    }
}
