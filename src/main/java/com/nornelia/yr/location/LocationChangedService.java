/*
 * Holds one static reference to the running service. The start methods put a starting position
 * into the intent; onStart reads it into lastLat and lastLon and registers one PositionListener
 * per enabled provider. Each fix goes to locationChanged, which measures it against that position
 * and, past the threshold, starts a thread that reloads the GPS forecast, finds the nearest place,
 * downloads, saves and broadcasts. stopLocationAwareness, stopRunnable and onDestroy all remove
 * the listeners before the service ends.
 */
package com.nornelia.yr.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.nornelia.yr.Place;
import com.nornelia.yr.Util;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;
import com.nornelia.yr.update.UpdateForecastsBroadcastReceiver;
import com.nornelia.yr.util.Log;
import com.nornelia.yr.widgets.UpdateWidgetsBroadcastReceiver;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Keeps the GPS place near the phone. While it runs it listens to the enabled network and GPS
 * providers. A fix far enough from the position last handled moves the GPS forecast to the
 * nearest place and downloads its forecast on a background thread.
 */
public class LocationChangedService extends Service {

	private static final String TAG = "Vaervarsel", CLASS_TAG = "LocationChangedService";

	/**
	 * Intent extra keys for the starting position; a missing extra reads as 0.
	 */
	private static final String EXTRA_LAT = "lat", EXTRA_LON = "lon";

	/** A fix at least this many metres from the position last handled moves the GPS place. */
	public static final float DISTANCE_FOR_NEW_PLACE = 5000;

	/** What the providers are asked for: a fix at most once a minute, after 500 metres. */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 500;

	/** The running service, so stopLocationAwareness can remove its updates at once. */
	private static LocationChangedService current = null;

	/**
	 * The listeners registered with the LocationManager. requestUpdates and removeUpdates both
	 * synchronize on the service, and an empty list is what allows a new registration.
	 */
	private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
	/**
	 * The position the last move was measured from; 0, 0 stands for no position.
	 */
	private double lastLat = 0, lastLon = 0;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from the move thread run
	 * there.
	 */
	private Handler handler = null;

	/**
	 * Starts tracking from the stored GPS forecast's position, or stops it when there is none.
	 * This reads the database, so call it off the UI thread.
	 */
	public static void startLocationAwareness(Context context) {
		// Goes through ForecastManager's class lock, so this waits for any other database call to
		// finish.
		Forecast gpsForecast = ForecastManager.getGpsForecast(context);
		if (gpsForecast != null) {
			startLocationAwareness(context, gpsForecast.getLocationLat(), gpsForecast.getLocationLon());
		} else {
			stopLocationAwareness(context);
		}
	}

	/**
	 * Starts tracking from the given position. 0, 0 means no position is known, and then the
	 * first fix always moves the GPS place.
	 */
	public static void startLocationAwareness(Context context, double lat, double lon) {
		Intent intent = new Intent(context, LocationChangedService.class);
		intent.putExtra(EXTRA_LAT, lat);
		intent.putExtra(EXTRA_LON, lon);
		context.startService(intent);
	}

	public static void stopLocationAwareness(Context context) {
		LocationChangedService service = current;
		if (service != null) {
			service.removeUpdates();
		}
		// stopService ends the service if it runs; onDestroy then calls removeUpdates again on an
		// empty list, which does nothing.
		context.stopService(new Intent(context, LocationChangedService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds; the service is driven only by start and stop intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		current = this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		current = this;
		// A null intent keeps the position already held; any start with extras replaces it, even
		// while listeners run.
		if (intent != null) {
			lastLat = intent.getDoubleExtra(EXTRA_LAT, 0);
			lastLon = intent.getDoubleExtra(EXTRA_LON, 0);
		}
		// Called on every start; after the first, the non-empty list makes it return at once, so a
		// new start changes the position without registering again.
		requestUpdates();
	}

	@Override
	public void onDestroy() {
		// Unregisters the listeners so no fix reaches a destroyed service.
		removeUpdates();
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * One listener a provider, registered only while none is, so a second start adds none.
	 */
	private synchronized void requestUpdates() {
		if (!listeners.isEmpty()) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			// Disabled providers are skipped; with both off no listener is registered, the service
			// stays idle, and a later start tries again.
			if (lm.isProviderEnabled(provider)) {
				LocationListener listener = new PositionListener();
				// With no Looper given, the fixes arrive on the thread that registered, the main
				// thread, since this runs from onStart.
				lm.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener);
				listeners.add(listener);
			}
		}
	}

	private synchronized void removeUpdates() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (LocationListener listener : listeners) {
			lm.removeUpdates(listener);
		}
		listeners.clear();
	}

	/**
	 * Posted from the move thread so that unregistering and stopSelf run on the main thread.
	 */
	private final Runnable stopRunnable = new Runnable() {
		public void run() {
			removeUpdates();
			stopSelf();
		}
	};

	private void locationChanged(Location location) {
		float[] distance = new float[1];
		// distanceBetween writes metres into distance[0]. From Oslo (59.91, 10.75) a fix at 59.27,
		// 10.41 is about 73 km off and moves the place; a fix 3 km off does not.
		Location.distanceBetween(lastLat, lastLon, location.getLatitude(), location.getLongitude(), distance);
		// The first fix after 0, 0 (no position known) always counts.
		if ((lastLat == 0 && lastLon == 0) || distance[0] >= DISTANCE_FOR_NEW_PLACE) {
			// The new position is kept before the thread starts, so later fixes are measured from
			// it even if the move then fails.
			lastLat = location.getLatitude();
			lastLon = location.getLongitude();
			moveGpsForecast(lastLat, lastLon);
		}
	}

	/**
	 * Writes the place nearest to lat, lon into the GPS forecast, fetches its forecast and tells
	 * the list and the widgets. Runs on its own thread; one move at a time.
	 */
	private void moveGpsForecast(final double lat, final double lon) {
		// Captured here because inside the anonymous Thread "this" is the thread.
		final Context context = LocationChangedService.this;
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Locks the class object, so two moves started close together run one after the
				// other; the ForecastManager calls inside take their own separate lock.
				synchronized (LocationChangedService.class) {
					try {
						Forecast f = ForecastManager.getGpsForecast(context);
						// With no GPS forecast stored there is nothing to move, so tracking is
						// stopped on the main thread.
						if (f == null) {
							Log.d(context, TAG, CLASS_TAG, "No GPS forecast left, stopping");
							handler.post(stopRunnable);
							return;
						}
						Place place = ForecastManager.getClosestPlace(context, lat, lon);
						// With no place found nothing is saved, yet lastLat and lastLon already
						// hold the new fix.
						if (place == null) {
							return;
						}
						Log.d(context, TAG, CLASS_TAG, "New GPS place: " + place);
						// These are set before Util.getUrl, which receives f; the forecast's id
						// and priority are left as they are.
						f.setName(place.getNavn());
						f.setType(place.getType());
						f.setCountry(place.getLand());
						f.setLocationLat(place.getLat());
						f.setLocationLon(place.getLon());
						f.setBokmal(place.getBokmal());
						f.setEngelsk(place.getEngelsk());

						// Without a download the place is still saved; its forecast comes with the
						// next update.
						try {
							YrForecast yrForecast = Yr.getForecast(Util.getUrl(context, f), ForecastManager.getInstallationId(context), Yr.UPDATE_TYPE_LOCATION_CHANGED, Util.getVersionName(context), ForecastManager.getSymbolNumber(context), lat, lon, null);
							// A null result skips convert, so f keeps whatever periods it already
							// held.
							if (yrForecast != null) {
								ForecastManager.convert(yrForecast, f);
							}
						} catch (UnknownHostException e) {
							e.printStackTrace();
						}
						ForecastManager.saveExistingForecastToDatabase(context, f);

						// Sent only after the save, so the receivers read the new place from the
						// database.
						context.sendBroadcast(new Intent(UpdateForecastsBroadcastReceiver.ACTION_YR_DATABASE_UPDATED));
						context.sendBroadcast(new Intent(UpdateWidgetsBroadcastReceiver.ACTION_UPDATE_WIDGETS_TIME));
					} catch (Exception e) {
						Log.d(context, TAG, CLASS_TAG, e);
					}
				}
			}
		};
		thread.start();
	}

	private class PositionListener implements LocationListener {
		public void onLocationChanged(Location location) {
			// Every provider's fix takes this path; the status and provider callbacks do nothing,
			// so disabling a provider leaves its listener registered.
			locationChanged(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
}
