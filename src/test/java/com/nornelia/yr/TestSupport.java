/*
 * Shared helpers for the Robolectric tests: start the HTTP server on the proxy port, store one
 * place with a downloaded forecast, and pump the main looper until a condition holds. storePlace
 * downloads through that port, so the tests that call it start the server first and stop it
 * afterwards.
 */
package com.nornelia.yr;

import android.content.Context;
import android.os.Looper;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.StandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the stand-in servers on the proxy port, and a stored place added as AddActivity adds one. */
public class TestSupport {
	/** The port surefire's http.proxyPort names. */
	public static final int PROXY_PORT = Integer.getInteger("http.proxyPort", 18089);

	public static HttpServer startStandIn(File messages) throws Exception {
		// A null folder makes the server answer every message-file request with 404.
		return StandIn.start(PROXY_PORT, messages);
	}

	/** Fills the place lists, stores the first Norway match for name and downloads its forecast. */
	public static int storePlace(Context c, String name) throws Exception {
		Util.fillDatabaseWithPlaces(c);
		// get(0) throws on an empty list, so a name with no Norway match fails the test here
		// rather than later.
		Place p = ForecastManager.searchNorwayPlaces(c, name).get(0);
		int id = ForecastManager.insertNewSelectedForecast(c, p.getNavn(), p.getBokmal(), p.getEngelsk(),
				ForecastManager.getNextPriorityForNewUserForcast(c), false, p.getType(), p.getLand(), p.getLat(), p.getLon());
		Forecast f = ForecastManager.getForecastsForUserAsObject(c, id);
		YrForecast yr = Yr.getForecast(Util.getUrl(c, f), 1, Yr.UPDATE_TYPE_NEW, "1", 1, 0, 0, null);
		// The download is converted into f and saved before the id is returned, so callers always
		// read a stored forecast that has tabular data.
		ForecastManager.convert(yr, f);
		ForecastManager.saveExistingForecastToDatabase(c, f);
		return id;
	}

	/** Runs the main looper until done holds (background threads and AsyncTasks post back to it), at most 20 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check lets results posted to the main looper run first. A
			// condition that is already true returns on the first pass without sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			// Reached only after a failed check, so the test fails once 20 s have passed since
			// entry; between checks it sleeps 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
