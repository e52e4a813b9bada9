/*
 * Turns epoch-millisecond timestamps into display strings and answers simple calendar questions.
 * formatRelativeTime and formatRecentTime choose a wording from the calendar-day gap given by
 * daysBetween. Older times fall back to formatTime with a SimpleDateFormat pattern.
 * formatTimeString reads a millisecond string through parseMillis and returns the text unchanged
 * when the parsed value is zero or less.
 */
package com.calsalin.app.framework.util;

import android.content.Context;

import com.calsalin.app.car.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtils {
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_MINUTE_PATTERN = "yyyy-MM-dd HH:mm";
	public static final String TIME_PATTERN = "HH:mm";

	/**
	 * 获取相对时间
	 * 
	 * @param timeMillis
	 * @param context
	 * @return
	 */
	public static String formatRelativeTime(long timeMillis, Context context) {
		String result;
		Date date = new Date(timeMillis);
		if (date == null) {
			result = context.getResources().getString(R.string.time_diff);
		} else {
			long now = System.currentTimeMillis();
			// 时间差(秒)
			long diff = (now - timeMillis) / 1000;
			// 天差
			int day = daysBetween(now, timeMillis);
			result = null;
			if (day == 0) {// 今天
				// Within today, over an hour shows whole hours: 7500 s gives 2 plus the hour
				// string. Over 60 s shows whole minutes. Otherwise the just-now string appears. A
				// future time has a negative diff and lands in that last case.
				if (diff > (60 * 60)) {
					result = (diff / 3600)
							+ context.getResources().getString(R.string.one_hour);
				} else if (diff > 60) {
					result = (diff / 60)
							+ context.getResources().getString(R.string.minute_before);
				} else {
					result = context.getResources().getString(R.string.just_just);
				}
			} else if (day == 1) {
				result = context.getResources().getString(R.string.yesterday) + " "
						+ formatTime(timeMillis, TimeUtils.TIME_PATTERN);
			} else if (day <= 2) {
				result = context.getResources().getString(R.string.before_yesterday) + " "
						+ formatTime(timeMillis, TimeUtils.TIME_PATTERN);
			} else {
				result = formatTime(timeMillis,TimeUtils.DATE_MINUTE_PATTERN);
			}
		}
		return result;
	}

	public static String formatRecentTime(long timeMillis) {
		long now = System.currentTimeMillis();
		// 天差
		int diff = daysBetween(now, timeMillis);
		String result = null;
		if (diff == 0) {// 今天
			result = formatTime(timeMillis, TimeUtils.TIME_PATTERN);
		} else if (diff == 1) {
			result = "昨天 " + formatTime(timeMillis, TimeUtils.TIME_PATTERN);
		} else if (diff <= 2) {
			result = "前天 " + formatTime(timeMillis, TimeUtils.TIME_PATTERN);
		} else if (diff <= 6) {
			result = formatWeekdayTime(timeMillis);
		} else {
			result = formatTime(timeMillis,TimeUtils.DATE_MINUTE_PATTERN);
		}
		return result;
	}

	/**
	 * Counts calendar-day boundaries between the instants, positive when returnFrom is earlier.
	 * Across a year change, the earlier instant's year length is added once. For example, nowDay 2
	 * and returnDay 365 in a 365-day year give 2 + 365 - 365 = 2.
	 */
	public static int daysBetween(long now, long returnFrom) {
		Calendar cNow = Calendar.getInstance();
		cNow.setTimeInMillis(now);
		Calendar cReturnFrom = Calendar.getInstance();
		cReturnFrom.setTimeInMillis(returnFrom);
		int nowDay = cNow.get(Calendar.DAY_OF_YEAR);
		int returnDay = cReturnFrom.get(Calendar.DAY_OF_YEAR);

		int yearDifference = cNow.get(Calendar.YEAR)
				- cReturnFrom.get(Calendar.YEAR);

		if (yearDifference > 0) {
			// cReturnFrom是去年的日期
			nowDay += cReturnFrom.getActualMaximum(Calendar.DAY_OF_YEAR);
		} else if (yearDifference < 0) {
			// cNow是去年的日期
			returnDay += cNow.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		int day = nowDay - returnDay;
		return day;
	}

	/**
	 * Only instants under 24 h apart are checked, and then by day of month, which within that span
	 * tells today from yesterday or tomorrow.
	 */
	public static boolean isToday(long timeMillis) {
		boolean result = false;
		long now = System.currentTimeMillis();
		long diff = Math.abs(timeMillis - now);
		if (diff < 1000 * 60 * 60 * 24) {
			Calendar cTime = Calendar.getInstance();
			cTime.setTimeInMillis(timeMillis);
			Calendar cCurrent = Calendar.getInstance();
			cCurrent.setTimeInMillis(now);

			if (cTime.get(Calendar.DATE) == cCurrent.get(Calendar.DATE)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Instants must be under 60 s apart and share the minute-of-hour field.
	 */
	public static boolean isSameMinute(long curTime, long recTime) {
		boolean result = false;
		long diff = Math.abs(curTime - recTime);
		if (diff < 1000 * 60 * 1) {
			Calendar cTime = Calendar.getInstance();
			cTime.setTimeInMillis(curTime);
			Calendar cCurrent = Calendar.getInstance();
			cCurrent.setTimeInMillis(recTime);

			if (cTime.get(Calendar.MINUTE) == cCurrent.get(Calendar.MINUTE)) {
				result = true;
			}
		}
		return result;
	}

	public static String formatTimeString(String time, String fmt) {
		String result = time;
		long timeMillis = parseMillis(time);
		if (timeMillis > 0) {
			result = formatTime(timeMillis, fmt);
		}
		return result;
	}

	public static String formatTime(long timeMillis, String fmt) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		calendar.setTimeInMillis(timeMillis);
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		String result = sdf.format(calendar.getTime());

		return result;
	}

	public static String formatWeekdayTime(long timeMillis) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 maps it onto cases 0
		// to 6. For example, Wednesday's 4 gives 3 and 周三. The HH:mm time is then appended.
		String result = "周日";
		Calendar cal = new GregorianCalendar();
		try {
			cal.setTime(new Date(timeMillis));
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (cal.get(Calendar.DAY_OF_WEEK) - 1) {
		case 0:
			result = "周日";
			break;
		case 1:
			result = "周一";
			break;
		case 2:
			result = "周二";
			break;
		case 3:
			result = "周三";
			break;
		case 4:
			result = "周四";
			break;
		case 5:
			result = "周五";
			break;
		case 6:
			result = "周六";
			break;
		}
		result += " " + formatTime(timeMillis, "HH:mm");
		return result;
	}

	/**
	 * 获取一天内的时段
	 * 
	 * @return 0:[6,9)点 1:[9,12) 2:[12,14) 3:[14,18) 4:[18,24) 5:[0,6)
	 */
	public static int getDayPeriod() {
		// Each hour 0 to 23 matches exactly one branch; for example, hour 13 gives 2.
		int result = -1;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour >= 6 && hour < 9) {
			result = 0;
		} else if (hour >= 9 && hour < 12) {
			result = 1;
		} else if (hour >= 12 && hour < 14) {
			result = 2;
		} else if (hour >= 14 && hour < 18) {
			result = 3;
		} else if (hour >= 18 && hour < 24) {
			result = 4;
		} else if (hour >= 0 && hour < 6) {
			result = 5;
		}
		return result;
	}

	public static long parseMillis(String time) {
		// Long.MIN_VALUE is returned for a null or non-numeric string. formatTimeString treats any
		// value of zero or less as unusable.
		long result = Long.MIN_VALUE;
		try {
			result = Long.valueOf(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
