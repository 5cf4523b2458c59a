/*
 * Builds the RemoteViews for a 4x1 widget with two daytime columns, each showing a day name,
 * temperature, symbol, weather text and wind text. The background preference, forecast lookup and
 * filling happen only when expanded is true; otherwise the bare inflated layout is returned.
 * Daytime entries are collected into three slots as in the three-day builder, and the first two
 * are shown.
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

public class Widget_4x1_2_Days_Symbol_Temp_Details{

	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "Widget_4x1_2_Days_Symbol_Temp_Details";
	private static final int LAYOUT = R.layout.widget_4x1_2_days_symbol_temp_details;

	/**
	 * When expanded is false the forecast is never loaded, so ForecastMissingException can only be
	 * thrown when it is true.
	 */
	public static RemoteViews getLayout(Context context, WidgetBean bean, boolean expanded) throws ForecastMissingException {
		RemoteViews views = new RemoteViews(context.getPackageName(), LAYOUT);

		if (expanded) {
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
				views.setTextViewText(R.id.widget_place, forecast.getName());

				if (forecast.tabularForecasts != null) {
                    // Slots left null when fewer daytime periods exist are skipped by every block
                    // below.
                    TabularForecast[] dagforecasts = new TabularForecast[3];

					// Collect the first three daytime periods
					for (int j = 0, i = 0; j < forecast.getTabularForecasts().length; j++) {
						// j scans every entry while i counts filled slots. The break at three
						// keeps i within the array, and non-daytime entries are passed over.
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

                    if (dagforecasts[0] != null) {
                        views.setTextViewText(R.id.widget_temp_1, new StringBuilder(3).append(Util.getDegrees(context, dagforecasts[0].getTemperature())));
                    }
                    if (dagforecasts[1] != null) {
                        views.setTextViewText(R.id.widget_temp_2, new StringBuilder(3).append(Util.getDegrees(context, dagforecasts[1].getTemperature())));
                    }

					// Both drawable ids are resolved by reflection with a fixed d suffix. If the
					// first lookup fails, the second is skipped, but the weather and wind texts
					// below still run because the catch ends before them.
					try {
                        if (dagforecasts[0] != null) {
                            views.setImageViewResource(
                                    R.id.widget_symbol_1,
                                    R.drawable.class.getField("symbol_"
                                            + ForecastManager.getSymbolNumber(context) + "_"
                                            + dagforecasts[0].getSymbol() + "d")
                                            .getInt(null));
                        }

                        if (dagforecasts[1] != null) {
						views.setImageViewResource(
								R.id.widget_symbol_2,
								R.drawable.class.getField("symbol_"
										+ ForecastManager.getSymbolNumber(context) + "_"
										+ dagforecasts[1].getSymbol() + "d").getInt(null));
                        }
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Details
                    if (dagforecasts[0] != null) {
                        // These texts come after the symbol block, so a missing drawable does not
                        // stop them from being set.
                        views.setTextViewText(R.id.widget_weather_1, dagforecasts[0].getSymbolName());
                    }
                    if (dagforecasts[1] != null) {
                        views.setTextViewText(R.id.widget_weather_2, dagforecasts[1].getSymbolName());
                    }
                    if (dagforecasts[0] != null) {
                        views.setTextViewText(R.id.widget_wind_1, dagforecasts[0].getWindSpeedName());
                    }
                    if (dagforecasts[1] != null) {
                        views.setTextViewText(R.id.widget_wind_2, dagforecasts[1].getWindSpeedName());
                    }
				}

			} catch (Exception e) {
				// Any other failure logs the complete forecast and returns null instead of partly
				// filled views.
				Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
				views = null;
			}
		}

		return views;
	}

}
