/*
 * Robolectric tests for the forecast update alarm. Each test stores the updateinterval preference,
 * sends one of the app's broadcasts (set-alarm, airplane mode or boot), then inspects the alarms
 * scheduled on the shadow AlarmManager. forecastAlarm picks out the alarm whose PendingIntent
 * carries the update action and fails if it finds two, so a stale alarm left beside a new one is
 * caught. Broadcasts are delivered by idling the main looper, so every assertion runs after the
 * receivers have acted.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.update.UpdateForecastsService;
import com.nornelia.yr.widgets.UpdateWidgetsBroadcastReceiver;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UpdateAlarmTest {
	private static final String SET_ALARM = "ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME";
	/**
	 * Matched against each PendingIntent's saved intent to tell the forecast alarm apart from the
	 * widget alarm.
	 */
	private static final String UPDATE_FORECASTS = "ACTION_UPDATE_FORECASTS_TIME";
	private Context context;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	private void broadcast(String action) {
		context.sendBroadcast(new Intent(action));
		// Under Robolectric, sendBroadcast only queues delivery. Idling the main looper runs the
		// receivers before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void interval(String hours) {
		// commit() writes synchronously, so the value is in place before the next broadcast reads
		// it. The interval is a string of hours, and the first test shows that "0" turns the alarm
		// off.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("updateinterval", hours).commit();
	}

	/** The one forecast alarm, or null when none is scheduled. */
	private ScheduledAlarm forecastAlarm() {
		ScheduledAlarm found = null;
		for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (UPDATE_FORECASTS.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				// A second matching alarm fails here, so duplicate forecast alarms are reported
				// instead of one being picked silently.
				assertEquals(null, found);
				found = a;
			}
		}
		return found;
	}

	/** A 3-hour interval schedules the next grid time within 3 h, which starts the update service; manual cancels it. */
	@Test
	public void intervalSettingSchedulesAlarmThatStartsUpdates() throws Exception {
		interval("3");
		// Taken before the broadcast, so the trigger time can be bounded strictly after it and at
		// most 3 h later.
		long now = System.currentTimeMillis();
		broadcast(SET_ALARM);
		ScheduledAlarm alarm = forecastAlarm();
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 3 * 3600000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// Only the minute is fixed: whatever hour is picked, the trigger falls at :55 in the JVM's
		// default time zone, which Calendar.getInstance uses.
		assertEquals(55, at.get(Calendar.MINUTE));
		// The stored next-update time must be the same moment the alarm fires.
		assertEquals(alarm.triggerAtTime, ForecastManager.getNextUpdate(context));

		// Sending the PendingIntent by hand acts as the alarm going off; the service it starts is
		// then read from the application shadow.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateForecastsService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// Switching to "0" must remove the alarm and also reset the stored next update to 0.
		interval("0");
		broadcast(SET_ALARM);
		assertEquals(null, forecastAlarm());
		assertEquals(0, ForecastManager.getNextUpdate(context));
	}

	/** By default (automatic) the alarm follows the stored forecast's next update, in UTC plus an hour. */
	@Test
	public void automaticIntervalFollowsForecastNextUpdate() throws Exception {
		// Automatic mode reads the stored forecast, so this test needs a place whose forecast was
		// downloaded through the running server.
		HttpServer standIn = TestSupport.startStandIn(null);
		try {
			int id = TestSupport.storePlace(context, "Bergen");
			Forecast f = ForecastManager.getForecastsForUserAsObject(context, id);
			// A far-future time keeps the expected trigger after the current time whenever the
			// test runs.
			f.setNextUpdate("2099-06-01T12:00:00");
			ForecastManager.saveExistingForecastToDatabase(context, f);
			broadcast(SET_ALARM);
			// The time is parsed in the JVM default zone, shifted back by the forecast's UTC
			// offset, and one hour is added. For example, with a UTC default and an offset of 120
			// minutes, 12:00 becomes 10:00 UTC and the alarm is due at 11:00 UTC.
			long expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2099-06-01T12:00:00").getTime()
					- f.getTimezoneOffsetMinutes() * 60000L + 3600000L;
			assertEquals(expected, forecastAlarm().triggerAtTime);
		} finally {
			// Stopping in finally frees the proxy port even when an assertion fails, so later
			// tests can bind it again.
			standIn.stop(0);
		}
	}

	/** Airplane mode on cancels the forecast alarm; off sets it again. */
	@Test
	public void airplaneModeCancelsAndRestoresAlarm() {
		interval("3");
		broadcast(SET_ALARM);
		// The setting is written before the broadcast, so the receiver sees airplane mode already
		// on when it runs.
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		assertEquals(null, forecastAlarm());
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		assertTrue(forecastAlarm() != null);
	}

	/** After boot both the forecast alarm and the two-hourly widget update alarm are set again. */
	@Test
	public void bootSetsForecastAndWidgetAlarms() {
		interval("3");
		// No set-alarm broadcast is sent here; the boot broadcast alone must schedule both alarms.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertTrue(forecastAlarm() != null);
		List<ScheduledAlarm> all = alarms.getScheduledAlarms();
		// Exactly two alarms are expected: the forecast alarm and the widget alarm. Any extra
		// alarm fails this count.
		assertEquals(2, all.size());
		for (ScheduledAlarm a : all) {
			Intent fired = shadowOf(a.operation).getSavedIntent();
			if (!UPDATE_FORECASTS.equals(fired.getAction())) {
				assertEquals(UpdateWidgetsBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
				// The widget alarm must repeat at the receiver's interval; a one-shot alarm would
				// report an interval of 0.
				assertEquals(UpdateWidgetsBroadcastReceiver.WIDGETS_UPDATEINTERVAL_MILLISEC, a.interval);
			}
		}
	}
}
