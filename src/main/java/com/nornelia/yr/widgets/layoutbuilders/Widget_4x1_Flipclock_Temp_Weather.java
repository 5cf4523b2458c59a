package com.nornelia.yr.widgets.layoutbuilders;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.nornelia.yr.R;
import com.nornelia.yr.Util;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.exceptions.ForecastMissingException;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;
import com.nornelia.yr.widgets.WidgetProvider;

import java.util.Date;

/**
 * Builds the 4x1 flip-clock widget for the first tabular forecast: period name and time range,
 * temperature, weather text and symbol.
 */
public class Widget_4x1_Flipclock_Temp_Weather {

	private static final int LAYOUT = R.layout.widget_4x1_flipclock_temp_weather;
	private static final String TAG = "Vaervarsel";
	private static final String LOG_CLASS_TAG = "Widget_4x1_Flipclock_Temp_Weather";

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

			// Load the forecast for the selected location
			// If no data is available for location throw ForecastMissingException
			Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, widget.forecast, true);
			if (forecast == null) {
				// This throws before the try, so it is not converted into a null return.
				throw new ForecastMissingException(widget);
			}

			try {
				// Set text-data in layout
				// The name of the location
				displayLayout.setTextViewText(R.id.widget_place, forecast.getName());
				if (forecast.tabularForecasts != null) {
					// Entry 0 is used whatever its period. An empty array throws, and the method
					// returns null.
					Date startTime = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom());
					String startTimeString = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,
							DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom()));
					String stopTimeString = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,
							DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getTo()));

					// Together with the " " added below, the text reads name, two spaces, then
					// "(start-stop)".
					String timerange = " (" + startTimeString + "-" + stopTimeString + ")";
					// The period and its time range
					displayLayout.setTextViewText(R.id.widget_period,
							DateTimeUtility.getPeriodName(context, startTime, 3)
									+ " " + timerange);
					// The temperature
					displayLayout.setTextViewText(R.id.widget_temp, Util.getDegrees(context,
							forecast.getTabularForecasts()[0].getTemperature()));
					displayLayout.setTextViewText(R.id.widget_weather, forecast.getTabularForecasts()[0].getSymbolName());
					// The symbol (weather state)
					try {
						// Unlike the daytime builders, the suffix is the entry's own day or night
						// indicator.
						displayLayout.setImageViewResource(
								R.id.widget_symbol,
								R.drawable.class.getField(
										"symbol_" + ForecastManager.getSymbolNumber(context) + "_"
												+ forecast.getTabularForecasts()[0].getSymbol()
												+ forecast.getTabularForecasts()[0].getDayOrNightIndicator()).getInt(
										null));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The flip clock is added even without tabular data, and its returned RemoteViews
				// replaces displayLayout.
				displayLayout = WidgetProvider.addFlipClockLayout(context, displayLayout);
			} catch (Exception e) {
				Log.d(context, TAG, LOG_CLASS_TAG, "Forecast: " + forecast.toStringComplete());
				return null;
			}
		}

		return displayLayout;
	}
}
