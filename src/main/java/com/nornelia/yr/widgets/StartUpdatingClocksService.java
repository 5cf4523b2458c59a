/*
 * onCreate registers one receiver for the time broadcasts and onDestroy unregisters it, so the
 * clocks are updated only while the service lives. Every broadcast goes to newly built provider
 * objects.
 */
package com.nornelia.yr.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.nornelia.yr.Widget4x1Provider;
import com.nornelia.yr.Widget4x2Provider;

/**
 * Started by the clock widgets. ACTION_TIME_TICK reaches only a receiver registered at run time,
 * so this service keeps one registered for the tick, time-set and time-zone broadcasts while it
 * runs, and passes each of them to the 4x1 and 4x2 providers, which redraw their clocks.
 */
public class StartUpdatingClocksService extends Service {

	/**
	 * Null until onCreate and again after onDestroy; the check in onDestroy relies on that.
	 */
	private BroadcastReceiver timeReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per service instance, so repeated starts keep this single receiver.
		timeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// New providers are built for each broadcast and handed this service's context, so
				// they cannot rely on state kept between calls.
				new Widget4x1Provider().onReceive(context, intent);
				new Widget4x2Provider().onReceive(context, intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(timeReceiver, filter);
	}

	@Override
	public void onDestroy() {
		if (timeReceiver != null) {
			// Unregistering is needed, or the system reports the receiver as leaked when the
			// service is destroyed.
			unregisterReceiver(timeReceiver);
			timeReceiver = null;
		}
		super.onDestroy();
	}
}
