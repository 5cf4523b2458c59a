/*
 * Builds the RemoteViews for a 2x1 widget that shows the sunrise time, the sunset time and the day
 * length for the widget's forecast. After the same background toggle and forecast lookup as the
 * other builders, it sets the place name and the day and night variants of symbol 1. It then
 * parses the two timestamps. When either one is null, it throws a ParseException itself, so absent
 * values and unparseable ones go to one handler that falls back to the forecast's never-rise and
 * never-set flags. Any other failure logs the forecast and returns null.
 */
package com.nornelia.yr.widgets.layoutbuilders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.nornelia.yr.R;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.exceptions.ForecastMissingException;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

import java.text.ParseException;
import java.util.Date;

public class Widget_2x1_Sunrise_Sunset{

	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "Widget_2x1_Sunrise_Sunset";
	private static final int LAYOUT = R.layout.widget_2x1_sunrise_sunset;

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
            views.setTextViewText(R.id.widget_place, forecast.getName());
            // The symbol set comes from ForecastManager.getSymbolNumber. A missing drawable field
            // is only printed, so the time fields below are still filled.
            try {
                views.setImageViewResource(
                        R.id.widget_symbol_sr,
                        R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_1d").getInt(null));
                views.setImageViewResource(
                        R.id.widget_symbol_ss,
                        R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_1n").getInt(null));

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Date up = DateTimeUtility.parseIsoDate(forecast.getSunrise());
                Date down = DateTimeUtility.parseIsoDate(forecast.getSunset());

                if (up != null && down != null) {
                    // Seconds are cleared on both times so the length is measured between whole
                    // minutes and agrees with the hour-and-minute text shown.
                    up.setSeconds(0);
                    down.setSeconds(0);

                    // Example: sunrise 06:15 and sunset 18:45 give a total of 45,000,000 ms, so
                    // hours is 12 and min is (45,000,000 − 43,200,000) / 1000 / 60 = 30. Both
                    // values are truncated, not rounded.
                    long total = (down.getTime() - up.getTime());
                    int hours = (int) ((total / 1000) / 3600);
                    int min = (int) (total - hours * 3600 * 1000) / 1000 / 60;
                    views.setTextViewText(R.id.widget_sunrise,
                            DateTimeUtility.getTimeFormat(context,
                                    DateTimeUtility.TIMEFORMAT_HOURMINUTES, up));
                    views.setTextViewText(R.id.widget_sunset,
                            DateTimeUtility.getTimeFormat(context,
                                    DateTimeUtility.TIMEFORMAT_HOURMINUTES, down));
                    views.setTextViewText(
                            R.id.widget_length,
                            hours
                                    + " "
                                    + context
                                    .getResources()
                                    .getText(
                                            R.string.hours_and_short)
                                    + " " + min + " "
                                    + context
                                    .getResources()
                                    .getText(
                                            R.string.minutes_short));
                } else {
                    // Throwing here sends null dates into the same fallback used for dates that
                    // fail to parse.
                    throw new ParseException("", 0);
                }
            } catch (ParseException e) {

                // When the sun never rises, sunrise shows the never text, sunset is blank and the
                // length is 0 h 0 min. When it never sets, sunset shows never and the length is 24
                // h 0 min. If neither flag is set, the three time fields keep their layout values.
                if (forecast.sun_never_rise) {
                    views.setTextViewText(R.id.widget_sunrise, context.getResources()
                            .getText(R.string.never).toString());
                    views.setTextViewText(R.id.widget_sunset, "");
                    views.setTextViewText(R.id.widget_length, 0
                            + " "+ context.getResources().getText(R.string.hours_and_short)
                            + " " + 0 + " "
                            + context.getResources().getText(R.string.minutes_short));
                } else if (forecast.sun_never_set) {
                    // Sun never sets
                    views.setTextViewText(R.id.widget_sunset, context.getResources()
                            .getText(R.string.never).toString());
                    views.setTextViewText(R.id.widget_sunrise, "");
                    views.setTextViewText(R.id.widget_length, 24
                            + " " + context.getResources().getText(R.string.hours_and_short)
                            + " " + 0 + " "
                            + context.getResources().getText(R.string.minutes_short));
                }
            }
		} catch (Exception e) {
			// Any other failure logs the complete forecast and returns null instead of partly
			// filled views.
			Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
			views = null;
		}

		return views;
	}
}
