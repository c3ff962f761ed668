package com.car.control.carlife;

import java.util.Calendar;

/**
 * Starts of today and yesterday in the default time zone, in epoch seconds like Post.time.
 */
public class TimeBounds {

	public static long getTodayStart() {
		return dayStart(0);
	}

	public static long getYesterdayStart() {
		return dayStart(-1);
	}

	private static long dayStart(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTimeInMillis() / 1000;
	}
}
