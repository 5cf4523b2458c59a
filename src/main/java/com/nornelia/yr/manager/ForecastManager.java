/*
 * Every database method follows one pattern: open a Database, make one call, and close it in
 * finally so the connection is released even when the call throws. All of them are static
 * synchronized methods sharing the ForecastManager class lock, so a slow one, such as filling the
 * place tables, holds up every other caller until it ends. getClosestPlace alone asks Geonames
 * first, outside the lock, and only then takes the lock for the database lookup. convert works on
 * objects alone and touches no database.
 */
package com.nornelia.yr.manager;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nornelia.yr.Database;
import com.nornelia.yr.LogItem;
import com.nornelia.yr.Place;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.Message;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.beans.yr.YrTabularForecast;
import com.nornelia.yr.beans.yr.YrTextForecast;

import java.util.ArrayList;

/**
 * The gateway from screens, services, receivers and widgets to the database. Each call opens a
 * Database, does its one thing and closes it. The calls are synchronized on this class, so the
 * service threads, AsyncTasks and the UI thread never use the database at the same time.
 */
public class ForecastManager {

	/**
	 * The forecast with this id as stored, or null.
	 */
	public static synchronized Forecast getForecastsForUserAsObject(Context context, int id) {
		Database db = new Database(context).open();
		try {
			// false, false returns every stored period, passed or not, and never reads the
			// period_passed setting.
			return db.getForecastsForUserAsObject(id, false, false);
		} finally {
			db.close();
		}
	}

	/**
	 * With removePassed, periods already passed are left out; the setting period_passed decides
	 * whether a period counts as passed at its start or at its end.
	 */
	public static synchronized Forecast getForecastsForUserAsObject(Context context, int id, boolean removePassed) {
		// The setting is read on every call; when unset it is false, and the Database receives it
		// as passedToTime.
		boolean passedToTime = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("period_passed", false);
		Database db = new Database(context).open();
		try {
			return db.getForecastsForUserAsObject(id, removePassed, passedToTime);
		} finally {
			db.close();
		}
	}

	/**
	 * All of the user's stored forecasts, as one array from one query.
	 */
	public static synchronized Forecast[] getForecastsForUserAsObjects(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getForecastsForUserAsObjects();
		} finally {
			db.close();
		}
	}

	/**
	 * The index-th forecast in priority order.
	 */
	public static synchronized Forecast getForecastsForUserAsObjects(Context context, int index) {
		Database db = new Database(context).open();
		try {
			// One open and close per call, so looping over indexes opens the database once for
			// each index.
			return db.getForecastsForUserAsObjects(index);
		} finally {
			db.close();
		}
	}

	public static synchronized Forecast[] getForecastsForUserForMainActivity(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getForecastsForUserForMainActivity();
		} finally {
			db.close();
		}
	}

	public static synchronized Forecast getGpsForecast(Context context) {
		Database db = new Database(context).open();
		try {
			// The forecast flagged as the GPS one, or null; LocationChangedService stops tracking
			// when this is null.
			return db.getGpsForecast();
		} finally {
			db.close();
		}
	}

	public static synchronized int getNextPriorityForNewUserForcast(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getNextPriorityForNewUserForcast();
		} finally {
			db.close();
		}
	}

	public static synchronized int insertNewSelectedForecast(Context context, String name, String bokmal, String engelsk, int prioritet, boolean gpsForecast, String type, String country, float lat, float lon) {
		Database db = new Database(context).open();
		try {
			// Passes every argument straight through and returns the int that
			// Database.insertNewSelectedForecast gives back.
			return db.insertNewSelectedForecast(name, bokmal, engelsk, prioritet, gpsForecast, type, country, lat, lon);
		} finally {
			db.close();
		}
	}

	public static synchronized void saveExistingForecastToDatabase(Context context, Forecast forecast) {
		Database db = new Database(context).open();
		try {
			// Writes an already stored forecast back; LocationChangedService calls it after moving
			// the GPS place and converting its download.
			db.saveExistingForecastToDatabase(forecast);
		} finally {
			db.close();
		}
	}

	public static synchronized void copyForecast(Context context, int forecastId) {
		Database db = new Database(context).open();
		try {
			db.copyForecast(forecastId);
		} finally {
			db.close();
		}
	}

	public static synchronized void deleteForcast(Context context, int forecastId) {
		Database db = new Database(context).open();
		try {
			// The database work sits behind deleteForecast; this name only differs in spelling.
			db.deleteForecast(forecastId);
		} finally {
			db.close();
		}
	}

	public static synchronized void saveNewPrioritetForForecast(Context context, Forecast forecast, int newPrioritet) {
		Database db = new Database(context).open();
		try {
			// Stores newPrioritet for the given forecast, the priority that the index lookups
			// order by.
			db.updatePrioritet(forecast, newPrioritet);
		} finally {
			db.close();
		}
	}

	public static synchronized long getLastUpdated(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getLastUpdated();
		} finally {
			db.close();
		}
	}

	public static synchronized void setLastUpdated(Context context) {
		Database db = new Database(context).open();
		try {
			// Takes no time argument, so the Database decides which time it stores.
			db.setLastUpdated();
		} finally {
			db.close();
		}
	}

	public static synchronized long getNextUpdate(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getNextUpdate();
		} finally {
			db.close();
		}
	}

	public static synchronized void setNextUpdate(Context context, long nextUpdate) {
		Database db = new Database(context).open();
		try {
			// Stores nextUpdate exactly as given, with no check against the last update.
			db.setNextUpdate(nextUpdate);
		} finally {
			db.close();
		}
	}

	public static synchronized long getInstallationId(Context context) {
		Database db = new Database(context).open();
		try {
			// Both the installation id and the symbol number read below are passed to
			// Yr.getForecast with each download.
			return db.getInstallationId();
		} finally {
			db.close();
		}
	}

	public static synchronized int getSymbolNumber(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getSymbolNumber();
		} finally {
			db.close();
		}
	}

	public static synchronized boolean isDatabaseFilled(Context context) {
		Database db = new Database(context).open();
		try {
			return db.isDatabaseFilled();
		} finally {
			db.close();
		}
	}

	public static synchronized void fillDatabaseWithNorwayPlaces(Context context) {
		Database db = new Database(context).open();
		try {
			// Fills the Norway places from a file read through the context; the class lock is held
			// throughout, so every other database call waits.
			db.fillDatabaseFromFile(context);
		} finally {
			db.close();
		}
	}

	public static synchronized void fillDatabaseWithWorldPlaces(Context context) {
		Database db = new Database(context).open();
		try {
			// The same for the world places, which searchAllPlaces reads after the Norway ones.
			db.fillDatabaseFromWorldFile(context);
		} finally {
			db.close();
		}
	}

	/**
	 * Geonames answers for a place abroad (null in Norway or without an answer); else the nearest
	 * place in the database. Not synchronized, so the download does not hold up database calls.
	 */
	public static Place getClosestPlace(Context context, double lat, double lon) {
		// Runs without the class lock; only the database fallback below takes it.
		Place place = Geonames.getClosestPlace(context, lat, lon);
		if (place == null) {
			place = getClosestPlaceFromDatabase(context, lat, lon);
		}
		return place;
	}

	public static synchronized Place getClosestPlaceFromDatabase(Context context, double lat, double lon) {
		Database db = new Database(context).open();
		try {
			return db.getClosestPlace(lat, lon);
		} finally {
			db.close();
		}
	}

	public static synchronized ArrayList<Place> searchNorwayPlaces(Context context, String text) {
		Database db = new Database(context).open();
		try {
			return db.searchNorwayPlaces(text);
		} finally {
			db.close();
		}
	}

	/**
	 * The Norway matches, then the world matches.
	 */
	public static synchronized ArrayList<Place> searchAllPlaces(Context context, String text) {
		Database db = new Database(context).open();
		try {
			ArrayList<Place> places = new ArrayList<Place>();
			// A null list from either search is skipped, so the result is never null. For "ber",
			// Norway matches Bergen and Tønsberg and world matches Berlin give Bergen, Tønsberg,
			// Berlin in that order.
			ArrayList<Place> norway = db.searchNorwayPlaces(text);
			if (norway != null) {
				places.addAll(norway);
			}
			ArrayList<Place> world = db.searchWorldPlaces(text);
			if (world != null) {
				places.addAll(world);
			}
			return places;
		} finally {
			db.close();
		}
	}

	public static synchronized WidgetBean getWidget(Context context, int widgetId) {
		Database db = new Database(context).open();
		try {
			return db.getWidget(widgetId);
		} finally {
			db.close();
		}
	}

	public static synchronized WidgetBean[] getWidgets(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getWidgets();
		} finally {
			db.close();
		}
	}

	public static synchronized void saveWidgetSettings(Context context, int widgetId, int forecastId, int type) {
		Database db = new Database(context).open();
		try {
			// Stores which forecast and which layout type the widget shows, keyed by the widget's
			// id.
			db.saveWidgetSettings(widgetId, forecastId, type);
		} finally {
			db.close();
		}
	}

	public static synchronized void deleteWidgetSettings(Context context, int widgetId) {
		Database db = new Database(context).open();
		try {
			// Removes the stored settings for this widget id, after which getWidget has nothing
			// for it.
			db.deleteWidgetSettings(widgetId);
		} finally {
			db.close();
		}
	}

	public static synchronized Message[] getMessages(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getMessages();
		} finally {
			db.close();
		}
	}

	public static synchronized void saveMessage(Context context, Message message) {
		Database db = new Database(context).open();
		try {
			db.saveMessage(message);
		} finally {
			db.close();
		}
	}

	public static synchronized void deleteMessages(Context context) {
		Database db = new Database(context).open();
		try {
			db.deleteMessages();
		} finally {
			db.close();
		}
	}

	public static synchronized void updateMessageShown(Context context, long id) {
		Database db = new Database(context).open();
		try {
			// Marks the message with this id as shown.
			db.updateMessageShown(id);
		} finally {
			db.close();
		}
	}

	/**
	 * Only stores the line; util.Log.d calls this, so nothing is logged here.
	 */
	public static synchronized void log(Context context, String text) {
		Database db = new Database(context).open();
		try {
			db.log(text);
		} finally {
			db.close();
		}
	}

	public static synchronized ArrayList<LogItem> getLog(Context context) {
		Database db = new Database(context).open();
		try {
			return db.getLog();
		} finally {
			db.close();
		}
	}

	public static synchronized void clearLog(Context context, long earlierThan) {
		Database db = new Database(context).open();
		try {
			// Removes every stored log line earlier than the given value and keeps the rest.
			db.clearLog(earlierThan);
		} finally {
			db.close();
		}
	}

	/**
	 * Puts a download onto a stored forecast. The forecast keeps its id, name, priority, both
	 * URLs and GPS flag; its text and tabular forecasts are replaced by the downloaded ones.
	 * Synchronized like the database calls, because Forecast parses the update times with one
	 * shared SimpleDateFormat, which is not safe for use by two threads at once.
	 */
	public static synchronized void convert(YrForecast yrForecast, Forecast forecast) {
		// Only the place details, sun times, credits, links and update times come from the
		// download; id, name, priority, URLs and GPS flag stay as stored.
		forecast.setType(yrForecast.getType());
		forecast.setCountry(yrForecast.getCountry());
		forecast.setTimezoneId(yrForecast.getTimezoneId());
		forecast.setTimezoneOffsetMinutes(yrForecast.getTimezoneOffsetMinutes());
		forecast.setLocationAltitude(yrForecast.getLocationAltitude());
		forecast.setLocationLat(yrForecast.getLocationLat());
		forecast.setLocationLon(yrForecast.getLocationLon());
		forecast.setSunrise(yrForecast.getSunrise());
		forecast.setSunset(yrForecast.getSunset());
		// Assigned directly as public fields rather than through setters.
		forecast.sun_never_rise = yrForecast.isSun_never_rise();
		forecast.sun_never_set = yrForecast.isSun_never_set();
		forecast.setCreditText(yrForecast.getCreditText());
		forecast.setCreditUrl(yrForecast.getCreditUrl());
		forecast.setLinksOverview(yrForecast.getLinksOverview());
		forecast.setLinksHourByHour(yrForecast.getLinksHourByHour());
		forecast.setLinksWeekend(yrForecast.getLinksWeekend());
		forecast.setLinksLongTermForecast(yrForecast.getLinksLongTermForecast());
		forecast.setLinksRadar(yrForecast.getLinksRadar());
		forecast.setLastUpdated(yrForecast.getLastUpdated());
		// This nextUpdate belongs to the forecast; the value kept for the whole app is set
		// separately through setNextUpdate.
		forecast.setNextUpdate(yrForecast.getNextUpdate());

		// Clearing first means the download replaces the old list instead of adding to it; a null
		// array leaves the forecast with none.
		forecast.clearTextForecasts();
		YrTextForecast[] texts = yrForecast.getTextForecasts();
		if (texts != null) {
			for (YrTextForecast t : texts) {
				forecast.addTextForecasts(t);
			}
		}

		forecast.clearTabularForecasts();
		YrTabularForecast[] tabulars = yrForecast.getTabularForecasts();
		if (tabulars != null) {
			for (YrTabularForecast t : tabulars) {
				// The downloaded objects themselves are added, their unit strings included, as
				// TabularForecast values.
				forecast.addTabularForecasts(t);
			}
		}
	}
}
