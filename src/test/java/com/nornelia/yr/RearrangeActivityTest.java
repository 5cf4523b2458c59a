/*
 * Tests RearrangeActivity's save and cancel buttons. setUp starts the HTTP server and stores
 * Bergen, Oslo and Trondheim in that order. Each call to rearrange builds a new activity from the
 * database, clicks one arrow and one button, then reads the stored names back. The order one call
 * saves is therefore the starting order for the next call in the same test.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class RearrangeActivityTest {
	private HttpServer standIn;
	private Context context;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn(null);
		context = RuntimeEnvironment.getApplication();
		TestSupport.storePlace(context, "Bergen");
		TestSupport.storePlace(context, "Oslo");
		TestSupport.storePlace(context, "Trondheim");
	}

	@After
	public void tearDown() {
		standIn.stop(0);
	}

	/** Clicks an arrow of a row, then the given button; returns the stored names in priority order. */
	private String rearrange(int row, int arrow, int button) {
		Activity a = Robolectric.buildActivity(RearrangeActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.re_list);
		// Without populateItems the list would have no laid-out children, and getChildAt(row)
		// would return null.
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(arrow).performClick();
		a.findViewById(button).performClick();
		// Runs any work the button posted before the stored order is read.
		shadowOf(Looper.getMainLooper()).idle();
		String names = "";
		for (Forecast f : ForecastManager.getForecastsForUserAsObjects(context)) {
			names += f.getName() + " ";
		}
		return names.trim();
	}

	/** Moving a row up or down and saving stores the new order; the top row cannot move up. */
	@Test
	public void saveStoresNewOrder() {
		// Trace: up on the top row leaves B O T; up on row 1 (Oslo) gives O B T; down on row 1,
		// now Bergen, gives O T B.
		assertEquals("Bergen Oslo Trondheim", rearrange(0, R.id.rearrange_item_up, R.id.re_save));
		assertEquals("Oslo Bergen Trondheim", rearrange(1, R.id.rearrange_item_up, R.id.re_save));
		assertEquals("Oslo Trondheim Bergen", rearrange(1, R.id.rearrange_item_down, R.id.re_save));
	}

	/** Cancel leaves the stored order as it was. */
	@Test
	public void cancelKeepsOrder() {
		// The down arrow would have moved Bergen, so an unchanged order shows that cancel saved
		// nothing.
		assertEquals("Bergen Oslo Trondheim", rearrange(0, R.id.rearrange_item_down, R.id.re_cancel));
	}
}
