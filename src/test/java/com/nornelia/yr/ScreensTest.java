/*
 * Opens the app's screens under Robolectric, with the HTTP server started before each test and
 * stopped after it. One test builds every listed activity with one stored place and checks that
 * each lays out content without finishing. The other test clicks a main-list row, opens the
 * details screen from the intent that click started, and checks its texts and table rows against
 * the stored forecast. It then selects refresh and checks that the details screen reopens itself.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.widgets.SelectActivityLarge;
import com.nornelia.yr.widgets.SelectActivityMedium;
import com.nornelia.yr.widgets.SelectActivityXLarge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private HttpServer standIn;
	private Context context;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn(null);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		standIn.stop(0);
	}

	/** Every screen of the manifest lays out its views and resources with a stored place. */
	@Test
	public void eachScreenOpens() throws Exception {
		TestSupport.storePlace(context, "Bergen");
		Class<?>[] screens = { SettingsActivity.class, RearrangeActivity.class, FaqActivity.class, ShowDetailsActivity2.class,
				AddActivity.class, AddActivityGeo.class, SetupWidgetActivity.class,
				SelectActivityMedium.class, SelectActivityLarge.class, SelectActivityXLarge.class };
		for (Class<?> screen : screens) {
			// Every screen gets both extras, selectedIndex 0L and widget id 7, whether it reads
			// them or not, so one intent form serves the whole list.
			Intent i = new Intent(context, screen).putExtra("selectedIndex", 0L).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
			@SuppressWarnings("unchecked")
			final Activity a = Robolectric.buildActivity((Class<Activity>) screen, i).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// The screen's name is the assertion message, so a failure shows which screen it was.
			assertFalse(screen.getSimpleName(), a.isFinishing());
			assertTrue(screen.getSimpleName(), ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
			// The three Select activities share one package; for them the test also waits until
			// their list shows the single stored place.
			if (screen.getPackage() == SelectActivityMedium.class.getPackage()) {
				TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.list)).getCount() == 1);
			}
		}
	}

	/** A row of the main list opens the details of that row's downloaded forecast. */
	@Test
	public void mainListClickShowsForecastDetails() throws Exception {
		TestSupport.storePlace(context, "Bergen");
		TestSupport.storePlace(context, "Oslo");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is Oslo, the second place stored.
		shadowOf((ListView) start.findViewById(R.id.list)).performItemClick(1);
		final Intent click = shadowOf(start).getNextStartedActivity();

		final Activity a = Robolectric.buildActivity(ShowDetailsActivity2.class, click).setup().get();
		// Index 1 of the stored forecasts is the row that was clicked, so it is the forecast the
		// details screen shows.
		Forecast f = ForecastManager.getForecastsForUserAsObjects(context)[1];
		TabularForecast first = f.getTabularForecasts()[0];
		assertEquals("Oslo", ((TextView) a.findViewById(R.id.details_navn)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.details_tidssone)).getText().toString().startsWith(f.getTimezoneId() + " UTC"));
		assertFalse(((TextView) a.findViewById(R.id.details_soloppgang)).getText().toString().isEmpty());
		ViewGroup days = (ViewGroup) a.findViewById(R.id.ooo);
		int rows = 0;
		for (int d = 0; d < days.getChildCount(); d++) {
			rows += ((TableLayout) days.getChildAt(d).findViewById(R.id.details_item_tab_table)).getChildCount();
		}
		// Across all day tables each stored period adds three table rows, so 10 periods mean 30
		// rows.
		assertEquals(3 * f.getTabularForecasts().length, rows);
		// In the first day's first row, child 1 holds the temperature as Util.getDegrees formats
		// it, and child 3 holds the symbol name.
		TableRow row = (TableRow) ((TableLayout) days.getChildAt(0).findViewById(R.id.details_item_tab_table)).getChildAt(0);
		assertEquals(Util.getDegrees(context, first.getTemperature()), ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals(first.getSymbolName(), ((TextView) row.getChildAt(3)).getText().toString());

		// Refresh downloads the place again and opens its details anew from the stored forecast.
		a.onMenuItemSelected(0, new RoboMenuItem(R.id.refresh));
		// The details screen finishes after the refresh and starts an activity with the same
		// component as the original click.
		TestSupport.waitFor(() -> a.isFinishing());
		assertEquals(click.getComponent(), shadowOf(a).getNextStartedActivity().getComponent());
	}
}
