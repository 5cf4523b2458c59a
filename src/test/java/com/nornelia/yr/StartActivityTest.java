/*
 * Tests StartActivity and the services it starts under Robolectric. setUp serves a message file
 * from a temporary folder through the HTTP server. launch builds the launcher activity and waits
 * for any set-up progress dialog that this launch showed. The tests cover the stored list, row
 * recycling, the context menu, adding the GPS place, refresh with its update and log services,
 * messages shown by type, a failed message download, a first start with a position, and
 * uncaught-exception logging. A test that stops the server sets standIn to null so tearDown skips
 * it.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.Message;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.MessageManager;
import com.nornelia.yr.update.UpdateForecastsService;
import com.nornelia.yr.util.RemoteLogService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * JUnit creates this folder before setUp and removes it after each test.
	 */
	@Rule
	public TemporaryFolder messages = new TemporaryFolder();
	private HttpServer standIn;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// The second line of this file is the text the refresh test expects among the downloaded
		// messages.
		Files.write(new File(messages.getRoot(), "msg_free_1.txt").toPath(), "a\nNews from the mirror\n".getBytes("UTF-8"));
		standIn = TestSupport.startStandIn(messages.getRoot());
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (standIn != null) {
			standIn.stop(0);
		}
	}

	/** Whether the last launch showed the set-up progress. */
	private boolean setupShown;

	/** Starts the launcher activity and waits until its set-up task (run on the first start) is done. */
	private StartActivity launch() throws Exception {
		// Dialogs shown before this call are skipped by their count, so a progress dialog from an
		// earlier launch is not mistaken for this one's.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		int before = ShadowDialog.getShownDialogs().size();
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = null;
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Keeps the last progress dialog from this launch; if there is none, setup stays null and
		// the wait ends at once.
		for (Dialog d : shown.subList(before, shown.size())) {
			progress = d instanceof ProgressDialog ? d : progress;
		}
		setupShown = progress != null;
		final Dialog setup = progress;
		TestSupport.waitFor(() -> setup == null || !setup.isShowing());
		return c.get();
	}

	/**
	 * Assumes the list has an adapter; a null adapter would throw here.
	 */
	private static int rows(StartActivity a) {
		return ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
	}

	private static MenuItem contextItem(int id, int position) {
		// The menu info has a null view and uses position as both position and id; the subclass
		// returns it so onContextItemSelected sees the row as if it were long-pressed.
		final AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private List<String> shownMessages() {
		List<String> texts = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog and is left out. Messages are gathered
			// from every dialog shown during the test, across all launches.
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
				texts.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
			}
		}
		return texts;
	}

	private void locate(double lat, double lon) {
		ShadowLocationManager lm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// Only a last-known network fix is set; no location updates are simulated.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/**
	 * A forecast counts as downloaded only when it has at least one tabular period; null or empty
	 * counts as not downloaded.
	 */
	private static boolean downloaded(Forecast f) {
		return f.getTabularForecasts() != null && f.getTabularForecasts().length > 0;
	}

	@Test
	public void launcherShowsStoredPlacesAndCreditLine() throws Exception {
		// The first launch, with an empty database, shows the set-up progress; the second launch
		// must not.
		launch();
		assertTrue(setupShown);
		TestSupport.storePlace(context, "Bergen");
		StartActivity a = launch();
		assertFalse(setupShown);
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		String credit = ((TextView) a.findViewById(R.id.main_yr_link)).getText().toString();
		assertTrue(credit, credit.startsWith(context.getString(R.string.credit_text)));
	}

	/** A row that showed three daytime periods, reused for a forecast with one, shows no second or third period. */
	@Test
	public void recycledRowShowsOnlyItsOwnPeriods() throws Exception {
		TestSupport.storePlace(context, "Bergen");
		Forecast oslo = ForecastManager.getForecastsForUserAsObject(context, TestSupport.storePlace(context, "Oslo"));
		TabularForecast day = null;
		// Keeps the last period whose getPeriod() is 2, so Oslo is saved with that single period
		// only.
		for (TabularForecast t : oslo.getTabularForecasts()) {
			day = t.getPeriod() == 2 ? t : day;
		}
		oslo.clearTabularForecasts();
		oslo.addTabularForecasts(day);
		ForecastManager.saveExistingForecastToDatabase(context, oslo);
		ListView list = (ListView) launch().findViewById(R.id.list);
		// Row 0 (Bergen) is built fresh with all its periods, then passed back in as the convert
		// view for row 1. Any Bergen text not cleared would still show.
		View row = list.getAdapter().getView(0, null, list);
		assertFalse(((TextView) row.findViewById(R.id.item_3t)).getText().toString().isEmpty());
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Oslo", ((TextView) row.findViewById(R.id.item_navn)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.item_2t)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.item_3p)).getText().toString());
	}

	/** The context menu copies a place into a second row and deletes a row after the confirm dialog. */
	@Test
	public void contextMenuCopiesAndDeletesPlace() throws Exception {
		TestSupport.storePlace(context, "Bergen");
		StartActivity a = launch();
		// Copying row 0 must add a row both to the list and to the database.
		a.onContextItemSelected(contextItem(R.id.context_copy, 0));
		assertEquals(2, rows(a));
		assertEquals(2, ForecastManager.getForecastsForUserAsObjects(context).length);

		// The delete happens only after the positive button of the confirm dialog; idling then
		// lets the list refresh.
		a.onContextItemSelected(contextItem(R.id.context_delete, 1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(a));
		assertEquals(1, ForecastManager.getForecastsForUserAsObjects(context).length);
	}

	/** The GPS place from the menu: a dialog without providers; the database's place in Norway, Geonames' abroad. */
	@Test
	public void addGpsPlaceFromMenu() throws Exception {
		ShadowLocationManager lm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// With both providers off, addgps must show the no_providers dialog and add no row.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		StartActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.addgps);
		assertEquals(context.getString(R.string.no_providers), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, rows(a));

		// A position in Norway must yield the database's name, while the one at 48.10, 11.60 must
		// yield the server's "(G)" name.
		locate(60.40, 5.30);
		shadowOf(a).clickMenuItem(R.id.addgps);
		TestSupport.waitFor(() -> rows(a) == 1);
		Forecast norway = ForecastManager.getForecastsForUserAsObjects(context)[0];
		assertEquals("Bergen", norway.getName());
		assertTrue(norway.isGpsForecast() && downloaded(norway));

		locate(48.10, 11.60);
		shadowOf(a).clickMenuItem(R.id.addgps);
		TestSupport.waitFor(() -> rows(a) == 2);
		Forecast abroad = ForecastManager.getForecastsForUserAsObjects(context)[1];
		assertEquals("Munich (G)", abroad.getName());
		assertTrue(abroad.isGpsForecast() && downloaded(abroad));
	}

	/** Refresh starts the update service: forecasts, last-updated time, next alarm, messages, then the log is sent. */
	@Test
	public void refreshUpdatesForecastsAlarmMessagesAndLog() throws Exception {
		Util.fillDatabaseWithPlaces(context);
		Place p = ForecastManager.searchNorwayPlaces(context, "Oslo").get(0);
		int id = ForecastManager.insertNewSelectedForecast(context, p.getNavn(), p.getBokmal(), p.getEngelsk(), 1, false, p.getType(), p.getLand(), p.getLat(), p.getLon());
		// This log entry exists before launch; the end of the test checks that sending the log
		// removes it.
		ForecastManager.log(context, "java.lang.IllegalStateException: earlier");
		StartActivity a = launch();
		// Launch alone does not download this place, so the download seen below comes from the
		// refresh.
		assertFalse(downloaded(ForecastManager.getForecastsForUserAsObject(context, id)));

		shadowOf(a).clickMenuItem(R.id.refresh);
		// The refresh only queues the service intent; the test builds and starts
		// UpdateForecastsService itself.
		Intent update = shadowOf(a).getNextStartedService();
		assertEquals(UpdateForecastsService.class.getName(), update.getComponent().getClassName());
		Robolectric.buildService(UpdateForecastsService.class, update).create().startCommand(0, 1);
		final Intent[] sendLog = new Intent[1];
		TestSupport.waitFor(() -> {
			// Drains every queued service intent and keeps the last one for RemoteLogService; the
			// wait ends once one has been seen.
			for (Intent i; (i = shadowOf(a).getNextStartedService()) != null;) {
				sendLog[0] = RemoteLogService.class.getName().equals(i.getComponent().getClassName()) ? i : sendLog[0];
			}
			return sendLog[0] != null;
		});
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(downloaded(ForecastManager.getForecastsForUserAsObject(context, id)));
		assertTrue(ForecastManager.getLastUpdated(context) > 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm must be set for the next update.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertTrue(ForecastManager.getNextUpdate(context) > 0);
		Message[] m = ForecastManager.getMessages(context);
		assertEquals(1, m.length);
		// The message text comes from the second line of the served file.
		assertEquals("News from the mirror", m[0].message);
		assertTrue(logHolds("earlier"));

		// Running the queued RemoteLogService must remove the earlier entry from the stored log.
		Robolectric.buildService(RemoteLogService.class, sendLog[0]).create().startCommand(0, 1);
		TestSupport.waitFor(() -> !logHolds("earlier"));
	}

	/**
	 * A substring match over every stored log item; an empty log gives false.
	 */
	private boolean logHolds(String text) {
		for (LogItem item : ForecastManager.getLog(context)) {
			if (item.text.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Stored messages show at start by type: weekly after a week, daily not within a day, always each time. */
	@Test
	public void startShowsMessageByType() throws Exception {
		TestSupport.storePlace(context, "Bergen");
		long now = System.currentTimeMillis();
		// The daily message was last shown an hour ago, the weekly one eight days ago, and the
		// always message has shown 0.
		saveMessage(Message.MESSAGE_TYPE_DAILY, "daily", now - 3600000L);
		saveMessage(Message.MESSAGE_TYPE_WEEKLY, "weekly", now - 8 * 86400000L);
		saveMessage(Message.MESSAGE_TYPE_ALWAYS, "always", 0);

		launch();
		// shownMessages collects across both launches, so the second result means the second
		// launch added only "always" and did not repeat "weekly".
		assertEquals("[weekly]", shownMessages().toString());
		launch();
		assertEquals("[weekly, always]", shownMessages().toString());
	}

	/** A message download that fails keeps the stored messages and leaves the download time for a retry. */
	@Test
	public void failedMessageDownloadKeepsMessages() throws Exception {
		saveMessage(Message.MESSAGE_TYPE_ALWAYS, "always", 0);
		// With the server stopped, the download fails; LAST_DOWNLOADED must stay at the default of
		// 0 that it is read with.
		standIn.stop(0);
		standIn = null;
		MessageManager.downloadMessages(context);
		assertEquals(1, ForecastManager.getMessages(context).length);
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getLong(MessageManager.LAST_DOWNLOADED, 0));
	}

	private void saveMessage(int type, String text, long shown) {
		Message m = new Message();
		m.messagetype = type;
		m.message = text;
		m.shown = shown;
		ForecastManager.saveMessage(context, m);
	}

	/** The first start with a last known position fills the database and lists the GPS place. */
	@Test
	public void firstStartMakesGpsPlace() throws Exception {
		// A last-known position near Oslo on a first start with an empty database.
		locate(59.91, 10.75);
		StartActivity a = launch();
		assertEquals(1, rows(a));
		Forecast gps = ForecastManager.getGpsForecast(context);
		assertEquals("Oslo", gps.getName());
		assertTrue(downloaded(gps));
		assertFalse(shownMessages().contains(context.getString(R.string.position_unable_to_find)));
		// Idling lets the credit line be updated with the next update time before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		String credit = ((TextView) a.findViewById(R.id.main_yr_link)).getText().toString();
		assertTrue(credit, credit.contains("NRK. Next update "));
	}

	/** An uncaught exception on the UI thread is stored in the log and handed to the previous handler. */
	@Test
	public void uncaughtExceptionIsLoggedAndPassedOn() throws Exception {
		// The server is stopped so the launch runs without the network.
		standIn.stop(0);
		standIn = null;
		final Throwable[] passed = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// The test's default handler records whatever it receives; the launch must install a
		// handler on the main thread that passes exceptions on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
		Thread main = Thread.currentThread();
		try {
			launch();
			RuntimeException boom = new RuntimeException("boom");
			// Calls the handler installed on the main thread directly, instead of throwing, so the
			// test thread stays alive.
			main.getUncaughtExceptionHandler().uncaughtException(main, boom);
			assertSame(boom, passed[0]);
			assertTrue(logHolds("RuntimeException: boom"));
		} finally {
			// Restores the default handler and clears the main thread's handler so later tests do
			// not inherit either.
			Thread.setDefaultUncaughtExceptionHandler(old);
			main.setUncaughtExceptionHandler(null);
		}
	}
}
