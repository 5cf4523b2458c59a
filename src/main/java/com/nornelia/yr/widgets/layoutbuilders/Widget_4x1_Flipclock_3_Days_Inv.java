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
import com.nornelia.yr.widgets.WidgetProvider;

/**
 * Builds the inverted 4x1 flip-clock widget with the day name, temperature and symbol for up to
 * three daytime forecasts.
 */
public class Widget_4x1_Flipclock_3_Days_Inv {

	private static final int LAYOUT = R.layout.widget_4x1_flipclock_3_days_inv;
	private static final String TAG = "Vaervarsel";
	private static final String LOG_CLASS_TAG = "Widget_4x1_Flipclock_3_Days_Inv";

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
				// The background preference defaults to true, which shows the transparent
				// background. Exactly one of the two background views is visible.
				displayLayout.setViewVisibility(R.id.widget_background_transparent, View.VISIBLE);
				displayLayout.setViewVisibility(R.id.widget_background_solid, View.GONE);
			} else {
				displayLayout.setViewVisibility(R.id.widget_background_transparent, View.GONE);
				displayLayout.setViewVisibility(R.id.widget_background_solid, View.VISIBLE);
			}

			// Array with day-forecasts with max 3 indices
			TabularForecast dayTime[] = new TabularForecast[3];

			// Load the forecast for the selected location
			// If no data is available for location throw ForecastMissingException
			Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, widget.forecast, true);
			if (forecast == null) {
				// This throws before the try, so the caller receives ForecastMissingException
				// rather than null.
				throw new ForecastMissingException(widget);
			}

			try {
				if (forecast.tabularForecasts != null) {
					// Get the first three daytime forecasts
					int j = 0;
					// Do this for each prognosis for this location
					for (int i = 0; i < forecast.getTabularForecasts().length; i++) {
						// Pick only prognosis valid for daytime.
						if (forecast.getTabularForecasts()[i].getPeriod() == 2) {
							// Set daytime prognosis into array
							dayTime[j] = forecast.getTabularForecasts()[i];
							j++;
							// Up to three daytime entries are collected in order. With fewer, the
							// remaining slots stay null and their views keep the layout defaults.
							if (j == 3) {
								break;
							}
						}
					}

					// Set text-data in layout
					// Names of the days
					try {
						// Only a NullPointerException is handled locally, and then the build
						// continues. A ParseException from parseIsoDate still reaches the outer
						// catch, and the method returns null.
						if (dayTime[0] != null) {
							displayLayout.setTextViewText(
									R.id.widget_day_1,
									DateTimeUtility.getPeriodName(context,
											DateTimeUtility.parseIsoDate(dayTime[0].getFrom()), 0));
						}
						if (dayTime[1] != null) {
							displayLayout.setTextViewText(
									R.id.widget_day_2,
									DateTimeUtility.getPeriodName(context,
											DateTimeUtility.parseIsoDate(dayTime[1].getFrom()), 0));
						}
						if (dayTime[2] != null) {
							displayLayout.setTextViewText(
									R.id.widget_day_3,
									DateTimeUtility.getPeriodName(context,
											DateTimeUtility.parseIsoDate(dayTime[2].getFrom()), 0));
						}
					} catch (NullPointerException e) {
						// Concatenating the array prints its identity, so each slot is logged in
						// the loop below.
						Log.d(context, TAG, LOG_CLASS_TAG, "DayTime " + dayTime);
						for (int i = 0; i < dayTime.length; i++) {
							Log.d(context, TAG, LOG_CLASS_TAG, "DayTime " + i + " " + dayTime[i]);
						}
						Log.d(context, TAG, LOG_CLASS_TAG, e);
					}

					// The name of the location
					displayLayout.setTextViewText(R.id.widget_place, forecast.getName());
					// The temperature
					if (dayTime[0] != null) {
						displayLayout.setTextViewText(
								R.id.widget_temp_1,
								new StringBuilder(3)
										.append(Util.getDegrees(context, dayTime[0].getTemperature())));
					}
					if (dayTime[1] != null) {
						displayLayout.setTextViewText(
								R.id.widget_temp_2,
								new StringBuilder(3)
										.append(Util.getDegrees(context, dayTime[1].getTemperature())));
					}
					if (dayTime[2] != null) {
						displayLayout.setTextViewText(
								R.id.widget_temp_3,
								new StringBuilder(3)
										.append(Util.getDegrees(context, dayTime[2].getTemperature())));
					}
					// The symbol (weather state)
					try {
						// All three symbols share one try. A failure on one day skips the symbols
						// after it, and the build continues.
						if (dayTime[0] != null) {
							displayLayout.setImageViewResource(
									R.id.widget_symbol_1,
									R.drawable.class.getField(
											"symbol_" + ForecastManager.getSymbolNumber(context)
													+ "_" + dayTime[0].getSymbol() + "d").getInt(null));
						}
						if (dayTime[1] != null) {
							displayLayout.setImageViewResource(
									R.id.widget_symbol_2,
									R.drawable.class.getField(
											"symbol_" + ForecastManager.getSymbolNumber(context)
													+ "_" + dayTime[1].getSymbol() + "d").getInt(null));
						}
						if (dayTime[2] != null) {
							displayLayout.setImageViewResource(
									R.id.widget_symbol_3,
									R.drawable.class.getField(
											"symbol_" + ForecastManager.getSymbolNumber(context)
													+ "_" + dayTime[2].getSymbol() + "d").getInt(null));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The flip clock is added even without tabular data. Its returned RemoteViews
				// replaces displayLayout, and an exception from it leads to a null return.
				displayLayout = WidgetProvider.addFlipClockLayout(context, displayLayout);
			} catch (Exception e) {
				Log.d(context, TAG, LOG_CLASS_TAG, "Forecast: " + forecast.toStringComplete());
				return null;
			}
		}

		return displayLayout;
	}
}
