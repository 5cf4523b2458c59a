/*
 * Stores a weather app's data in a local SQLite database: the user's chosen forecast places with
 * their text and tabular forecast periods, searchable Norwegian and world place lists loaded from
 * raw resource files, widget bindings, messages, a rolling log, and single-row values such as the
 * last and next update times. A caller builds the object, calls open() to put the writable
 * database into the shared db field, then uses the query and save methods, and finally calls
 * close(). Each row in forecasts owns child rows in forecasts_text and forecasts_tabular through
 * forecast_id. The loaders and the copy, save and delete methods all maintain that link by hand.
 * The nested helper creates the schema, seeds the single-row tables and migrates older schema
 * versions.
 */
package com.nornelia.yr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.Message;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.beans.TextForecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.util.DateTimeUtility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

public class Database {
	private static final String forecasts_norway_id = "norway_id";
	private static final String forecasts_type = "type";
	private static final String forecasts_timezoneId = "timezoneId";
	private static final String forecasts_timezoneOffsetMinutes = "timezoneOffsetMinutes";
	private static final String forecasts_sunrise = "sunrise";
	private static final String forecasts_sunset = "sunset";
	private static final String forecasts_darktime = "darktime";
	private static final String forecasts_lighttime = "lighttime";
	private static final String forecasts_altitude = "altitude";
	private static final String forecasts_lat = "lat";
	private static final String forecasts_lon = "lon";
	private static final String forecasts_creditText = "creditText";
	private static final String forecasts_lastUpdated = "lastUpdated";
	private static final String forecasts_nextUpdate = "nextUpdate";
	private static final String forecasts_id = "_id";
	private static final String forecasts_linkOverview = "linkOverview";
	private static final String forecasts_linkHourByHour = "linkHourByHour";
	private static final String forecasts_navn = "navn";
	private static final String forecasts_country = "country";
	private static final String forecasts_prioritet = "prioritet";
	private static final String forecasts_gpsforecast = "gpsforecast";
	private static final String forecasts_bokmal = "bokmal";
	private static final String forecasts_engelsk = "engelsk";
	private static final String DATABASE_NAME = "yr";
	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "Database";
	/**
	 * Passed to the helper, which runs onUpgrade with this as newVersion when a stored database
	 * has a lower version. The world-clearing step there fires only when this value is exactly 18.
	 */
	private static final int DATABASE_VERSION = 18;

	/**
	 * The forecast loaders read cursor columns by position: index 0 is navn, 1 is prioritet, 2 is
	 * norway_id, and so on up to 22, which is country. Reordering or inserting entries here shifts
	 * the meaning of every c.getX(n) call in those loaders.
	 */
	private static final String[] forecasts_columns = { forecasts_navn, forecasts_prioritet, forecasts_norway_id, forecasts_type, forecasts_timezoneId, forecasts_timezoneOffsetMinutes, forecasts_sunrise, forecasts_sunset, forecasts_altitude, forecasts_lat, forecasts_lon, forecasts_creditText, forecasts_lastUpdated, forecasts_nextUpdate, forecasts_id, forecasts_gpsforecast, forecasts_bokmal, forecasts_engelsk, forecasts_linkOverview, forecasts_linkHourByHour, forecasts_darktime, forecasts_lighttime, forecasts_country };
	private static final String[] forecasts_columns_for_main = { forecasts_navn, forecasts_norway_id, forecasts_prioritet, forecasts_lastUpdated, forecasts_nextUpdate, forecasts_id, forecasts_type, forecasts_lat, forecasts_lon, forecasts_timezoneOffsetMinutes, forecasts_timezoneId, forecasts_sunrise, forecasts_sunset, forecasts_altitude, forecasts_creditText, forecasts_gpsforecast, forecasts_bokmal, forecasts_engelsk, forecasts_linkOverview, forecasts_linkHourByHour, forecasts_darktime, forecasts_lighttime };

	private final Context context;

	/**
	 * The helper owns the connection. db stays null until open() fills it, so every other method
	 * requires open() to have been called first.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public Database(Context ctx) {
		context = ctx;
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Indexes the array sorted by ascending prioritet, so 0 is the forecast with the lowest
	 * prioritet. An index at or past the row count throws ArrayIndexOutOfBoundsException. Each
	 * call reloads all forecasts together with their children.
	 */
	public Forecast getForecastsForUserAsObjects(final int selectedIndex) {
		return getForecastsForUserAsObjects()[selectedIndex];
	}

	/**
	 * Builds full Forecast objects in three passes. One query reads forecasts ordered by prioritet
	 * ascending. Then, for each forecast, one query reads its text periods and one reads its
	 * tabular periods, both ordered by fromtime. The result has one slot per forecast row, and an
	 * empty table gives an empty array.
	 */
	public Forecast[] getForecastsForUserAsObjects() {
		Cursor c = db.query(true, "forecasts", forecasts_columns, null, null, null, null, forecasts_prioritet + " asc", null);
		Forecast[] result = null;
		if (c != null) {
			result = new Forecast[c.getCount()];

			int count = 0;
			while (c.moveToNext()) {
				Forecast f = new Forecast();
				f.name = c.getString(0);
				f.norwayId = c.getInt(2);
				f.prioritet = c.getInt(1);
				f.country = c.getString(22);
				f.setLastUpdated(c.getString(12));
				f.setNextUpdate(c.getString(13));
				f.id = c.getInt(14);
				f.type = c.getString(3);
				f.locationLat = c.getFloat(9);
				f.locationLon = c.getFloat(10);
				f.timezoneOffsetMinutes = c.getInt(5);
				f.timezoneId = c.getString(4);
				f.sunrise = c.getString(6);
				f.sunset = c.getString(7);
				f.locationAltitude = c.getInt(8);
				f.creditText = c.getString(11);
				f.setGpsForecast(c.getInt(15));
				f.bokmal = c.getString(16);
				f.engelsk = c.getString(17);
				f.linksOverview = c.getString(18);
				f.linksHourByHour = c.getString(19);
				// darktime and lighttime are stored as integers. Only the value 1 counts as true;
				// any other value gives false.
				if (c.getInt(20) == 1) {
					f.sun_never_rise = true;
				} else {
					f.sun_never_rise = false;
				}
				if (c.getInt(21) == 1) {
					f.sun_never_set = true;
				} else {
					f.sun_never_set = false;
				}
				result[count++] = f;
			}
			c.close();
			for (Forecast f : result) {
				// Positions 2 to 6 follow the create-table order of forecasts_text: navn,
				// fromtime, totime, title and body, which come after _id and forecast_id.
				c = db.query(true, "forecasts_text", null, "forecast_id=" + f.getId(), null, null, null, "fromtime asc", null);
				if (c != null) {
					while (c.moveToNext()) {
						TextForecast t = new TextForecast();
						t.setBody(c.getString(6));
						t.setName(c.getString(2));
						t.setTitle(c.getString(5));
						t.setTo(c.getString(4));
						t.setFrom(c.getString(3));
						f.addTextForecasts(t);
					}
				}
				c.close();
				c = null;

			}
			for (Forecast f : result) {
				// Positions 2 to 14 follow the forecasts_tabular create-table order, starting at
				// fromtime after _id and forecast_id.
				c = db.query(true, "forecasts_tabular", null, "forecast_id=" + f.getId(), null, null, null, "fromtime asc", null);
				if (c != null) {
					while (c.moveToNext()) {
						TabularForecast t = new TabularForecast();
						t.setTo(c.getString(3));
						t.setFrom(c.getString(2));
						t.setPeriod(c.getInt(4));
						t.setSymbol(c.getInt(5));
						t.setSymbolName(c.getString(6));
						t.setPrecipitation(c.getFloat(7));
						t.setWindDirectionName(c.getString(10));
						t.setWindSpeed(c.getFloat(11));
						t.setWindSpeedName(c.getString(12));
						t.setTemperature(c.getFloat(13));
						t.setPressure(c.getFloat(14));
						f.addTabularForecasts(t);
					}
				}
				c.close();
				c = null;

			}
		}

		return result;
	}
	/**
	 * Reads every stored message in table order. The result length equals the row count, and an
	 * empty table gives an empty array.
	 */
	public Message[] getMessages() {
		Message[] result = null;
		Cursor c = db.query(true, "messages", null, null, null, null, null,null, null);
		if (c != null) {
			result = new Message[c.getCount()];
			int count = 0;
			// Column positions are looked up by name here, so this method does not depend on the
			// table's column order, unlike the forecast loaders.
			int col_messagetype = c.getColumnIndex("messagetype");
			int col_downloaded = c.getColumnIndex("downloaded");
			int col_shown = c.getColumnIndex("shown");
			int col_message = c.getColumnIndex("message");
			int col_id = c.getColumnIndex("_id");
			while (c.moveToNext()) {
				Message m = new Message();
				m.messagetype = c.getInt(col_messagetype);
				m.message = c.getString(col_message);
				m.downloaded = c.getLong(col_downloaded);
				m.shown = c.getLong(col_shown);
				m.id = c.getLong(col_id);
				result[count++] = m;
			}
			c.close();
		}
		return result;
	}
	/**
	 * Loads the same forecast rows as getForecastsForUserAsObjects but lighter. No text periods
	 * are loaded, and tabular rows are limited to period 2, at most three per forecast, earliest
	 * fromtime first.
	 */
	public Forecast[] getForecastsForUserForMainActivity() {

		Cursor c = db.query(true, "forecasts", forecasts_columns, null, null, null, null, forecasts_prioritet + " asc", null);
		Forecast[] result = null;
		if (c != null) {
			result = new Forecast[c.getCount()];

			int count = 0;
			while (c.moveToNext()) {
				Forecast f = new Forecast();
				f.name = c.getString(0);
				f.norwayId = c.getInt(2);
				f.prioritet = c.getInt(1);
				f.country = c.getString(22);
				f.setLastUpdated(c.getString(12));
				f.setNextUpdate(c.getString(13));
				f.id = c.getInt(14);
				f.type = c.getString(3);
				f.locationLat = c.getFloat(9);
				f.locationLon = c.getFloat(10);
				f.timezoneOffsetMinutes = c.getInt(5);
				f.timezoneId = c.getString(4);
				f.sunrise = c.getString(6);
				f.sunset = c.getString(7);
				f.locationAltitude = c.getInt(8);
				f.creditText = c.getString(11);
				f.setGpsForecast(c.getInt(15));
				f.bokmal = c.getString(16);
				f.engelsk = c.getString(17);
				f.linksOverview = c.getString(18);
				f.linksHourByHour = c.getString(19);
				if (c.getInt(20) == 1) {
					f.sun_never_rise = true;
				} else {
					f.sun_never_rise = false;
				}
				if (c.getInt(21) == 1) {
					f.sun_never_set = true;
				} else {
					f.sun_never_set = false;
				}
				result[count++] = f;
			}
			c.close();
			Cursor c2 = null;
			for (Forecast f : result) {

				// The final argument "3" is the SQL LIMIT, so a forecast with five period-2 rows
				// gets only its three earliest.
				c2 = db.query(true, "forecasts_tabular", null, "forecast_id=" + f.getId() + " and period=2", null, null, null, "fromtime asc", "3");
				if (c2 != null) {
					while (c2.moveToNext()) {
						TabularForecast t = new TabularForecast();
						t.setTo(c2.getString(3));
						t.setFrom(c2.getString(2));
						t.setPeriod(c2.getInt(4));
						t.setSymbol(c2.getInt(5));
						t.setSymbolName(c2.getString(6));
						t.setPrecipitation(c2.getFloat(7));
						t.setWindDirectionName(c2.getString(10));
						t.setWindSpeed(c2.getFloat(11));
						t.setWindSpeedName(c2.getString(12));
						t.setTemperature(c2.getFloat(13));
						t.setPressure(c2.getFloat(14));
						f.addTabularForecasts(t);
					}
				}
				c2.close();
				c2 = null;

			}
		}

		return result;
	}

	/**
	 * Duplicates a stored forecast under a new id. The source is loaded without filtering, and a
	 * new row is inserted at the next free priority with the GPS flag off.
	 * saveExistingForecastToDatabase then fills in the remaining columns and writes copies of the
	 * text and tabular rows under the new id. The insert must come first because the save keys its
	 * update and its child rows on the new id.
	 */
	public void copyForecast(final int forecastId) {
		Forecast f = getForecastsForUserAsObject(forecastId, false, false);
		int prioriet = getNextPriorityForNewUserForcast();
		int newForecastId = insertNewSelectedForecast(f.name, f.bokmal, f.engelsk, prioriet, false, f.type, f.country, f.locationLat, f.locationLon);
		f.id = newForecastId;
		// The save writes gpsforecast from this bean. Without this line, copying a GPS forecast
		// would store a second row flagged as GPS.
		f.gpsForecast = false;
		saveExistingForecastToDatabase(f);
	}

	/**
	 * Keeps lastupdate at one row by deleting all rows and then inserting the current time in
	 * milliseconds; getLastUpdated reads that value back.
	 */
	public void setLastUpdated() {
		db.execSQL("delete from lastupdate");
		ContentValues values = new ContentValues();
		values.put("lastupdate", System.currentTimeMillis());
		db.insert("lastupdate", null, values);
	}

	/**
	 * Any failure of the delete is swallowed, so callers get no signal when nothing was removed.
	 */
	public void deleteMessages(){
		try {
			db.execSQL("delete from messages");
		} catch (Exception e) {
			
		}
	}
	/**
	 * Returns the millisecond value stored by setLastUpdated, or the 0 seeded in onCreate. An
	 * empty table also gives 0, because moveToFirst returns false and the read is skipped.
	 */
	public long getLastUpdated() {
		Cursor c = db.query(true, "lastupdate", null, null, null, null, null, null, null);
		long time = 0;
		if (c != null) {
			int col_lastupdate = c.getColumnIndex("lastupdate");
			try {
				if (c.moveToFirst()) {
					time = c.getLong(col_lastupdate);
					c.close();
				}
			} catch (CursorIndexOutOfBoundsException e) {
				time = 0;
			}

		}
		return time;
	}
	/**
	 * Reads the single nextupdate row written by setNextUpdate. On an empty table, reading at the
	 * unmoved position throws CursorIndexOutOfBoundsException, which is caught and turned into 0.
	 */
	public long getNextUpdate() {
		long time = 0;
		try {
			Cursor c = db.query(true, "nextupdate", null, null, null, null, null, null, null);
			if (c != null) {
				int col_nextupdate = c.getColumnIndex("nextupdate");
				c.moveToFirst();
				time = c.getLong(col_nextupdate);
				c.close();
			}
		} catch (CursorIndexOutOfBoundsException e) {
			time = 0;
		}
		return time;
	}

	/**
	 * Uses the same delete-then-insert pattern as setLastUpdated, so a successful call leaves one
	 * row holding the new time.
	 */
	public void setNextUpdate(long nextupdate) {
		db.execSQL("delete from nextupdate");
		ContentValues values = new ContentValues();
		values.put("nextupdate", nextupdate);
		db.insert("nextupdate", null, values);
	}

	/**
	 * Stores the chosen symbol number as the only row of symbol. getSymbolNumber reads it back,
	 * and onCreate seeds it with 1.
	 */
	public void setSymbolNumber(int number) {
		db.execSQL("delete from symbol");
		ContentValues values = new ContentValues();
		values.put("symbol", number);
		db.insert("symbol", null, values);
	}

	/**
	 * Stamps each entry with the current time and trims old entries on every call, so the table
	 * stays bounded without a separate cleanup step.
	 */
	public void log(String text) {
		ContentValues values = new ContentValues();
		values.put("logtext", text);
		values.put("time", System.currentTimeMillis());
		// The new row is inserted before trimming. The cutoff subtracts 1000*60*60*9 = 32,400,000
		// ms from the current time, so an entry written at time T is removed by the first log call
		// made more than nine hours after T.
		db.insert("log", null, values);
		// keep the last nine hours of log entries
		db.execSQL("delete from log where time<" + (System.currentTimeMillis() - 1000*60 * 60 * 9));
	}

	public void clearLog() {
		db.execSQL("delete from log");
	}
	/**
	 * Removes entries strictly older than the given millisecond timestamp; an entry stamped
	 * exactly at earlierThan stays.
	 */
	public void clearLog(long earlierThan) {
		db.execSQL("delete from log where time<"+earlierThan);
	}

	/**
	 * Returns all entries oldest first. An empty table gives an empty list, not null.
	 */
	public ArrayList<LogItem> getLog() {
		Cursor c = db.query(true, "log", null, null, null, null, null, "time asc", null);
		ArrayList<LogItem> result = new ArrayList<LogItem>();
		if (c != null) {
			int col_time = c.getColumnIndex("time");
			int col_logtext = c.getColumnIndex("logtext");
			while (c.moveToNext()) {
				LogItem item = new LogItem();
				item.text = c.getString(col_logtext);
				item.time = c.getLong(col_time);
				result.add(item);
			}
			c.close();
		}
		return result;
	}
	/**
	 * Both counts must reach their thresholds, the row counts of the place files in res/raw: 42
	 * norway rows (noregsmall) and 40 world rows (world). The world table is only counted once
	 * norway passes.
	 */
	public boolean isDatabaseFilled(){
		boolean filled=false;
		// count() always yields one row, so moveToFirst succeeds even on an empty table and the
		// count reads as 0.
		Cursor c = db.rawQuery("select count(_id) from norway", null);
		c.moveToFirst();
		int norwayCount=c.getInt(0);
		if ( norwayCount>=42){
		c.close();
			c = db.rawQuery("select count(_id) from world", null);
			c.moveToFirst();
			int worldCount=c.getInt(0);
			if(worldCount >=40){
				c.close();
				filled=true;
			}else{
			c.close();
				filled=false;
			}
		}else{
			c.close();
			filled=false;
		}
		return filled;
	}
	/**
	 * Changes only prioritet, which the forecast loaders sort by ascending, so a lower number
	 * moves the forecast earlier in their arrays.
	 */
	public void updatePrioritet(final Forecast f, final int newPrioritet) {
		ContentValues values = new ContentValues();
		values.put("prioritet", newPrioritet);
		db.update("forecasts", values, "_id=" + f.getId(), null);
	}

	/**
	 * The create statements declare no foreign keys, so the child rows in forecasts_text and
	 * forecasts_tabular are removed explicitly before the parent row.
	 */
	public void deleteForecast(final int forecastId) {
		db.execSQL("delete from forecasts_text where forecast_id=" + forecastId);

		db.execSQL("delete from forecasts_tabular where forecast_id=" + forecastId);

		db.execSQL("delete from forecasts where _id=" + forecastId);

	}

	/**
	 * Overwrites the forecasts row with the bean's values and replaces its children. The row is
	 * updated by id, then all of its text and tabular rows are deleted and the bean's current
	 * arrays are inserted. prioritet and norway_id are not in the values, so the row keeps them. A
	 * null array leaves that child table with no rows for this forecast.
	 */
	public void saveExistingForecastToDatabase(final Forecast existingForecast) {

		ContentValues values = new ContentValues();
		values.put("country", existingForecast.getCountry());

		values.put("creditText", existingForecast.getCreditText());
		values.put("creditUrl", existingForecast.getCreditUrl());
		values.put("lastUpdated", existingForecast.getLastUpdated());
		values.put("nextUpdate", existingForecast.getNextUpdate());
		values.put("linkHourByHour", existingForecast.getLinksHourByHour());
		values.put("linkLongTerm", existingForecast.getLinksLongTermForecast());
		values.put("linkOverview", existingForecast.getLinksOverview());
		values.put("linkRadar", existingForecast.getLinksRadar());
		values.put("linkWeekend", existingForecast.getLinksWeekend());

		values.put("altitude", existingForecast.getLocationAltitude());
		values.put("lat", existingForecast.getLocationLat());
		values.put("lon", existingForecast.getLocationLon());
		values.put("sunrise", existingForecast.getSunrise());
		values.put("sunset", existingForecast.getSunset());
		values.put("timezoneId", existingForecast.getTimezoneId());
		values.put("timezoneOffsetMinutes", existingForecast.getTimezoneOffsetMinutes());
		values.put("type", existingForecast.getType());
		values.put("navn", existingForecast.getName());
		values.put("bokmal", existingForecast.getBokmal());
		values.put("engelsk", existingForecast.getEngelsk());
		if (existingForecast.isGpsForecast()) {
			values.put("gpsforecast", 1);
		} else {
			values.put("gpsforecast", 0);

		}
		if (existingForecast.sun_never_rise) {
			values.put("darktime", 1);
		} else {
			values.put("darktime", 0);
		}
		if (existingForecast.sun_never_set) {
			values.put("lighttime", 1);
		} else {
			values.put("lighttime", 0);
		}
		// The update matches on _id only. If no row has that id, nothing is updated, yet the child
		// deletes and inserts below still run for that id.
		db.update("forecasts", values, "_id=" + existingForecast.getId(), null);
		// Cleared so the forecast columns put above do not go into the forecasts_text inserts,
		// whose table lacks most of them.
		values.clear();
		db.execSQL("delete from forecasts_text where forecast_id=" + existingForecast.getId());
		if (existingForecast.getTextForecasts() != null) {
			for (int j = 0; j < existingForecast.getTextForecasts().length; j++) {
				TextForecast t = existingForecast.getTextForecasts()[j];

				// The same ContentValues is reused for every period. Each key is put again on each
				// pass, so no value carries over from one row to the next.
				values.put("navn", t.getName());
				values.put("body", t.getBody());
				values.put("title", t.getTitle());
				values.put("totime", t.getTo());
				values.put("fromtime", t.getFrom());
				values.put("forecast_id", existingForecast.getId());
				db.insert("forecasts_text", null, values);
			}
		}
		// Cleared again so text-only keys such as navn, body and title do not reach the
		// forecasts_tabular inserts.
		values.clear();
		db.execSQL("delete from forecasts_tabular where forecast_id=" + existingForecast.getId());
		if (existingForecast.getTabularForecasts() != null) {
			for (int j = 0; j < existingForecast.getTabularForecasts().length; j++) {
				TabularForecast t = existingForecast.getTabularForecasts()[j];

				values.put("forecast_id", existingForecast.getId());
				values.put("totime", t.getTo());
				values.put("fromtime", t.getFrom());
				values.put("period", t.getPeriod());
				values.put("symbol", t.getSymbol());
				values.put("symbolname", t.getSymbolName());
				values.put("precipitation", t.getPrecipitation());
				values.put("windDirectionDeg", t.getWindDirectionDeg());
				values.put("windDirectionCode", t.getWindDirectionCode());
				values.put("windDirectionName", t.getWindDirectionName());
				values.put("windSpeed", t.getWindSpeed());
				values.put("windSpeedName", t.getWindSpeedName());
				values.put("temperature", t.getTemperature());
				values.put("pressure", t.getPressure());

				db.insert("forecasts_tabular", null, values);
			}
		}
	}
	/**
	 * Marks a message as shown by stamping its shown column with the current time in milliseconds.
	 */
	public void updateMessageShown(long id){
		ContentValues values = new ContentValues();
		values.put("shown", System.currentTimeMillis());
		db.update("messages", values, "_id=" + id, null);
		values.clear();
	}
	/**
	 * Creates and migrates the schema through SQLiteOpenHelper. onCreate runs for a new database
	 * file, and onUpgrade runs when the stored version is below DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context cont = null;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			cont = context;

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Creates every table. lastupdate, nextupdate, symbol and installation each get one
			// seed row here, and the single-row readers in the outer class depend on those rows.
			db.execSQL("create table norway (_id integer primary key autoincrement, navn text, prioritet integer, type text, kommune text, fylke text, bokmal text, engelsk text, lat real, lon real )");
			db.execSQL("create table world (_id integer primary key autoincrement, navn text, prioritet integer, country text, type text, bokmal text, engelsk text, lat real, lon real )");
			db.execSQL("create table forecasts (_id integer primary key autoincrement, prioritet integer, norway_id integer, navn text, type text, country text, timezoneId text, timezoneOffsetMinutes integer, sunrise text, sunset text, altitude integer, lat real, lon real, creditText text, creditUrl text, bokmal text, engelsk text, linkOverview text, linkHourByHour text, linkWeekend text, linkLongTerm text, linkRadar text, lastUpdated text, nextUpdate text, gpsforecast integer,darktime integer, lighttime integer)");
			db.execSQL("create table forecasts_text (_id integer primary key autoincrement, forecast_id integer, navn text, fromtime text, totime text, title text, body text )");
			db.execSQL("create table log (_id integer primary key autoincrement, time integer, logtext text)");
			db.execSQL("create table forecasts_tabular (_id integer primary key autoincrement, forecast_id integer, fromtime text, totime text, period integer, symbol integer, symbolname text, precipitation real, windDirectionDeg real, windDirectionCode text, windDirectionName text, windSpeed real, windSpeedName real, temperature real, pressure real )");
			db.execSQL("create table installation (_id integer primary key autoincrement, installationid integer )");
			db.execSQL("create table lastupdate (_id integer primary key autoincrement, lastupdate integer)");
			// Seeds lastupdate with 0 so getLastUpdated has a row to read before the first update.
			ContentValues values = new ContentValues();
			values.put("lastupdate", 0);
			db.insert("lastupdate", null, values);
			db.execSQL("create table nextupdate (_id integer primary key autoincrement, nextupdate integer)");

			
			ContentValues values2 = new ContentValues();
			values2.put("nextupdate", 0);
			db.insert("nextupdate", null, values2);
			
			db.execSQL("create table symbol (_id integer primary key autoincrement, symbol integer)");

			
			// The symbol seed of 1 equals the default that getSymbolNumber starts from.
			ContentValues values3 = new ContentValues();
			values3.put("symbol", 1);
			db.insert("symbol", null, values3);
			
			db.execSQL("create table widgets (_id integer primary key autoincrement, widget integer, forecast integer, type integer)");
			// The installation id is the creation time in milliseconds, written once here and read
			// by getInstallationId.
			ContentValues values4 = new ContentValues();
			values4.put("installationid", System.currentTimeMillis());
			db.insert("installation", null, values4);
			db.execSQL("create table messages (_id integer primary key autoincrement, downloaded integer, shown integer, messagetype integer, message text)");

		}

		/**
		 * Each else-if branch handles one old version from 12 to 16 and adds the tables and
		 * columns that version lacks. Versions outside that range, such as 17, skip all of these
		 * branches. Afterwards, any old version below 18 has its world table emptied when the
		 * target version is 18.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Drops norway and recreates it empty. Adds the world, log and messages tables plus
			// the newer forecasts and widgets columns, and sets existing widgets to type 0.
			if (oldVersion==12) {
				// Each branch commits its statements together. They are kept only if
				// setTransactionSuccessful is reached before endTransaction.
				db.beginTransaction();
				db.execSQL("DROP TABLE norway");
				db.execSQL("create table norway (_id integer primary key autoincrement, navn text, prioritet integer, type text, kommune text, fylke text, bokmal text, engelsk text, lat real, lon real )");
				db.execSQL("create table world (_id integer primary key autoincrement, navn text, prioritet integer, country text, type text, bokmal text, engelsk text, lat real, lon real )");
				db.execSQL("alter table forecasts add gpsforecast integer");
				db.execSQL("alter table forecasts add darktime integer");
				db.execSQL("alter table forecasts add lighttime integer");
				db.execSQL("create table log (_id integer primary key autoincrement, time integer, logtext text)");
				db.execSQL("alter table widgets add type integer");
				db.execSQL("update widgets set type=0");
				db.execSQL("create table messages (_id integer primary key autoincrement, downloaded integer, shown integer, messagetype integer, message text)");
				
				
				db.setTransactionSuccessful();
				db.endTransaction();
			}else
			if (oldVersion==13) {
				db.beginTransaction();
				db.execSQL("create table world (_id integer primary key autoincrement, navn text, prioritet integer, country text, type text, bokmal text, engelsk text, lat real, lon real )");
				db.execSQL("create table log (_id integer primary key autoincrement, time integer, logtext text)");
				db.execSQL("alter table widgets add type integer");
				db.execSQL("alter table forecasts add darktime integer");
				db.execSQL("alter table forecasts add lighttime integer");
				db.execSQL("update widgets set type=0");
				db.execSQL("delete from norway where navn='Sagene'");
				db.execSQL("create table messages (_id integer primary key autoincrement, downloaded integer, shown integer, messagetype integer, message text)");
				
				
				db.setTransactionSuccessful();
				db.endTransaction();
			}else if (oldVersion==14){
				db.beginTransaction();
				db.execSQL("alter table widgets add type integer");
				db.execSQL("alter table forecasts add darktime integer");
				db.execSQL("alter table forecasts add lighttime integer");
				db.execSQL("update widgets set type=0");
				db.execSQL("delete from norway where navn='Sagene'");
				db.execSQL("create table messages (_id integer primary key autoincrement, downloaded integer, shown integer, messagetype integer, message text)");
				db.setTransactionSuccessful();
				db.endTransaction();
			}else if (oldVersion==15){
				db.beginTransaction();
				
				ContentValues values = new ContentValues();
				values.put("navn", "Greverud");
				values.put("prioritet", 50);
				values.put("type", "Tettsted");
				values.put("kommune", "Oppegård");
				values.put("fylke", "Akershus");
				values.put("bokmal", "http://www.yr.no/sted/Norge/Akershus/Oppegård/Greverud/varsel.xml");
				values.put("engelsk", "http://www.yr.no/place/Norway/Akershus/Oppegård/Greverud/forecast.xml");
				values.put("lat", "59.77436");
				values.put("lon", "10.80639");
				db.insert("norway", null, values);
				db.execSQL("alter table forecasts add darktime integer");
				db.execSQL("alter table forecasts add lighttime integer");
				db.execSQL("create table messages (_id integer primary key autoincrement, downloaded integer, shown integer, messagetype integer, message text)");
				db.setTransactionSuccessful();
				db.endTransaction();
			}else if (oldVersion==16){
				db.beginTransaction();
				db.execSQL("create table messages (_id integer primary key autoincrement, downloaded integer, shown integer, messagetype integer, message text)");
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			// Runs after whichever branch above applied, and also for old versions that no branch
			// handles.
			if (oldVersion<18){
				if (newVersion==18){
					// Emptying world drops its count below the world threshold in isDatabaseFilled,
					// so that check reports the database as not filled afterwards.
					db.execSQL("delete from world");
				}
			}
		}
	}

	/**
	 * Inserts a new binding row without removing any earlier row for the same widget id, so
	 * repeated calls leave several rows. getWidget and getForecastIdForWidget each use the first
	 * matching row their query returns.
	 */
	public void saveWidgetSettings(final int widgetId, final int forecastId, final int type) {

		ContentValues values = new ContentValues();
		values.put("widget", widgetId);
		values.put("forecast", forecastId);
		values.put("type", type);
		db.insert("widgets", null, values);

	}
	/**
	 * No id is written; SQLite assigns _id on insert.
	 */
	public void saveMessage(final Message mess) {

		ContentValues values = new ContentValues();
		values.put("shown", mess.shown);
		values.put("downloaded", mess.downloaded);
		values.put("messagetype", mess.messagetype);
		values.put("message", mess.message);
		db.insert("messages", null, values);
	}
	/**
	 * Reads only the first row whose widget column equals widgetId. No match returns null. An
	 * exception while reading is printed and also gives null.
	 */
	public WidgetBean getWidget(final int widgetId) {
		Cursor c = db.query(false, "widgets", null, "widget=" + widgetId, null, null, null, null, null);
		WidgetBean widget = null;
		if (c != null) {
			int col_id = c.getColumnIndex("widget");
			int col_type = c.getColumnIndex("type");
			int col_forecast = c.getColumnIndex("forecast");

			try {
				if (c.moveToNext()) {
					widget = new WidgetBean();

					widget.id = c.getInt(col_id);
					widget.type = c.getInt(col_type);
					widget.forecast = c.getInt(col_forecast);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				c.close();
				return null;
			}
		}
		return widget;
	}

	/**
	 * Returns one bean per widgets row. If an exception occurs while reading, it is printed and
	 * the whole result becomes null rather than a partial array.
	 */
	public WidgetBean[] getWidgets() {
		Cursor c = db.query(false, "widgets", null, null, null, null, null, null, null);
		WidgetBean[] widgets = null;
		if (c != null) {
			widgets = new WidgetBean[c.getCount()];
			int col_id = c.getColumnIndex("widget");
			int col_type = c.getColumnIndex("type");
			int col_forecast = c.getColumnIndex("forecast");
			int count = 0;
			try {
				while (c.moveToNext()) {
					WidgetBean widget = new WidgetBean();

					widget.id = c.getInt(col_id);
					widget.type = c.getInt(col_type);
					widget.forecast = c.getInt(col_forecast);
					widgets[count++] = widget;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				c.close();
				return null;
			}
		}
		return widgets;
	}

	/**
	 * Scans every widgets row in Java rather than filtering in SQL and returns the forecast of the
	 * first row whose widget matches. No match, or an exception, gives -1.
	 */
	public int getForecastIdForWidget(final int widgetId) {
		Cursor c = db.query(false, "widgets", null, null, null, null, null, null, null);
		if (c != null) {

			try {
				int col_forecast = c.getColumnIndex("forecast");
				int col_id = c.getColumnIndex("widget");
				while (c.moveToNext()) {
					int id = c.getInt(col_id);
					if (id == widgetId) {
						int result = c.getInt(col_forecast);
						c.close();
						return result;
					}
				}
				c.close();
				return -1;
			} catch (Exception e) {
				e.printStackTrace();
				c.close();
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Removes every row bound to this widget id, including duplicates left by repeated
	 * saveWidgetSettings calls.
	 */
	public void deleteWidgetSettings(final int widgetId) {

		db.execSQL("delete from widgets where widget=" + widgetId);

	}

	/**
	 * Loads all forecasts with their children and returns the first one, in ascending prioritet,
	 * whose gpsforecast flag is set. Returns null when none is flagged.
	 */
	public Forecast getGpsForecast() {
		Forecast[] forecasts = getForecastsForUserAsObjects();

		for (Forecast f : forecasts) {
			if (f.isGpsForecast()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns the single symbol row's value. The starting value of 1 survives only if the cursor
	 * is null, since onCreate seeds the row.
	 */
	public int getSymbolNumber() {
		int result = 1;
		Cursor c = db.query(true, "symbol", null, null, null, null, null, null, null);
		if (c != null) {
			int col_symbol = c.getColumnIndex("symbol");
			c.moveToFirst();
			result = c.getInt(col_symbol);
			c.close();

		}
		return result;
	}

	/**
	 * Builds one label per forecast in priority order: the name followed by its lastUpdated text
	 * in parentheses. For example, Bergen with lastUpdated X gives "Bergen (X)".
	 */
	public ArrayList<String> getForecastsForUserAsString() {
		Cursor c = db.query(true, "forecasts", null, null, null, null, null, forecasts_prioritet + " asc", null);
		ArrayList<String> result = null;
		if (c != null) {
			int col_navn = c.getColumnIndex(forecasts_navn);
			int col_prioritet = c.getColumnIndex(forecasts_prioritet);
			int col_lastUpdated = c.getColumnIndex(forecasts_lastUpdated);
			result = new ArrayList<String>();
			while (c.moveToNext()) {
				String navn = c.getString(col_navn);
				String lastUpdated = c.getString(col_lastUpdated);
				result.add(navn + " (" + lastUpdated + ")");
			}
			c.close();
		}
		return result;
	}

	/**
	 * Returns the creation timestamp stored by onCreate, so the value stays the same until the
	 * database file is recreated.
	 */
	public long getInstallationId() {
		Cursor c = db.query(true, "installation", null, null, null, null, null, null, null);
		long result = 0;
		if (c != null) {
			int col_installationid = c.getColumnIndex("installationid");
			c.moveToFirst();
			result = c.getLong(col_installationid);
			c.close();

		}
		return result;
	}

	/**
	 * getWritableDatabase creates or upgrades the file through DatabaseHelper on first use. This
	 * must run before any other method, since they all go through db.
	 */
	public Database open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * We are to close the database
	 */
	public void close() {
		// Closes the helper's database while db still refers to it, so open() must be called again
		// before any further use.
		dbHelper.close();
	}

	/**
	 * Returns one more than the highest stored prioritet. With priorities 1, 2 and 5, a new
	 * forecast gets 6 and sorts last in the loaders. The 50 fallback applies only when the cursor
	 * is null.
	 */
	public int getNextPriorityForNewUserForcast() {

		Cursor c = db.rawQuery("select max(prioritet) from forecasts", null);
		int high = 50;
		if (c != null) {

			c.moveToFirst();
			high = c.getInt(0) + 1;
			c.close();
		}
		return high;
	}

	/**
	 * Inserts the minimal forecasts row for a newly chosen place and returns the new _id narrowed
	 * to int. The remaining columns stay empty until saveExistingForecastToDatabase fills them.
	 * SQLiteDatabase.insert returns -1 on failure, and that value is passed on.
	 */
	public int insertNewSelectedForecast(final String name, final String bokmal, final String engelsk, final int prioritet, boolean gpsForecast, final String type, final String country, final float lat, final float lon) {
		ContentValues values = new ContentValues();
		values.put(forecasts_navn, name);
		values.put(forecasts_prioritet, prioritet);
		values.put(forecasts_bokmal, bokmal);
		values.put(forecasts_engelsk, engelsk);
		values.put(forecasts_type, type);
		values.put(forecasts_country, country);
		values.put(forecasts_lat, lat);
		values.put(forecasts_lon, lon);
		if (gpsForecast) {
			values.put(forecasts_gpsforecast,1);
		} else {
			values.put(forecasts_gpsforecast,0);
		}

		return (int) db.insert("forecasts", null, values);
	}

	/**
	 * Finds the nearest place by comparing the closest norway row with the closest world row,
	 * using the squared degree distance computed in SQL. For example, at (60.0, 10.0) a norway row
	 * at (59.5, 11.0) scores 0.25 + 1.0 = 1.25. The Norway place is returned only when its score
	 * is strictly lower than the world row's, so ties go to the world place.
	 */
	public Place getClosestPlace(double latitude, double longitude) {
		// The coordinates are bound as text parameters; SQLite converts them to numbers when
		// subtracting them from the real lat and lon columns.
		String lat = Double.toString(latitude);
		String lng = Double.toString(longitude);
		// squared distance in degrees, nearest row first
		String sql = "select *, ((ABS(lat-?) * ABS(lat-?)) + (ABS(lon-?) * ABS(lon-?))) dist from norway order by dist asc limit 1";

		Cursor c = db.rawQuery(sql, new String[] { lat, lat, lng, lng });
		Place place = null;
		double distNorway = 0;
		if (c != null) {
			int col_navn = c.getColumnIndex("navn");
			int col_type = c.getColumnIndex("type");
			int col_kommune = c.getColumnIndex("kommune");
			int col_fylke = c.getColumnIndex("fylke");
			int col_id = c.getColumnIndex("_id");
			int col_bokmal = c.getColumnIndex("bokmal");
			int col_engelsk = c.getColumnIndex("engelsk");

			int col_dist = c.getColumnIndex("dist");

			if (c.moveToNext()) {
				place = new Place();
				place.setNavn(c.getString(col_navn));
				place.setType(c.getString(col_type));
				place.setKommune(c.getString(col_kommune));
				place.setFylke(c.getString(col_fylke));
				place.setId(c.getInt(col_id));
				place.setBokmal(c.getString(col_bokmal));
				place.setEngelsk(c.getString(col_engelsk));
				place.setLat(c.getFloat(c.getColumnIndex("lat")));
				place.setLon(c.getFloat(c.getColumnIndex("lon")));
				// Norway rows have no country column, so the country is set to the fixed string
				// "Norway".
				place.setLand("Norway");
				distNorway = c.getDouble(col_dist);
			}
		}
		c.close();

		sql = "select *, ((ABS(lat-?) * ABS(lat-?)) + (ABS(lon-?) * ABS(lon-?))) dist from world order by dist asc limit 1";

		c = db.rawQuery(sql, new String[] { lat, lat, lng, lng });

		if (c != null) {
			try {
				int col_dist = c.getColumnIndex("dist");
				if (c.moveToNext()) {
					double distWorld = c.getDouble(col_dist);
					if (distNorway < distWorld) {

						return place;
					}
					int col_navn = c.getColumnIndex("navn");
					int col_type = c.getColumnIndex("type");
					int col_id = c.getColumnIndex("_id");
					int col_bokmal = c.getColumnIndex("bokmal");
					int col_engelsk = c.getColumnIndex("engelsk");
					int col_land = c.getColumnIndex("country");

					place = new Place();
					place.setNavn(c.getString(col_navn));
					place.setType(c.getString(col_type));
					place.setLand(c.getString(col_land));
					place.setId(c.getInt(col_id));
					place.setBokmal(c.getString(col_bokmal));
					place.setEngelsk(c.getString(col_engelsk));
					place.setLat(c.getFloat(c.getColumnIndex("lat")));
					place.setLon(c.getFloat(c.getColumnIndex("lon")));
				} else {
					// With no world row to compare against, the Norway result stands as found.
					return place;
				}
			} finally {
				c.close();
			}
		}
		return place;
	}

	/**
	 * Matches a case-insensitive substring. The term is wrapped in % and both sides are
	 * upper-cased, so "berg" finds "Bergen". A % or _ typed by the user acts as a LIKE wildcard,
	 * and an empty term matches every named row. Results are ordered by ascending prioritet.
	 */
	public ArrayList<Place> searchNorwayPlaces(final String navn) {
		Cursor c = db.query(true, "norway", null, "UPPER(navn) like UPPER(?)  ", new String[] { "%" + navn + "%" }, null, null, "prioritet asc", null);
		ArrayList<Place> list = null;
		if (c != null) {
			int col_navn = c.getColumnIndex("navn");
			int col_type = c.getColumnIndex("type");
			int col_kommune = c.getColumnIndex("kommune");
			int col_fylke = c.getColumnIndex("fylke");
			int col_id = c.getColumnIndex("_id");
			int col_bokmal = c.getColumnIndex("bokmal");
			int col_engelsk = c.getColumnIndex("engelsk");

			list = new ArrayList<Place>();
			while (c.moveToNext()) {
				Place place = new Place();
				place.setNavn(c.getString(col_navn));
				place.setType(c.getString(col_type));
				place.setKommune(c.getString(col_kommune));
				place.setFylke(c.getString(col_fylke));
				place.setId(c.getInt(col_id));
				place.setBokmal(c.getString(col_bokmal));
				place.setEngelsk(c.getString(col_engelsk));
				place.setLat(c.getFloat(c.getColumnIndex("lat")));
				place.setLon(c.getFloat(c.getColumnIndex("lon")));
				place.setLand("Norway");
				list.add(place);
			}
			c.close();
		}
		return list;
	}
	/**
	 * Applies the same matching as searchNorwayPlaces to the world table and reads the country
	 * from that table's own column.
	 */
	public ArrayList<Place> searchWorldPlaces(final String navn) {
		Cursor c = db.query(true, "world", null, "UPPER(navn) like UPPER(?)  ", new String[] { "%" + navn + "%" }, null, null, "prioritet asc", null);
		ArrayList<Place> list = null;
		if (c != null) {
			int col_navn = c.getColumnIndex("navn");
			int col_type = c.getColumnIndex("type");
			int col_id = c.getColumnIndex("_id");
			int col_bokmal = c.getColumnIndex("bokmal");
			int col_engelsk = c.getColumnIndex("engelsk");
			int col_land = c.getColumnIndex("country");

			list = new ArrayList<Place>();
			while (c.moveToNext()) {
				Place place = new Place();
				place.setNavn(c.getString(col_navn));
				place.setType(c.getString(col_type));
				place.setLand(c.getString(col_land));
				place.setId(c.getInt(col_id));
				place.setBokmal(c.getString(col_bokmal));
				place.setEngelsk(c.getString(col_engelsk));
				list.add(place);
			}
			c.close();
		}
		return list;
	}
	/**
	 * Finds one forecast by id from the full load and returns null when none matches. With
	 * removePassedTabulars set, a tabular period is kept only if its start (passedToTime false) or
	 * its end (passedToTime true) lies after now. For example, at 12:00 a period from 11:00 to
	 * 17:00 is dropped in the first mode and kept in the second. If no period remains, the list
	 * becomes null rather than empty.
	 */
	public Forecast getForecastsForUserAsObject(final int forcastId, boolean removePassedTabulars, boolean passedToTime) {
		Forecast[] all = getForecastsForUserAsObjects();
		for (Forecast forcast : all) {
			if (forcast.getId() == forcastId) {
				if (removePassedTabulars) {
					TabularForecast[] tabs = forcast.getTabularForecasts();
					if (tabs != null) {
						if (tabs.length > 0) {

							ArrayList<TabularForecast> tabList = new ArrayList<TabularForecast>();

							Date now = new Date();

							for (int i = 0; i < tabs.length; i++) {
								TabularForecast tabularForecast = tabs[i];
								if (!passedToTime) {
									Date fra = DateTimeUtility.parseIsoDate(tabularForecast.getFrom());
									if (fra.after(now)) {
										tabList.add(tabularForecast);
									}
								} else {
									Date til = DateTimeUtility.parseIsoDate(tabularForecast.getTo());
									if (til.after(now)) {
										tabList.add(tabularForecast);
									}
								}
							}

							if (tabList.size() > 0) {
								forcast.tabularForecasts = tabList;
							} else {
								forcast.tabularForecasts = null;
							}
						}
					}
				}
				return forcast;
			}
		}
		return null;
	}

	/**
	 * Replaces the norway table with the tab-separated rows of a raw resource file. The delete
	 * runs first, then every data line is inserted inside one transaction. The columns come from
	 * file fields 1 to 7, 9 and 10; fields 0 and 8 are not used.
	 */
	public void fillDatabaseFromFile(Context c) {
		db.execSQL("delete from norway");
		int bufferId = R.raw.noregsmall;
		BufferedReader is = null;

		String strRead = null;
		int lnCnt = 0;
		try {
			is = new BufferedReader(new InputStreamReader(c.getResources().openRawResource(bufferId), "UTF-8"));
			db.beginTransaction();
			// One ContentValues is reused for all lines. Every key is put again for each line, so
			// nothing carries over between rows.
			ContentValues row = new ContentValues();
			while ((strRead = is.readLine()) != null) {
				// the first line is a header
				if (lnCnt > 0) {
					String[] strArray = strRead.split("\t");
					row.put("navn", strArray[1]);
					row.put("prioritet", strArray[2]);
					row.put("type", strArray[3]);
					row.put("kommune", strArray[4]);
					row.put("fylke", strArray[5]);
					row.put("bokmal", strArray[9]);
					row.put("engelsk", strArray[10]);
					row.put("lat", strArray[6]);
					row.put("lon", strArray[7]);
					db.insert("norway", null, row);
				}
				lnCnt++;
			}

			// Reached only after the whole file has been read. If reading fails, endTransaction in
			// the finally block rolls back every inserted row.
			db.setTransactionSuccessful();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Follows the same flow as fillDatabaseFromFile for the world table. From each tab-separated
	 * line it takes the name, priority, type, country, latitude, longitude and the two URL columns
	 * from fields 3, 11, 6, 10, 12, 13, 16 and 17.
	 */
	public void fillDatabaseFromWorldFile(Context c) {
		db.execSQL("delete from world");
		int bufferId = R.raw.world;
		BufferedReader is = null;

		String strRead = null;
		int lnCnt = 0;
		try {
			is = new BufferedReader(new InputStreamReader(c.getResources().openRawResource(bufferId), "UTF-8"));
			db.beginTransaction();
			ContentValues row = new ContentValues();
			while ((strRead = is.readLine()) != null) {
				// the first line is a header
				if (lnCnt > 0) {
					String[] strArray = strRead.split("\t");
					row.put("navn", strArray[3]);
					row.put("prioritet", strArray[11]);
					row.put("type", strArray[6]);
					row.put("bokmal", strArray[16]);
					row.put("engelsk", strArray[17]);
					row.put("lat", strArray[12]);
					row.put("lon", strArray[13]);
					row.put("country", strArray[10]);
					db.insert("world", null, row);
				}
				lnCnt++;
			}

			db.setTransactionSuccessful();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
