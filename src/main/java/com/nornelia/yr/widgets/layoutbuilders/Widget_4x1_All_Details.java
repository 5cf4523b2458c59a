package com.nornelia.yr.widgets.layoutbuilders;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.nornelia.yr.R;
import com.nornelia.yr.Util;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.exceptions.ForecastMissingException;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

import java.text.ParseException;
import java.util.Date;

/**
 * Builds the 4x1 widget for one daytime forecast: place, symbol, sunrise and sunset, temperature,
 * pressure, precipitation and wind.
 */
public class Widget_4x1_All_Details {

	private static final int LAYOUT = R.layout.widget_4x1_all_details;
	private static final String TAG = "Vaervarsel";
	private static final String LOG_CLASS_TAG = "Widget_4x1_All_Details";

	/**
	 * Builds the remote views for the widget with the given parameters if requested
	 * @param context Context
	 * @param widget Widget that should be built
	 * @param complete Boolean if widget be fully built, or only the layout loaded
	 * @return Layout for the widget or null if complete building has failed.
	 * @throws ForecastMissingException if no forecast is available for the widget's location
	 */
	public static RemoteViews getLayout(Context context, WidgetBean widget, boolean complete)
			throws ForecastMissingException {
		// Load the layout
		RemoteViews displayLayout = new RemoteViews(context.getPackageName(), LAYOUT);

		// Check if complete build is needed
		if (complete) {
			// Check if background should be completely transparent
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("widget_transparent_background", true)) {
				// The preference defaults to true, so without a saved value the transparent
				// background is shown. Exactly one of the two background views is visible.
				displayLayout.setViewVisibility(R.id.widget_background_transparent, View.VISIBLE);
				displayLayout.setViewVisibility(R.id.widget_background_solid, View.GONE);
			} else {
				displayLayout.setViewVisibility(R.id.widget_background_transparent, View.GONE);
				displayLayout.setViewVisibility(R.id.widget_background_solid, View.VISIBLE);
			}

			// Only index 0 is filled below, because the loop stops after the first match. Slots 1
			// and 2 stay null.
			TabularForecast dayTime[] = new TabularForecast[3];

			// Load the forecast for the selected location
			// If no data is available for location throw ForecastMissingException
			Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, widget.forecast, true);
			// This check sits outside the try below, so ForecastMissingException reaches the
			// caller instead of turning into a null return.
			if (forecast == null) {
				throw new ForecastMissingException(widget);
			}

			// Any exception not handled inside this block makes the method log the whole forecast
			// and return null.
			try {
				// With no tabular data, only the background is set on the returned layout.
				if (forecast.tabularForecasts != null) {
					// Get the first daytime forecast
					int j = 0;
					// Do this for each prognosis for this location
					for (int i = 0; i < forecast.getTabularForecasts().length; i++) {
						// Pick only prognosis valid for daytime.
						if (forecast.getTabularForecasts()[i].getPeriod() == 2) {
							// Set daytime prognosis into array
							dayTime[j] = forecast.getTabularForecasts()[i];
							j++;
							// Stop at the first daytime entry. If none exists, dayTime[0] stays
							// null.
							if (j == 1) {
								break;
							}
						}
					}

					// Set text-data in layout
					// The name of the location
					displayLayout.setTextViewText(R.id.widget_place, forecast.getName());
					// The symbol (weather state)
					try {
						// The drawable is looked up by field name: symbol set 1 and symbol 3 give
						// "symbol_1_3d". The "d" suffix always picks the day image. A missing
						// field or a null dayTime[0] only prints a trace, and the symbol keeps its
						// layout default.
						displayLayout.setImageViewResource(
								R.id.widget_symbol,
								R.drawable.class.getField(
										"symbol_" + ForecastManager.getSymbolNumber(context)
												+ "_" + dayTime[0].getSymbol() + "d").getInt(null));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Calculate and set time for sunrise and sunset
					try {
						Date sunrise, sunset;
						sunrise = DateTimeUtility.parseIsoDate(forecast.getSunrise());
						sunset = DateTimeUtility.parseIsoDate(forecast.getSunset());
						if (sunrise != null && sunset != null) {
							// Zeroing the seconds makes the difference a whole number of minutes.
							sunrise.setSeconds(0);
							sunset.setSeconds(0);
							long length_of_day = sunset.getTime() - sunrise.getTime();
							// Whole hours are removed, leaving the minute remainder. For example,
							// 06:12 to 18:47 is 45,300,000 ms; minus 12 h this leaves 2,100,000
							// ms, so timeDiff is 35.
							length_of_day -= ((int) (length_of_day / 1000 / 3600) * 3600 * 1000);
							int diff = (int) length_of_day;
							int timeDiff = diff / 1000 / 60;

							String sun = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, sunrise);
							sun += " - ";
							sun += DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, sunset);

							displayLayout.setTextViewText(R.id.widget_sun, sun);
						} else {
							// A missing sunrise or sunset is handled like a parse failure: the sun
							// text is cleared.
							throw (new ParseException("", 0));
						}
					} catch (ParseException e) {
						displayLayout.setTextViewText(R.id.widget_sun, "");
					}

					// A NullPointerException here, such as from a null dayTime[0], is logged, and
					// the fields not yet set are skipped. The layout is still returned. Wind, like
					// the rest, is read from the first daytime entry.
					try {
						// Set temperature
						displayLayout.setTextViewText(R.id.widget_temp,
								new StringBuilder(3).append(Util.getDegrees(context, dayTime[0].getTemperature())));

						// Set pressure
						displayLayout.setTextViewText(R.id.widget_pressure, "" + dayTime[0].getPressure() + "hPa");

						// Set percipitation
						displayLayout.setTextViewText(
								R.id.widget_percipitation, context.getResources().getString(
										R.string.percipitation_full)
										+ ": " + Util.convertMillimeterRound(context, dayTime[0].getPrecipitation())
								+ Util.getPercipitationUnit(context));

						// The wind-speed and direction
						displayLayout.setTextViewText(
								R.id.widget_wind,
								new StringBuilder(3).append(Util.convertMeterPerSecond(context,
										dayTime[0].getWindSpeed()) + Util.getWindUnit(context))
										.append(" ").append(
												context.getResources().getString(R.string.from)).append(" ").append(
												dayTime[0].getWindDirectionName()));
					} catch (NullPointerException e) {
						Log.d(context, TAG, LOG_CLASS_TAG, "Forecast " + forecast);
						Log.d(context, TAG, LOG_CLASS_TAG, "Tabulars " + forecast.getTabularForecasts());
						Log.d(context, TAG, LOG_CLASS_TAG, "Tabulars length " + forecast.getTabularForecasts().length);
						// Concatenating the array prints its identity, not its contents, so the
						// loop logs each slot.
						Log.d(context, TAG, LOG_CLASS_TAG, "DayTime " + dayTime);
						for (int i = 0; i < dayTime.length; i++) {
							Log.d(context, TAG, LOG_CLASS_TAG, "Tabular " + i + " " + dayTime[i]);
						}
						Log.d(context, TAG, LOG_CLASS_TAG, e);
					}
				}
			} catch (Exception e) {
				Log.d(context, TAG, LOG_CLASS_TAG, "Forecast: " + forecast.toStringComplete());
				return null;
			}
		}

		// When complete is false, this is the bare layout.
		return displayLayout;
	}
}
