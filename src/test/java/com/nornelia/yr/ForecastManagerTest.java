/*
 * Tests ForecastManager and Util against the Robolectric application's database and default shared
 * preferences. The cases covered are a download-convert-save-read round trip, the period_passed
 * filter on stored periods, the closest-place lookup with and without the HTTP server, and the
 * inch precipitation setting. Tests that need the network start the server into standIn, and
 * tearDown stops it. The other tests leave standIn null, so their network calls cannot succeed.
 */
package com.nornelia.yr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.beans.TextForecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.beans.yr.YrTabularForecast;
import com.nornelia.yr.beans.yr.YrTextForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForecastManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Stays null unless a test starts the server; tearDown checks for null so tests without the
	 * network do not fail on stop.
	 */
	private HttpServer standIn;

	@After
	public void tearDown() {
		if (standIn != null) {
			standIn.stop(0);
		}
	}

	/**
	 * Stores a place with priority 7, type "By", country "Norway" and position 0,0 and returns its
	 * new row id; the round-trip test reads the 7 back.
	 */
	private int insert(String name, String bokmal, String engelsk, boolean gps) {
		return ForecastManager.insertNewSelectedForecast(context, name, bokmal, engelsk, 7, gps, "By", "Norway", 0, 0);
	}

	/** A downloaded forecast put onto a stored place by convert comes back from the database whole. */
	@Test
	public void convertedForecastIsStoredAndReadBack() throws Exception {
		standIn = TestSupport.startStandIn(null);
		String bok = "http://www.yr.no/sted/Norge/Hordaland/Bergen/Bergen/varsel.xml";
		String eng = "http://www.yr.no/place/Norway/Hordaland/Bergen/Bergen/forecast.xml";
		int id = insert("Bergen", bok, eng, true);
		Forecast f = ForecastManager.getForecastsForUserAsObject(context, id);
		// Downloads and parses the place's forecast from the URL that Util.getUrl picks for it.
		// convert only changes f in memory, so the save and the fresh read that follow show that
		// the data reached the database.
		YrForecast yr = Yr.getForecast(Util.getUrl(context, f), 1, Yr.UPDATE_TYPE_NEW, "1", 1, 0, 0, null);
		ForecastManager.convert(yr, f);
		ForecastManager.saveExistingForecastToDatabase(context, f);

		Forecast back = ForecastManager.getForecastsForUserAsObject(context, id);
		assertEquals(id, back.getId());
		assertEquals("Bergen", back.getName());
		assertEquals(7, back.getPrioritet());
		assertEquals(bok, back.getBokmal());
		assertEquals(eng, back.getEngelsk());
		assertTrue(back.isGpsForecast());
		assertEquals(yr.getSunrise(), back.getSunrise());
		assertEquals(yr.getType(), back.getType());
		assertEquals(yr.getLinksOverview(), back.getLinksOverview());
		assertEquals(yr.getLinksHourByHour(), back.getLinksHourByHour());
		assertEquals(yr.getLocationLat(), back.getLocationLat(), 0.0001);

		YrTabularForecast[] tabs = yr.getTabularForecasts();
		TabularForecast[] stored = back.getTabularForecasts();
		// The loop compares by index, so the lengths must match; requiring more than 20 periods
		// keeps an empty or cut-short parse from passing.
		assertTrue(tabs.length > 20);
		assertEquals(tabs.length, stored.length);
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i].getFrom(), stored[i].getFrom());
			assertEquals(tabs[i].getTo(), stored[i].getTo());
			assertEquals(tabs[i].getPeriod(), stored[i].getPeriod());
			assertEquals(tabs[i].getSymbol(), stored[i].getSymbol());
			assertEquals(tabs[i].getSymbolName(), stored[i].getSymbolName());
			assertEquals(tabs[i].getTemperature(), stored[i].getTemperature(), 0.001);
			assertEquals(tabs[i].getPrecipitation(), stored[i].getPrecipitation(), 0.001);
			assertEquals(tabs[i].getWindSpeed(), stored[i].getWindSpeed(), 0.001);
			assertEquals(tabs[i].getWindDirectionName(), stored[i].getWindDirectionName());
			assertEquals(tabs[i].getPressure(), stored[i].getPressure(), 0.001);
		}
		YrTextForecast[] texts = yr.getTextForecasts();
		TextForecast[] storedTexts = back.getTextForecasts();
		assertEquals(3, texts.length);
		assertEquals(3, storedTexts.length);
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i].getFrom(), storedTexts[i].getFrom());
			assertEquals(texts[i].getTitle(), storedTexts[i].getTitle());
			assertEquals(texts[i].getBody(), storedTexts[i].getBody());
		}
	}

	/** period_passed off drops the period in progress; on keeps it until its end. Passed periods go either way. */
	@Test
	public void periodPassedSettingDecidesWhetherPeriodInProgressStays() {
		int id = insert("Oslo", "", "", false);
		Forecast f = ForecastManager.getForecastsForUserAsObject(context, id);
		// The times are local and carry no zone; they only need to sort the same way as the
		// current clock.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long now = System.currentTimeMillis(), h = 3600 * 1000L;
		// The five times are 12 h ago, 6 h ago, 1 h ago, in 5 h and in 11 h.
		String[] times = { iso.format(new Date(now - 12 * h)), iso.format(new Date(now - 6 * h)),
				iso.format(new Date(now - h)), iso.format(new Date(now + 5 * h)), iso.format(new Date(now + 11 * h)) };
		// Builds three periods. i=0 gives times[0] to times[1], which is over. i=1 gives times[2]
		// to times[3], which is in progress from 1 h ago to 5 h ahead. i=2 gives times[3] to
		// times[4], which lies ahead.
		for (int i = 0; i < 3; i++) {
			TabularForecast t = new TabularForecast();
			t.setFrom(times[i == 0 ? 0 : i + 1]);
			t.setTo(times[i == 0 ? 1 : i + 2]);
			f.addTabularForecasts(t);
		}
		ForecastManager.saveExistingForecastToDatabase(context, f);

		// The read with true applies the filter; with period_passed unset, only the future period
		// starting at times[3] is left.
		TabularForecast[] left = ForecastManager.getForecastsForUserAsObject(context, id, true).getTabularForecasts();
		assertEquals(1, left.length);
		assertEquals(times[3], left[0].getFrom());

		// commit writes the setting at once, so the very next read sees period_passed on and keeps
		// the period in progress as well.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("period_passed", true).commit();
		left = ForecastManager.getForecastsForUserAsObject(context, id, true).getTabularForecasts();
		assertEquals(2, left.length);
		assertEquals(times[2], left[0].getFrom());
		assertEquals(times[3], left[1].getFrom());
	}

	/** Without Geonames the nearest place, at home or abroad, comes from the database with its position. */
	@Test
	public void closestPlaceComesFromDatabaseWhenGeonamesIsUnreachable() {
		// No server is started, so both lookups below must be answered from the places that
		// fillDatabaseWithPlaces stored.
		Util.fillDatabaseWithPlaces(context);
		Place bergen = ForecastManager.getClosestPlace(context, 60.40, 5.30);
		assertEquals("Bergen", bergen.getNavn());
		assertEquals("Norway", bergen.getLand());
		// The expected positions are float literals, compared with a tolerance of 0.0001.
		assertEquals(60.3913f, bergen.getLat(), 0.0001);
		assertEquals(5.3221f, bergen.getLon(), 0.0001);

		Place stockholm = ForecastManager.getClosestPlace(context, 59.30, 18.10);
		assertEquals("Stockholm", stockholm.getNavn());
		assertEquals("Sweden", stockholm.getLand());
		assertEquals(59.3326f, stockholm.getLat(), 0.0001);
		assertEquals(18.0649f, stockholm.getLon(), 0.0001);
	}

	/** Abroad, Geonames' answer wins over the database when it can be reached. */
	@Test
	public void closestPlaceAbroadComesFromGeonames() throws Exception {
		standIn = TestSupport.startStandIn(null);
		Util.fillDatabaseWithPlaces(context);
		Place p = ForecastManager.getClosestPlace(context, 59.30, 18.10);
		// The "(G)" name differs from the database's "Stockholm", which shows that the server's
		// Geonames answer was used rather than the database row.
		assertEquals("Stockholm (G)", p.getNavn());
		assertEquals("Sweden", p.getLand());
	}

	/** The inch setting divides millimetres by 25.4. */
	@Test
	public void inchSettingConvertsPrecipitation() {
		// Sets the unit under the key the app reads; commit makes it visible to the calls below at
		// once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("percipitationunit", "inch").commit();
		// 25.4 mm / 25.4 = 1.0 inch, and 12.7 / 25.4 = 0.5, each shown with one decimal.
		assertEquals("1.0", Util.convertMillimeter(context, 25.4f));
		assertEquals("0.5", Util.convertMillimeterRound(context, 12.7f));
	}
}
