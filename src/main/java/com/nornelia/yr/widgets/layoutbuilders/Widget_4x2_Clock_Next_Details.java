/*
 * Builds the RemoteViews for a detailed 4x2 clock widget: a header with the place and forecast
 * period, and one text line with temperature, weather, wind, precipitation and pressure for the
 * first tabular forecast entry. Without forceRefresh the bare inflated layout is returned
 * untouched. With it, the method sets the background from preferences, loads the forecast via
 * ForecastManager, fills the views and returns the result of WidgetProvider.addFlipClockLayout. A
 * null forecast throws ForecastMissingException, while other failures are logged and end in null.
 */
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

public class Widget_4x2_Clock_Next_Details
{
    private static final String CLASS_TAG = Widget_4x2_Clock_Next_Details.class.getSimpleName();
    private static final String TAG = "Vaervarsel";
    private static final int LAYOUT = R.layout.widget_4x2_clock_next_details;

    public static RemoteViews getLayout(Context context, WidgetBean widget, boolean forceRefresh) throws ForecastMissingException
    {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), LAYOUT);

        // A non-refresh call skips all view setup and returns the layout exactly as inflated.
        if(forceRefresh)
        {
            // Only one background view is left visible, and a missing preference selects the
            // transparent one.
            boolean transparentBackground = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget_transparent_background", true);

            if(transparentBackground)
            {
                updateViews.setViewVisibility(R.id.widget_background_transparent, View.VISIBLE);
                updateViews.setViewVisibility(R.id.widget_background_solid, View.GONE);
            }
            else
            {
                updateViews.setViewVisibility(R.id.widget_background_transparent, View.GONE);
                updateViews.setViewVisibility(R.id.widget_background_solid, View.VISIBLE);
            }

            // forceRefresh can only be true here.
            Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, widget.forecast, forceRefresh);

            if(forecast == null)
            {
                throw new ForecastMissingException(widget);
            }
            else
            {
                try
                {
                    if(forecast.tabularForecasts != null)
                    {
                        // Every value below comes from index 0 of the tabular forecasts; an empty
                        // array throws and ends in the logged null return.
                        Date fromDate = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom());

                        String fromTimeString = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom()));
                        String toTimeString = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getTo()));
                        String forecastTimerangeString = fromTimeString + "-" + toTimeString;

                        // The place view also carries the period: if the times format as 14 and
                        // 20, the text is the name, then " (", the period name, " 14-20)".
                        updateViews.setTextViewText(R.id.widget_place, forecast.getName() + " (" + DateTimeUtility.getPeriodName(context, fromDate, 3) + " " + forecastTimerangeString + ")");

                        String info;

                        // The pieces are joined with ", " in a fixed order: temperature, weather
                        // name, wind, precipitation, pressure.
                        info = Util.getDegrees(context, forecast.getTabularForecasts()[0].getTemperature());
                        info += ", " + forecast.getTabularForecasts()[0].getSymbolName();
                        // Wind speed is converted by Util from metres per second to the user's
                        // unit and followed by that unit, then the localized "from" word and the
                        // direction name.
                        info += ", " + forecast.getTabularForecasts()[0].getWindSpeedName() + " (" + Util.convertMeterPerSecond(context, forecast.getTabularForecasts()[0].getWindSpeed()) + Util.getWindUnit(context) + " ) " + context.getResources().getString(R.string.from) + " " + forecast.getTabularForecasts()[0].getWindDirectionName();
                        // Precipitation is converted and rounded from millimetres by Util before
                        // its unit is appended.
                        info += ", " + context.getResources().getString(R.string.percipitation) + ": " + Util.convertMillimeterRound(context, forecast.getTabularForecasts()[0].getPrecipitation()) + Util.getPercipitationUnit(context);
                        // Pressure is appended as stored, with a fixed "hPa" suffix and no unit
                        // conversion.
                        info += ", " + context.getResources().getString(R.string.pressure) + ": " + forecast.getTabularForecasts()[0].getPressure() + "hPa";

                        updateViews.setTextViewText(R.id.widget_weather, info);

                        // SYMBOL
                        try
                        {
                            // The symbol drawable is looked up by reflective field name built from
                            // the symbol set number, symbol and day/night indicator; if that
                            // lookup fails, the error is only printed and the rest of the update
                            // goes on.
                            updateViews.setImageViewResource(R.id.widget_symbol, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[0].getSymbol() + forecast.getTabularForecasts()[0].getDayOrNightIndicator()).getInt(null));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    return WidgetProvider.addFlipClockLayout(context, updateViews);
                }
                catch(Exception e)
                {
                    // Failures from filling the views or from addFlipClockLayout end here: the
                    // full forecast dump is logged and control falls through to return null.
                    Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
                }
            }
        }
        else
        {
            return updateViews;
        }

        // Returned only after a logged failure in the refresh path.
        return null;
    }
}
