/*
 * Robolectric tests for the home-screen widgets. setUp starts the HTTP server and stores Bergen
 * with a downloaded forecast. Each test then creates widgets through the shadow AppWidgetManager,
 * stores their settings, sends the app's widget update broadcast, and reads the drawn TextViews
 * back. The widget type number picks the provider class through providerFor and decides what the
 * widget shows; types 0 to 12 are all covered. Configuration screens run through real activity
 * lifecycles, and the server is stopped after every test so the proxy port is free for the next
 * one.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.widgets.SelectActivityLarge;
import com.nornelia.yr.widgets.SelectActivityMedium;
import com.nornelia.yr.widgets.SelectActivityXLarge;
import com.nornelia.yr.widgets.StartUpdatingClocksService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private HttpServer standIn;
	private Context context;
	private ShadowAppWidgetManager widgets;
	/**
	 * Id of the stored Bergen forecast; every widget in a test points at it.
	 */
	private int forecast;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn(null);
		context = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		forecast = TestSupport.storePlace(context, "Bergen");
	}

	@After
	public void tearDown() {
		standIn.stop(0);
	}

	/**
	 * Chooses the provider class a shadow widget is created under: types 0, 1, 2 and 5 get the 2x1
	 * provider, 7 and 8 get the 4x2, and every other type, such as 12, falls to the default 4x1.
	 */
	private static Class<? extends AppWidgetProvider> providerFor(int type) {
		switch (type) {
			case 0: case 1: case 2: case 5: return Widget2x1Provider.class;
			case 7: case 8: return Widget4x2Provider.class;
			default: return Widget4x1Provider.class;
		}
	}

	private int widget(int type) {
		// The failure layout is only the first view; the assertions run after an update broadcast
		// has redrawn the widget.
		int id = widgets.createWidget(providerFor(type), R.layout.widget_4x1_failure);
		// Settings are saved after creation because the widget id only exists once the shadow
		// manager hands it out.
		ForecastManager.saveWidgetSettings(context, id, forecast, type);
		return id;
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int widgetId, int viewId) {
		// Reads from the view the shadow inflated from the widget's latest RemoteViews. If the
		// widget was drawn with a layout that lacks viewId, findViewById gives null and the call
		// throws.
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	/** Each widget type shows its stored place after the app's widget update broadcast. */
	@Test
	public void everyWidgetTypeShowsItsPlace() {
		int[] ids = new int[13];
		for (int type = 0; type < 13; type++) {
			ids[type] = widget(type);
		}
		broadcast(new Intent("ACTION_UPDATE_WIDGETS_TIME"));
		for (int type = 0; type < 13; type++) {
			// Only the first word is compared, so any text after a space in the place label does
			// not matter.
			assertEquals("type " + type, "Bergen", text(ids[type], R.id.widget_place).split(" ")[0]);
		}
	}

	/** With places stored, each configuration screen asks for none; saving it stores the chosen place and gallery layout and draws the widget. */
	@Test
	public void configurationScreenMakesWidget() {
		Class<?>[] screens = { SelectActivityMedium.class, SelectActivityLarge.class, SelectActivityXLarge.class };
		// Each pair is a gallery position and the widget type that saving at that position must
		// store. For example, position 3 on the medium screen must give type 5.
		int[][] positionAndType = { { 3, 5 }, { 5, 6 }, { 1, 8 } };
		for (int i = 0; i < 3; i++) {
			int type = positionAndType[i][1];
			// A fresh widget per screen keeps each screen's stored settings separate.
			int id = widgets.createWidget(providerFor(type), R.layout.widget_4x1_failure);
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.setClass(context, screens[i]).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			Activity a = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), configure).setup().get();
			// The latest alert dialog spans the whole test, so a dialog opened by an earlier
			// screen in this loop would also fail here.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			((Gallery) a.findViewById(R.id.gallery2)).setSelection(positionAndType[i][0]);
			// Idling lets the gallery's selection callbacks run before the save click reads the
			// selection.
			shadowOf(Looper.getMainLooper()).idle();
			a.findViewById(R.id.button_save).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			WidgetBean bean = ForecastManager.getWidget(context, id);
			assertEquals(type, bean.type);
			assertEquals(forecast, bean.forecast);
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			// The widget host expects a configuration activity to return the widget id with
			// RESULT_OK.
			assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			assertEquals("Bergen", text(id, R.id.widget_place).split(" ")[0]);
		}
	}

	/** After an upgrade empties the world table, each configuration screen fills it behind its progress and asks for no place. */
	@Test
	public void configurationScreenWaitsForSetup() throws Exception {
		Class<?>[] screens = { SelectActivityMedium.class, SelectActivityLarge.class, SelectActivityXLarge.class };
		for (Class<?> screen : screens) {
			// Emptying the world table before each screen makes every screen repeat the setup, not
			// only the first.
			SQLiteDatabase db = context.openOrCreateDatabase("yr", 0, null);
			db.execSQL("delete from world");
			db.close();
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.setClass(context, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
			final Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class), configure).setup().get();
			// The setup finishes asynchronously, so waitFor pumps the looper until the list shows
			// its single entry, and fails after 20 s.
			TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.list)).getCount() == 1);
			// The last dialog must be the progress dialog rather than a place prompt, and the
			// screen must still be open.
			assertTrue(screen.getSimpleName(), ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			assertFalse(a.isFinishing());
		}
	}

	/** The all-details widget shows the wind of the same daytime period as its temperature. */
	@Test
	public void allDetailsWidgetShowsDaytimeWind() {
		Forecast f = ForecastManager.getForecastsForUserAsObject(context, forecast);
		// The first tabular period from the overload called with true marks where the widget's
		// periods begin in the full list f holds.
		String first = ForecastManager.getForecastsForUserAsObject(context, forecast, true).getTabularForecasts()[0].getFrom();
		TabularForecast[] tabs = f.getTabularForecasts();
		int k = 0;
		// If no period in the full list starts at that time, k runs past the end and the test
		// throws.
		while (!tabs[k].getFrom().equals(first)) {
			k++;
		}
		// The widget's first period is a night one; its first daytime period comes two later.
		for (int i = 0; i < tabs.length; i++) {
			// Renumbers periods so index k is 0 and the rest cycle through 0 to 3. The second
			// modulo keeps indexes before k non-negative: i = k - 1 gives ((-1 % 4) + 4) % 4 = 3.
			tabs[i].setPeriod(((i - k) % 4 + 4) % 4);
			// A distinct wind name per index lets the assertion tell which period's wind was
			// shown.
			tabs[i].setWindDirectionName("wind" + i);
		}
		ForecastManager.saveExistingForecastToDatabase(context, f);
		int id = widget(12);
		broadcast(new Intent("ACTION_UPDATE_WIDGETS_TIME"));
		// Index k + 2 carries period 2, so the wind text must end with its name, and the
		// temperature must be that same period's, formatted by Util.getDegrees.
		assertTrue(text(id, R.id.widget_wind), text(id, R.id.widget_wind).endsWith(" wind" + (k + 2)));
		assertEquals(Util.getDegrees(context, tabs[k + 2].getTemperature()), text(id, R.id.widget_temp));
	}

	/** The system's delete broadcast to the provider removes the widget's settings. */
	@Test
	public void deletedWidgetLosesSettings() {
		int id = widget(3);
		// Addressed by component to Widget4x1Provider because type 3 maps to that provider in
		// providerFor.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(context, Widget4x1Provider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertNull(ForecastManager.getWidget(context, id));
	}

	/** A widget whose forecast was deleted shows its provider's missing-forecast layout. */
	@Test
	public void widgetWithoutForecastShowsMissingForecast() {
		int[] ids = { widget(0), widget(3), widget(7) };
		// Deleting the forecast leaves the three widgets' settings pointing at an id with no
		// forecast.
		ForecastManager.deleteForcast(context, forecast);
		broadcast(new Intent("ACTION_UPDATE_WIDGETS_TIME"));
		for (int id : ids) {
			// Here the root view itself is the TextView, unlike the widget_place lookups in the
			// other tests.
			assertEquals(context.getString(R.string.widget_missing_forecast),
					((TextView) widgets.getViewFor(id)).getText().toString());
		}
	}

	/** A clock widget starts the clock service, whose time tick redraws the 4x1 and 4x2 clocks. */
	@Test
	public void timeTickRedrawsClockWidgets() {
		int[] ids = { widget(9), widget(7) };
		broadcast(new Intent("ACTION_UPDATE_WIDGETS_TIME"));
		// getNextStartedService returns the oldest start not yet read, so the update broadcast's
		// first service start must be the clock service.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(StartUpdatingClocksService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records startService calls. Building the service by hand runs its
		// onCreate and onStartCommand so it can begin listening for ticks.
		Robolectric.buildService(StartUpdatingClocksService.class, service).create().startCommand(0, 1);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (int id : ids) {
			// Overwriting both widgets with the failure layout means the place check after the
			// tick proves the tick redrew them.
			manager.updateAppWidget(id, new android.widget.RemoteViews(context.getPackageName(), R.layout.widget_4x1_failure));
		}
		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		for (int id : ids) {
			assertEquals("Bergen", text(id, R.id.widget_place).split(" ")[0]);
		}
	}
}
