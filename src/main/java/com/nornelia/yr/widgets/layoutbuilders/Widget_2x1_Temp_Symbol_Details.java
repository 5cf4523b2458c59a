/*
 * Builds the RemoteViews for a 2x1 widget whose title is the place name followed by the hour range
 * of the first forecast entry. Below the title it shows that entry's temperature, its weather
 * symbol and a detail line of precipitation, weather and wind. The background toggle and forecast
 * lookup match the other builders. A missing forecast throws ForecastMissingException, and any
 * other failure logs the forecast and returns null.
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
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.exceptions.ForecastMissingException;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

import java.util.Date;

public class Widget_2x1_Temp_Symbol_Details{

	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "Widget_2x1_Temp_Symbol_Details";
	private static final int LAYOUT = R.layout.widget_2x1_temp_symbol_details;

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
            // All values come from the first tabular entry. When the list is empty or absent, only
            // the background is set and the views are still returned.
            if (forecast.tabularForecasts != null && forecast.tabularForecasts.size() > 0) {
                // The detail line joins the rounded precipitation, the unit string without its
                // first character, the symbol name and the wind speed name, separated by commas.
                views.setTextViewText(R.id.widget_details, Util.convertMillimeterRound(context, forecast.getTabularForecasts()[0].getPrecipitation())
                        + Util.getPercipitationUnit(context).substring(1) + ", " + forecast.getTabularForecasts()[0].getSymbolName() + ", "
                        + forecast.getTabularForecasts()[0].getWindSpeedName());

                // The period's start and end times are formatted as hours for the title.
                Date from = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom());
                Date to = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getTo());

                // The capacity of 18 is only a starting size and the builder grows as needed. The
                // name is cut to 17 characters, so the title reads as the name, then the from and
                // to hours in parentheses joined by a dash.
                StringBuilder title = new StringBuilder(18);
                title.append(forecast.getName().substring(0, forecast.getName().length() > 17 ? 17 : forecast.getName().length()));
                title.append(" (");
                title.append(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, from));
                title.append("-");
                title.append(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, to));
                title.append(")");

                views.setTextViewText(R.id.widget_place,
                        title);

                views.setTextViewText(R.id.widget_temp, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[0].getTemperature())));

                try {
                    // Night symbol for periods 0 and 3, day symbol otherwise
                    String symbol = "symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[0].getSymbol()
                            + ((forecast.getTabularForecasts()[0].getPeriod() == 0) || (forecast.getTabularForecasts()[0].getPeriod() == 3) ? "n" : "d");

                    // The name is built as in the other builders, for example symbol_1_4n for set
                    // 1, code 4, period 0 or 3. A missing field leaves the image unchanged while
                    // the texts above stay set.
                    views.setImageViewResource(
                            R.id.widget_symbol,
                            R.drawable.class.getField(symbol).getInt(null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }			
		} catch (Exception e) {
			// Any failure outside the symbol lookup logs the complete forecast and returns null.
			Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
			views = null;
		}

		return views;
	}
}
