/*
 * Formats dates and times for display according to preferences in the default SharedPreferences
 * ("clock_12", "dateformat", "use_date_label"), and parses timestamps in one fixed pattern. The
 * SimpleDateFormat instances are created on first use and kept in static fields. Every public
 * method is static synchronized, so callers on different threads take turns on the class lock and
 * never use a shared formatter at the same time. getPeriodName builds on getDateFormat to label a
 * day as today, yesterday or tomorrow, as a weekday name, or as a day-month date.
 */
package com.nornelia.yr.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nornelia.yr.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeUtility {

	/**
	 * TIMEFORMAT_* values select a case in getTimeFormat and DATEFORMAT_* values select a case in
	 * getDateFormat; both sets use 1 to 3, so each set only has meaning with its own method.
	 */
	public static final int TIMEFORMAT_HOUR = 1;
	public static final int TIMEFORMAT_HOURMINUTES = 2;

	/**
	 * Always yields the 24-hour hour, whatever the clock_12 preference says.
	 */
	public static final int TIMEFORMAT_FIELDS_HH = 3;

	public static final int DATEFORMAT_DAYMONTHYEAR = 1;
	public static final int DATEFORMAT_WEEKDAYNAME = 2;
	public static final int DATEFORMAT_DAYMONTH = 3;

	/**
	 * These fields and the ones declared further down form one formatter cache; all access goes
	 * through synchronized methods.
	 */
	private static SimpleDateFormat sdf_hha;
	private static SimpleDateFormat sdf_hhmma;

	/**
	 * clock_12 is read on every call, so a preference change applies at once; an unknown format
	 * returns "".
	 */
	public static synchronized String getTimeFormat(Context context, int format, Date date) {

		boolean b12clock = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clock_12", false);

		switch (format) {
		case TIMEFORMAT_HOUR:
			if (b12clock) {
				if (sdf_hha == null) {
					sdf_hha = new SimpleDateFormat("hha");
				}
				// Lowercases the locale's AM/PM marker, for example "02PM" becomes "02pm".
				return sdf_hha.format(date).toLowerCase();
			} else {
				if (sdf_HH == null) {
					sdf_HH = new SimpleDateFormat("HH");
				}
				return sdf_HH.format(date);
			}
		case TIMEFORMAT_HOURMINUTES:
			if (b12clock) {
				if (sdf_hhmma == null) {
					sdf_hhmma = new SimpleDateFormat("hh:mma");
				}
				return sdf_hhmma.format(date).toLowerCase();
			} else {
				if (sdf_HHmm == null) {
					sdf_HHmm = new SimpleDateFormat("HH:mm");
				}
				return sdf_HHmm.format(date);
			}
		case TIMEFORMAT_FIELDS_HH:
			if (sdf_HH == null) {
				sdf_HH = new SimpleDateFormat("HH");
			}
			return sdf_HH.format(date);

		default:
			return "";

		}
	}

	public static synchronized String getTimeFormat(Context context, int format, long date) {
		return getTimeFormat(context, format, new Date(date));
	}

	private static SimpleDateFormat sdf_HHmm;
	private static SimpleDateFormat sdf_HH;
	private static SimpleDateFormat sdf_ISO;
	private static SimpleDateFormat sdf_DDMMYYYY;
	private static SimpleDateFormat sdf_DDMM;

	/**
	 * Unknown format values return an empty string.
	 */
	public static synchronized String getDateFormat(Context context, int format, Date date) {

		switch (format) {
		case DATEFORMAT_DAYMONTHYEAR:
			// The preference string is used directly as a SimpleDateFormat pattern, so an invalid
			// stored pattern makes the constructor throw IllegalArgumentException.
			String dateformatPreference = PreferenceManager.getDefaultSharedPreferences(context).getString("dateformat",
					"dd.MM.yyyy");
			if (sdf_DDMMYYYY == null) {
				sdf_DDMMYYYY = new SimpleDateFormat(dateformatPreference);
			} else {
				// The formatter is rebuilt only when the stored pattern differs from the cached
				// one's toPattern().
				if (!sdf_DDMMYYYY.toPattern().equals(dateformatPreference)) {
					sdf_DDMMYYYY = new SimpleDateFormat(dateformatPreference);
				}
			}
			return sdf_DDMMYYYY.format(date);
		case DATEFORMAT_WEEKDAYNAME:
			Calendar c = new GregorianCalendar();
			c.setTime(date);
			int day = c.get(Calendar.DAY_OF_WEEK);
			// Weekday names come from app string resources, not from locale formatting.
			switch (day) {
			case Calendar.MONDAY:
				return context.getResources().getText(R.string.monday).toString();
			case Calendar.TUESDAY:
				return context.getResources().getText(R.string.tuesday).toString();
			case Calendar.WEDNESDAY:
				return context.getResources().getText(R.string.wednesday).toString();
			case Calendar.THURSDAY:
				return context.getResources().getText(R.string.thursday).toString();
			case Calendar.FRIDAY:
				return context.getResources().getText(R.string.friday).toString();
			case Calendar.SATURDAY:
				return context.getResources().getText(R.string.saturday).toString();
			case Calendar.SUNDAY:
				return context.getResources().getText(R.string.sunday).toString();
			default:
				return "";
			}
			
		case DATEFORMAT_DAYMONTH:
			// Derives a pattern without the year from the preference, and year-first patterns
			// become month-first, for example "yyyy-MM-dd" gives "MM-dd"; a pattern not listed is
			// used unchanged and keeps its year.
			dateformatPreference = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("dateformat", "dd.MM.yyyy");
			
			if (dateformatPreference.equals("dd.MM.yyyy")) {
				dateformatPreference = "dd.MM";
			} else if (dateformatPreference.equals("dd/MM/yyyy")) {
				dateformatPreference = "dd/MM";
			} else if (dateformatPreference.equals("dd-MM-yyyy")) {
				dateformatPreference = "dd-MM";
			} else if (dateformatPreference.equals("MM.dd.yyyy")) {
				dateformatPreference = "MM.dd";
			} else if (dateformatPreference.equals("MM/dd/yyyy")) {
				dateformatPreference = "MM/dd";
			} else if (dateformatPreference.equals("MM-dd-yyyy")) {
				dateformatPreference = "MM-dd";
			} else if (dateformatPreference.equals("yyyy.MM.dd")) {
				dateformatPreference = "MM.dd";
			} else if (dateformatPreference.equals("yyyy/MM/dd")) {
				dateformatPreference = "MM/dd";
			} else if (dateformatPreference.equals("yyyy-MM-dd")) {
				dateformatPreference = "MM-dd";
			}

			// Uses a cache separate from sdf_DDMMYYYY, with the same rebuild-on-change rule.
			if (sdf_DDMM == null) {
				sdf_DDMM = new SimpleDateFormat(dateformatPreference);
			} else {
				if (!sdf_DDMM.toPattern().equals(dateformatPreference)) {
					sdf_DDMM = new SimpleDateFormat(dateformatPreference);
				}
			}
			return sdf_DDMM.format(date);

		default:
			return "";

		}
	}

	public static synchronized String getDateFormat(Context context, int format, long date) {
		return getDateFormat(context, format, new Date(date));
	}

	/**
	 * The pattern has no zone field, so text is read in the default time zone; a parse failure or
	 * null input returns null, and text after the seconds is ignored because parsing starts at
	 * position 0 without requiring the whole string.
	 */
	public static synchronized Date parseIsoDate(String dateAsString) {
		if (sdf_ISO == null) {
			sdf_ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}
		try {
			return sdf_ISO.parse(dateAsString);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static synchronized String getPeriodName(Context context, Date date, int length) {

		String periodName;
		// c is now; yesterday and tomorrow shift now by one calendar day with add(DATE), which
		// carries across month and year ends.
		Calendar c = new GregorianCalendar();
		Calendar c2 = new GregorianCalendar();
		c2.setTime(date);
		Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DATE, -1);
		Calendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DATE, 1);

		// With use_date_label on, relative labels are skipped and the day-month form is returned.
		boolean bDate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_date_label", false);

		if (bDate) {
			return getDateFormat(context, DATEFORMAT_DAYMONTH, date);
		} else {

			if (isSameDay(c2, c)) {
				periodName = context.getResources().getText(R.string.today).toString();
			} else if (isSameDay(c2, yesterday)) {
				periodName = context.getResources().getText(R.string.yesterday).toString();
			} else if (isSameDay(c2, tomorrow)) {
				periodName = context.getResources().getText(R.string.tomorrow).toString();
			} else {
				// Length 0 gives the full weekday name, otherwise its first length characters, for
				// example 3 on "Monday" gives "Mon"; a negative length or one beyond the name
				// makes substring throw.
				if (length == 0) {
					periodName = getDateFormat(context, DATEFORMAT_WEEKDAYNAME, date);
				} else {
					String day = getDateFormat(context, DATEFORMAT_WEEKDAYNAME, date);
					periodName = day.substring(0, length);
				}
			}
		}
		return periodName;
	}

	// Compares calendar days, including across month and year boundaries
	private static boolean isSameDay(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}

}
