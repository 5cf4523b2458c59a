/*
 * Robolectric tests for adding a place. Each test drives AddActivity or AddActivityGeo through its
 * views, waits with TestSupport.waitFor for work done in the background, then checks the listed
 * names and the stored forecast. setUp starts an HttpServer through TestSupport before every test,
 * and tearDown stops it.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.manager.ForecastManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {
	private HttpServer standIn;
	private Context context;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn(null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		standIn.stop(0);
	}

	/**
	 * Joins the names of all rows with single spaces and trims the last one: rows Bergen and
	 * Berlin give "Bergen Berlin", and an empty list gives an empty string.
	 */
	private static String names(ListView list) {
		String s = "";
		for (int i = 0; i < list.getCount(); i++) {
			s += ((Place) list.getItemAtPosition(i)).getNavn() + " ";
		}
		return s.trim();
	}

	/** Clicks a result row and waits until the screen has stored the place and finished with RESULT_OK. */
	private Forecast pick(final Activity a, ListView list, int row) throws Exception {
		shadowOf(list).performItemClick(row);
		// The click's work runs in the background, so the test polls until the activity is
		// finishing instead of asserting at once.
		TestSupport.waitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Forecast[] stored = ForecastManager.getForecastsForUserAsObjects(context);
		// Exactly one forecast is expected, so each test has to begin with none stored and pick
		// only once.
		assertEquals(1, stored.length);
		// A non-empty tabular array shows the forecast was downloaded, not just the place saved.
		assertTrue(stored[0].getTabularForecasts().length > 0);
		return stored[0];
	}

	/** Enter in the search field lists the matching places; a picked row is stored with its forecast. */
	@Test
	public void offlineSearchAddsPickedPlace() throws Exception {
		Activity a = Robolectric.buildActivity(AddActivity.class).setup().get();
		EditText field = (EditText) a.findViewById(R.id.search_field);
		field.setText("ber");
		// Only ACTION_DOWN is sent, so the search has to start on the key press itself.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ListView list = (ListView) a.findViewById(R.id.list);
		// With no position used, the expected order puts the Norway places before Berlin, and row
		// 1 is Tønsberg.
		assertEquals("Bergen Tønsberg Berlin", names(list));
		assertEquals("Tønsberg", pick(a, list, 1).getName());
	}

	/** The search, in landscape locked to landscape, mixes Geonames' and the Norway list's places, nearest to the last position first. */
	@Test
	public void geoSearchListsNearestFirstAndAddsPickedPlace() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		Location oslo = new Location(LocationManager.NETWORK_PROVIDER);
		oslo.setLatitude(59.91);
		oslo.setLongitude(10.75);
		// From Oslo, Tønsberg at about 75 km is nearer than Bergen at about 300 km and Berlin at
		// about 850 km, which gives the expected order below.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, oslo);
		final Activity a = Robolectric.buildActivity(AddActivityGeo.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.list);
		((EditText) a.findViewById(R.id.search_field)).setText("ber");
		a.findViewById(R.id.search_button).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		// The geo search fills the list asynchronously, so the test waits for an adapter before
		// reading rows.
		TestSupport.waitFor(() -> list.getAdapter() != null);
		assertEquals("Tønsberg Bergen Berlin", names(list));
		assertEquals("Berlin", pick(a, list, 2).getName());
	}

	/** In airplane mode the search warns instead of searching; a search without matches says so. */
	@Test
	public void geoSearchWarnsInAirplaneModeAndOnNoMatch() throws Exception {
		final Activity a = Robolectric.buildActivity(AddActivityGeo.class).setup().get();
		((EditText) a.findViewById(R.id.search_field)).setText("xyzzy");
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		a.findViewById(R.id.search_button).performClick();
		// Runs the main looper's pending work, so the click's dialog exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.turn_off_airplane_mode),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Airplane mode is turned off again so the same click now searches; "xyzzy" matches no
		// place, and a toast says so.
		Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		a.findViewById(R.id.search_button).performClick();
		TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.list)).getAdapter() != null);
		assertEquals(context.getString(R.string.search_no_result), ShadowToast.getTextOfLatestToast());
	}
}
