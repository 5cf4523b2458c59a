/*
 * Performs one forecast refresh on a background thread, started by the alarm receiver. Outside
 * airplane mode, the thread fetches each stored forecast from Yr and saves the converted result,
 * between an updating broadcast and an updated broadcast. In every case it then asks the receiver
 * to schedule the next alarm, refreshes widgets, downloads messages when due and starts the remote
 * log service.
 */
package com.nornelia.yr.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.nornelia.yr.Util;
import com.nornelia.yr.WakeLock;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.location.LocationChangedService;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.MessageManager;
import com.nornelia.yr.manager.Yr;
import com.nornelia.yr.util.Log;
import com.nornelia.yr.util.RemoteLogService;
import com.nornelia.yr.widgets.WidgetUtilities;

import java.net.UnknownHostException;
import java.util.Date;

public class UpdateForecastsService extends Service {
	Context context = null;

	/**
	 * Set before the thread starts and cleared only in its finally block, so further starts return
	 * at once until the run ends.
	 */
	private static boolean running = false;

	private static final String TAG = "Vaervarsel", CLASS_TAG = "UpdateForecastsService";

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(running) {
			return;
		}
		running = true;
		context = UpdateForecastsService.this;
		Thread thread = new Thread() {
			@Override
			public void run() {
				// stopSelf runs right after this thread starts, so the wake lock keeps the CPU
				// awake until the finally block releases it.
				WakeLock.acquireCpuWakeLock(context);
				try {
					boolean inAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
					if(!inAirplaneMode) {

						Intent ina = new Intent();
						ina.setAction(UpdateForecastsBroadcastReceiver.ACTION_YR_DATABASE_UPDATING);
						context.sendBroadcast(ina);

						try {
							//get forecasts before update from yr
							Forecast[] forecasts = ForecastManager.getForecastsForUserAsObjects(context);
							long user = ForecastManager.getInstallationId(context);

							int symbol = ForecastManager.getSymbolNumber(context);
							double lat = Util.getLastLat(context);
							double lon = Util.getLastLon(context);

							if(forecasts != null && forecasts.length > 0) {
								for(int j=0;j<forecasts.length;j++) {
									Forecast forecast = forecasts[j];
									String sUrl = com.nornelia.yr.Util.getUrl(context, forecast);
									if(sUrl != null) {
										// An unknown host skips only this forecast; any other
										// exception ends the loop in the outer catch, leaving
										// later forecasts unfetched.
										try {
											String widgetString = WidgetUtilities.getWidgetsInUse(context);
											//time to update forecastdata
											YrForecast yrForecast = Yr.getForecast(com.nornelia.yr.Util.getUrl(context, forecast), user, Yr.UPDATE_TYPE_AUTO, Util.getVersionName(context), symbol, lat, lon, widgetString);
											// A null result leaves the stored forecast unchanged.
											if(yrForecast != null) {
												ForecastManager.convert(yrForecast, forecast);
												ForecastManager.saveExistingForecastToDatabase(context, forecast);
											}
										} catch (UnknownHostException e) {
											e.printStackTrace();
										}
									}
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
							Log.d(context, TAG, CLASS_TAG, e);
						} finally {
							// Runs even after a failure. The receiver compares
							// ForecastManager.getLastUpdated with now, so forecasts that still
							// look overdue are retried after 30 minutes, not at once.
							ForecastManager.setLastUpdated(context);
							Intent ina2 = new Intent();
							ina2.setAction(UpdateForecastsBroadcastReceiver.ACTION_YR_DATABASE_UPDATED);
							context.sendBroadcast(ina2);
						}
						// Location tracking runs only while a GPS forecast exists.
						Forecast gpsForecast = ForecastManager.getGpsForecast(context);
						if(gpsForecast != null) {
							LocationChangedService.startLocationAwareness(context);
						} else {
							LocationChangedService.stopLocationAwareness(context);
						}
					}

					// Sent even in airplane mode, where findTimeForUpdate may return 0 and so
					// cancel the alarm.
					Intent ina = new Intent();
					ina.setAction(UpdateForecastsBroadcastReceiver.ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME);
					context.sendBroadcast(ina);

					Intent ina2 = new Intent();
					ina2.setAction("ACTION_UPDATE_WIDGETS_TIME");
					context.sendBroadcast(ina2);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					long messagesDownloaded = prefs.getLong("messagesDownloaded", 0);
					// Messages are due when the stored time is 0 or more than 24 hours old.
					if(messagesDownloaded == 0 || messagesDownloaded < System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
						Log.d(context, TAG, CLASS_TAG, "Neste medlingsnedlasting: nå (" + new Date((24 * 60 * 60 * 1000) + messagesDownloaded) + ")");
						MessageManager.downloadMessages(context);
					} else {
						Log.d(context, TAG, CLASS_TAG, "Neste medlingsnedlasting: " + new Date((24 * 60 * 60 * 1000) + messagesDownloaded));
					}
					
					Intent i = new Intent(context, RemoteLogService.class);
					startService(i);
				} catch(Exception e) {
					Log.d(context, TAG, CLASS_TAG, e);
				} finally {
					WakeLock.release(context);
					running = false;
				}
			}
		};
		thread.start();
		stopSelf();
	}
}
