/*
 * Schedules the single alarm that drives automatic forecast refreshes. When the alarm fires,
 * onReceive starts UpdateForecastsService. On a reschedule request or an airplane-mode change it
 * asks findTimeForUpdate for the next time, then sets the alarm, or cancels it when that time is
 * 0. findTimeForUpdate reads the updateinterval preference and picks a fixed hour grid, no alarm,
 * or the earliest next update among the user's forecasts.
 */
package com.nornelia.yr.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

import java.util.Calendar;
import java.util.Date;

public class UpdateForecastsBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME = "ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME";
	public static final String ACTION_UPDATE_FORECASTS_TIME = "ACTION_UPDATE_FORECASTS_TIME";
	public static final String ACTION_UPDATE_FORECASTS_ALARM_HAS_BEEN_SET = "ACTION_UPDATE_FORECASTS_ALARM_HAS_BEEN_SET";
	public static final String INTENT_EXTRA_ALARM_TIME = "INTENT_EXTRA_ALARM_TIME";
	public static final String ACTION_YR_DATABASE_UPDATED = "ACTION_DATABASE_UPDATED";
	public static final String ACTION_YR_DATABASE_UPDATING = "ACTION_DATABASE_UPDATING";
	/**
	 * Both are 30 minutes in milliseconds: the first is how recent the last update must be for an
	 * overdue time to count as a delayed forecast, and the second is how long to wait before
	 * retrying in that case or after an error.
	 */
	private static final int TIME_WHEN_FORECAST_DELAYED_MIN = 30 * 60 * 1000;
	private static final int TIME_WHEN_FAILURE_OCCURES = 30 * 60 * 1000;

	/**
	 * Values of the updateinterval preference, which is stored as a string: positive values are
	 * hours between updates, MANUAL sets no alarm, and AUTOMATIC, the default, follows the
	 * forecasts' own next-update times.
	 */
	public static final int UPDATE_INTERVAL_3H = 3;
	public static final int UPDATE_INTERVAL_6H = 6;
	public static final int UPDATE_INTERVAL_12H = 12;
	public static final int UPDATE_INTERVAL_24H = 24;
	public static final int UPDATE_INTERVAL_AUTOMATIC = -1;
	public static final int UPDATE_INTERVAL_MANUAL = 0;

	private static final String TAG = "Vaervarsel", CLASS_TAG = "UpdateForecastsBroadcastReceiver";
	
	private static final int TIME_ADD_TO_EXPECTED_UPDATE_MIN = (15 * 60 * 1000);

	@Override
	public void onReceive(Context context, Intent intent) {
		if(ACTION_UPDATE_FORECASTS_TIME.equals(intent.getAction())) {
			Intent i = new Intent(context, UpdateForecastsService.class);
			context.startService(i);
		} else if(ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME.equals(intent.getAction())) {
			long nextAlarm = findTimeForUpdate(context);
			// 0 means nothing should be scheduled, so any pending alarm is removed rather than
			// left to fire.
			if(nextAlarm > 0) {
				Log.d(context, TAG, CLASS_TAG, "Setting alarm for forecastupdates to " + new Date(nextAlarm));
				setAlarmForForecastsUpdates(context, nextAlarm);
			} else {
				Log.d(context, TAG, CLASS_TAG, "Not setting new alarm, canceling instead");
				cancelAlarmForForecastsUpdates(context);
			}
		} else if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
			// There is no network in airplane mode, so the alarm is dropped while it is on and
			// recomputed when it is turned off.
			boolean inAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
			if(inAirplaneMode) {
				cancelAlarmForForecastsUpdates(context);
			} else {
				long nextAlarm = findTimeForUpdate(context);
				if(nextAlarm > 0) {
					Log.d(context, TAG, CLASS_TAG, "Setting alarm for forecastupdates to " + new Date(nextAlarm));
					setAlarmForForecastsUpdates(context, nextAlarm);
				} else {
					Log.d(context, TAG, CLASS_TAG, "Not setting new alarm, canceling instead");
					cancelAlarmForForecastsUpdates(context);
				}
			}
		}
	}

	/**
	 * Returns the next update time in epoch milliseconds, or 0 for no alarm. An exception outside
	 * the forecast loop, such as a non-numeric preference, gives a retry in 30 minutes, and
	 * unhandled negative values such as -3 return 0.
	 */
	private static long findTimeForUpdate(Context context) {
		long nextAlarm = 0;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int updateInverval = Integer.parseInt(prefs.getString("updateinterval", Integer.toString(UPDATE_INTERVAL_AUTOMATIC)));

			// -2 has no named constant and schedules the update one minute from now.
			if(updateInverval == -2) {
				Calendar alarm = Calendar.getInstance();
				alarm.add(Calendar.MINUTE, 1);
				nextAlarm = alarm.getTimeInMillis();
			} else if(updateInverval > 0) {
				nextAlarm = getFirstTimeAfterNow(updateInverval);
			} else if(updateInverval == UPDATE_INTERVAL_MANUAL) {
				nextAlarm = 0;
			} else if(updateInverval == UPDATE_INTERVAL_AUTOMATIC) {
				Forecast[] forecasts = ForecastManager.getForecastsForUserAsObjects(context);
				if(forecasts != null && forecasts.length > 0) {
					for(int i = 0; i < forecasts.length; i++) {
						Forecast forecast = forecasts[i];
						try {
							if(forecast.getNextUpdate() == null) { //No next update known, try again in a minute
								nextAlarm = System.currentTimeMillis() + (1000 * 60);
								return nextAlarm;
							}
							// Example: a timezone offset of 120 minutes moves the parsed time back
							// 120 minutes and forward 60, so it ends one hour earlier; an offset
							// of 60 leaves it unchanged.
							long time = DateTimeUtility.parseIsoDate(forecast.getNextUpdate()).getTime();
							//Convert to UTC and add one hour
							time += forecast.getTimezoneOffsetMinutes() * 60 * 1000 * -1 + 60 * 60 * 1000;
							// Keeps the earliest time across forecasts, with 0 meaning not yet
							// set; forecasts whose date fails to parse are skipped by the catch
							// below.
							if(time < nextAlarm || nextAlarm == 0) {
								nextAlarm = time;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if(nextAlarm == 0) {
						return 0;
					}
					// For an overdue time, nothing is scheduled in airplane mode. If an update ran
					// less than 30 minutes ago, the forecasts are taken as delayed and the retry
					// waits 30 minutes; otherwise the update is due now.
					if(nextAlarm <= System.currentTimeMillis()) {
						boolean inAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
						if(inAirplaneMode) {
							nextAlarm = 0;
						} else {
							if(ForecastManager.getLastUpdated(context) + TIME_WHEN_FORECAST_DELAYED_MIN > System.currentTimeMillis()) {
								nextAlarm = System.currentTimeMillis() + TIME_WHEN_FAILURE_OCCURES;
							} else {
								nextAlarm = System.currentTimeMillis();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return System.currentTimeMillis() + TIME_WHEN_FAILURE_OCCURES;
		}
		return nextAlarm;
	}


	/**
	 * Returns the first time not before now on a grid that starts at 23:55 of the previous day and
	 * steps by interval hours. Example with interval 6 at 14:10: 23:55, 05:55, 11:55, then 17:55
	 * is returned.
	 */
	private static long getFirstTimeAfterNow(int interval) {
		Calendar now = Calendar.getInstance();
		Calendar alarm = Calendar.getInstance();
		alarm.set(Calendar.MINUTE, 0);
		alarm.set(Calendar.HOUR_OF_DAY, 0);
		alarm.set(Calendar.MINUTE, 0);
		alarm.set(Calendar.SECOND, 0);
		// Subtracting five minutes after zeroing the time of day rolls the start back into the
		// previous day.
		alarm.add(Calendar.MINUTE, -5);
		alarm.set(Calendar.MILLISECOND, 0);
		while(alarm.before(now)) {
			alarm.add(Calendar.HOUR, interval);
		}
		return alarm.getTimeInMillis();
	}

	public static void setAlarmForForecastsUpdates(Context context, long time) {
		Intent intent = new Intent();
		intent.setAction(UpdateForecastsBroadcastReceiver.ACTION_UPDATE_FORECASTS_TIME);
		// Request code 0 and an action-only intent match those built in
		// cancelAlarmForForecastsUpdates, so a new alarm replaces the old one and cancelling finds
		// it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean wakeup = prefs.getBoolean("wakeup", false);
		if(wakeup) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC, time, pendingIntent);
		}
		ForecastManager.setNextUpdate(context, time);
		Intent ina = new Intent(UpdateForecastsBroadcastReceiver.ACTION_UPDATE_FORECASTS_ALARM_HAS_BEEN_SET);
		ina.putExtra(UpdateForecastsBroadcastReceiver.INTENT_EXTRA_ALARM_TIME, time);
		context.sendBroadcast(ina);
	}

	public static void cancelAlarmForForecastsUpdates(Context context) {
		Intent intent = new Intent();
		intent.setAction(UpdateForecastsBroadcastReceiver.ACTION_UPDATE_FORECASTS_TIME);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// A stored and broadcast time of 0 marks that no update is scheduled.
		ForecastManager.setNextUpdate(context, 0);
		Intent ina = new Intent(UpdateForecastsBroadcastReceiver.ACTION_UPDATE_FORECASTS_ALARM_HAS_BEEN_SET);
		ina.putExtra(UpdateForecastsBroadcastReceiver.INTENT_EXTRA_ALARM_TIME, 0);
		context.sendBroadcast(ina);
	}
}
