/*
 * Builds the RemoteViews for a 2x1 widget with the place name, temperature and weather symbol of
 * the first tabular forecast entry. It shares the background toggle and forecast lookup of the
 * other builders. ForecastMissingException propagates when no forecast is found, while any other
 * failure prints the stack trace, logs the forecast and returns null.
 */
package com.nornelia.yr.widgets.layoutbuilders;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.nornelia.yr.util.Log;

public class Widget_2x1_Temp_Symbol{

	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "Widget_2x1_Temp_Symbol";
	private static final int LAYOUT = R.layout.widget_2x1_temp_symbol;

	public static RemoteViews getLayout(Context context, WidgetBean bean) throws ForecastMissingException {
		RemoteViews views = new RemoteViews(context.getPackageName(), LAYOUT);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		boolean transparent = preferences.getBoolean(
                "widget_transparent_background", true);

		if (transparent) { 
			views.setViewVisibility(R.id.widget_background_transparent, View.VISIBLE);
			views.setViewVisibility(R.id.widget_background_solid,  View.GONE);
		} else {
			views.setViewVisibility(R.id.widget_background_transparent, View.GONE);
			views.setViewVisibility(R.id.widget_background_solid,  View.VISIBLE);
		}

		Forecast forecast = null;

		forecast = ForecastManager.getForecastsForUserAsObject(context,
                bean.forecast, true);
        if (forecast == null) {
        	throw new ForecastMissingException(bean);
        }

		try {
			// Names longer than 17 characters are cut to their first 17, and shorter names pass
			// unchanged, so the substring end never exceeds the length.
			views.setTextViewText(R.id.widget_place,
					forecast.getName().substring(0, forecast.getName().length() > 17 ? 17 : forecast.getName().length()));
            if (forecast.tabularForecasts != null && forecast.tabularForecasts.size() > 0) {

                // Only the first entry is used. When the list is empty or absent, only the name
                // and background are set.
                TabularForecast todayForecast = forecast.getTabularForecasts()[0];

                if (todayForecast != null) {
                    views.setTextViewText(R.id.widget_temp, new StringBuilder(3).append(Util.getDegrees(context, todayForecast.getTemperature())));
                }

                try {
                    // Night symbol for periods 0 and 3, day symbol otherwise
                    String symbol = "symbol_" + ForecastManager.getSymbolNumber(context) + "_" + todayForecast.getSymbol()
                            + ((todayForecast.getPeriod() == 0) || (todayForecast.getPeriod() == 3) ? "n" : "d");

                    // Example: symbol set 1 with symbol code 4 in period 3 gives symbol_1_4n. A
                    // missing field is caught below, so the name and temperature stay set.
                    views.setImageViewResource(
                            R.id.widget_symbol,
                            R.drawable.class.getField(symbol).getInt(null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
			views = null;
		}

		return views;
	}
}
