/*
 * Drives LocationChangedService under Robolectric without the HTTP server. setUp enables the GPS
 * and network providers and fills the places database. Each test stores a GPS forecast and calls
 * startLocationAwareness, then start builds the service from the intent that call queued. Network
 * fixes are then fed in through the shadow location manager. Moves run on threads whose classes
 * are nested in the service; joinMoves waits for them and drains the main looper. tearDown calls
 * joinMoves, so no move runs on into the next test.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.location.LocationChangedService;
import com.nornelia.yr.manager.ForecastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs without the stand-in: Geonames and downloads are refused, so the database picks each place. */
@RunWith(RobolectricTestRunner.class)
public class LocationChangedServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Counts the fixes sent so far; it sets each fix's elapsed time, so every fix is later than
	 * the one before.
	 */
	private int fixes = 0;

	@Before
	public void setUp() {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Util.fillDatabaseWithPlaces(context);
	}

	@After
	public void tearDown() throws Exception {
		joinMoves();
	}

	private int insertGpsForecast(String name) {
		return ForecastManager.insertNewSelectedForecast(context, name, "", "",
				ForecastManager.getNextPriorityForNewUserForcast(context), true, "", "", 0, 0);
	}

	/** Starts the service as the system does on the app's startService. */
	private LocationChangedService start() {
		// Takes the next queued start intent, so startLocationAwareness must have been called
		// before this.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(LocationChangedService.class, intent).create().startCommand(0, 1).get();
	}

	/** A network fix at lat, lon, a minute after the last. */
	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		// Fix n gets n × 61 s of elapsed time, so the first is at 61 s, the second at 122 s, and
		// consecutive fixes are 61 s apart.
		l.setElapsedRealtimeNanos(++fixes * 61000000000L);
		shadowOf(lm).simulateLocation(l);
		// Idling the main looper runs the listener callbacks for this fix before the helper
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the moves the service started on its own threads, then lets them post back. */
	private static void joinMoves() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matches only Thread objects whose class is declared inside LocationChangedService; a
			// plain Thread has no enclosing class and is not joined.
			if (t.getClass().getEnclosingClass() == LocationChangedService.class) {
				t.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Forecast gps() {
		return ForecastManager.getGpsForecast(context);
	}

	/** The searching row becomes the nearest place at the first fix; it then follows far moves only. */
	@Test
	public void searchingRowTakesNearestPlaceAndFollowsFarMoves() throws Exception {
		final String searching = context.getString(R.string.searching_position);
		insertGpsForecast(searching);
		// Starting from 0,0 makes the first fix, near Oslo, a far move from the start.
		LocationChangedService.startLocationAwareness(context, 0, 0);
		start();

		fix(59.86, 10.77);
		TestSupport.waitFor(() -> !searching.equals(gps().getName()));
		assertEquals("Oslo", gps().getName());

		// This fix is about 3 km from the last one; joinMoves is used instead of a wait because
		// the name is expected to stay the same.
		fix(59.83, 10.78);
		joinMoves();
		assertEquals("Oslo", gps().getName());

		// This fix near Bergen is roughly 300 km west, so the wait ends when the name changes.
		fix(60.40, 5.30);
		TestSupport.waitFor(() -> !"Oslo".equals(gps().getName()));
		Forecast f = gps();
		assertEquals("Bergen", f.getName());
		assertEquals("Norway", f.getCountry());
		assertEquals(60.3913f, f.getLocationLat(), 0.0001);
		assertEquals(5.3221f, f.getLocationLon(), 0.0001);
	}

	/** After stopLocationAwareness a far fix no longer moves the GPS place. */
	@Test
	public void stoppedTrackingIgnoresFixes() throws Exception {
		insertGpsForecast("Oslo");
		// Tracking starts at Oslo's stored position, so only a far fix could move the place.
		LocationChangedService.startLocationAwareness(context, 59.9127, 10.7461);
		start();

		LocationChangedService.stopLocationAwareness(context);
		fix(60.40, 5.30);
		joinMoves();
		assertEquals("Oslo", gps().getName());
	}

	/** With the GPS forecast gone, the next far fix stops the service. */
	@Test
	public void stopsItselfWithoutGpsForecast() throws Exception {
		int id = insertGpsForecast("Oslo");
		LocationChangedService.startLocationAwareness(context, 59.9127, 10.7461);
		LocationChangedService service = start();
		// The GPS row is deleted before the fix, so the service finds no GPS forecast to move.
		ForecastManager.deleteForcast(context, id);

		fix(60.40, 5.30);
		TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}
}
