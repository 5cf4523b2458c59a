/*
 * Builds the RemoteViews for a 2x1 widget that shows the day name, temperature and weather symbol
 * for up to three daytime periods of the widget's forecast. getLayout inflates the layout and
 * shows either the transparent or the solid background according to the shared preference, which
 * defaults to transparent. It then loads the forecast, copies the first three period-2 entries
 * into a fixed array and fills each column only when its slot holds an entry. A missing forecast
 * throws ForecastMissingException to the caller; any other failure while filling the views returns
 * null.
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
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

public class Widget_2x1_3_Days_Symbol_Temp{

	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "Widget_2x1_3_Days_Symbol_Temp";
	private static final int LAYOUT = R.layout.widget_2x1_3_days_symbol_temp;

	/**
	 * Returns the filled views, or null when filling failed after the forecast was loaded, so
	 * callers must handle both a null result and ForecastMissingException.
	 */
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
        // A slot stays null when the forecast has fewer than three daytime periods, and every
        // block below checks its slot, so a missing column keeps the layout's default text and
        // image.
        TabularForecast[] dagforecasts = new TabularForecast[3];

		forecast = ForecastManager.getForecastsForUserAsObject(context,
                bean.forecast, true);
        if (forecast == null) {
        	throw new ForecastMissingException(bean);
        }

		try {
			if (forecast.tabularForecasts != null) {
				// Collect the first three daytime periods
				for (int j = 0, i = 0; j < forecast.getTabularForecasts().length; j++) {
					// j walks every entry while i counts filled slots, and the break at three
					// keeps i inside the array. Example: periods 3,0,1,2,3,0,1,2 fill only slot 0
					// (entry 3) and slot 1 (entry 7).
					if (forecast.getTabularForecasts()[j].getPeriod() != 2) {
						continue;
					}
                    dagforecasts[i] = forecast.getTabularForecasts()[j];
					i++;
					if (i == 3) {
						break;
					}
				}

                if (dagforecasts[0] != null) {
                    views.setTextViewText(R.id.widget_day_1, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(dagforecasts[0].getFrom()), 0));
                }
                if (dagforecasts[1] != null) {
                    views.setTextViewText(R.id.widget_day_2, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(dagforecasts[1].getFrom()), 0));
                }
                if (dagforecasts[2] != null) {
                    views.setTextViewText(R.id.widget_day_3, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(dagforecasts[2].getFrom()), 0));
                }

                views.setTextViewText(R.id.widget_place, forecast.getName());

                if (dagforecasts[0] != null) {
                    views.setTextViewText(R.id.widget_temp_1, new StringBuilder(3).append(Util.getDegrees(context, dagforecasts[0].getTemperature())));
                }
                if (dagforecasts[1] != null) {
                    views.setTextViewText(R.id.widget_temp_2, new StringBuilder(3).append(Util.getDegrees(context, dagforecasts[1].getTemperature())));
                }
                if (dagforecasts[2] != null) {
                    views.setTextViewText(R.id.widget_temp_3, new StringBuilder(3).append(Util.getDegrees(context, dagforecasts[2].getTemperature())));
                }

				// Each drawable id is looked up by reflection from a name such as symbol_1_3d,
				// built from symbol set 1 and symbol code 3. The d suffix is fixed because only
				// daytime periods are collected. A missing field throws, the catch below handles
				// it, and any later symbols in this block are skipped while the text already set
				// is kept.
				try {
                    if (dagforecasts[0] != null) {
                        views.setImageViewResource(
                                R.id.widget_symbol_1,
                                R.drawable.class.getField("symbol_"
                                        + ForecastManager.getSymbolNumber(context) + "_" + dagforecasts[0].getSymbol() + "d").getInt(null));
                    }
                    if (dagforecasts[1] != null) {
                        views.setImageViewResource(
                                R.id.widget_symbol_2,
                                R.drawable.class.getField("symbol_"
                                        + ForecastManager.getSymbolNumber(context) + "_" + dagforecasts[1].getSymbol() + "d").getInt(null));
                    }
                    if (dagforecasts[2] != null) {
                        views.setImageViewResource(
                                R.id.widget_symbol_3,
                                R.drawable.class.getField("symbol_"
                                        + ForecastManager.getSymbolNumber(context) + "_" + dagforecasts[2].getSymbol() + "d").getInt(null));
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			// Any other failure logs the complete forecast and discards the partly filled views by
			// returning null.
			Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
			views = null;
		}

		return views;
	}

}
