/*
 * Builds the RemoteViews for a 4x2 home-screen widget that shows a place name, the first tabular
 * forecast period, its temperature and weather symbol, plus a flip clock. When forceRefresh is
 * false the bare inflated layout is returned with nothing set. When it is true the method applies
 * the background preference, loads the widget's forecast through ForecastManager, fills the views
 * from the first tabular entry and returns whatever WidgetProvider.addFlipClockLayout produces. A
 * null forecast raises ForecastMissingException, while any other failure while filling the views
 * is logged and leads to a null return.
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

public class Widget_4x2_Clock_Next
{
    private static final int LAYOUT = R.layout.widget_4x2_clock_next;
    private static final String CLASS_TAG = Widget_4x2_Clock_Next.class.getSimpleName();
    private static final String TAG = "Vaervarsel";

    public static RemoteViews getLayout(Context context, WidgetBean widget, boolean forceRefresh) throws ForecastMissingException
    {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), LAYOUT);

        // Without a refresh nothing below runs, so the caller gets the layout with no background,
        // text, symbol or clock applied.
        if(forceRefresh)
        {
            // Exactly one of the two background views stays visible, and the transparent one is
            // chosen when the preference was never set.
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

            // forceRefresh is always true at this point, so true is what the manager receives.
            Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, widget.forecast, forceRefresh);

            if(forecast == null)
            {
                throw new ForecastMissingException(widget);
            }
            else
            {
                try
                {
                    updateViews.setTextViewText(R.id.widget_place, forecast.getName());

                    // TABULAR FORECASTS
                    if(forecast.tabularForecasts != null)
                    {
                        // Only the first tabular entry is read, and an empty array throws here,
                        // which the outer catch turns into a null return.
                        Date fromDate = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom());

                        String fromTimeString = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom()));
                        String toTimeString = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getTo()));
                        // If the two times format as 14 and 20, this gives " (14-20)", which is
                        // appended after the period name and one more space.
                        String forecastTimerangeString = " (" + fromTimeString + "-" + toTimeString + ")";

                        updateViews.setTextViewText(R.id.widget_period, DateTimeUtility.getPeriodName(context, fromDate, 3) + " " + forecastTimerangeString);

                        updateViews.setTextViewText(R.id.widget_temp, Util.getDegrees(context, forecast.getTabularForecasts()[0].getTemperature()));

                        // SYMBOLS
                        updateViews.setTextViewText(R.id.widget_weather, forecast.getTabularForecasts()[0].getSymbolName());

                        try
                        {
                            // The drawable is found by reflection on R.drawable, using the field
                            // name "symbol_" + symbol set number + "_" + symbol + day/night
                            // indicator; a missing field is only printed, so the symbol view keeps
                            // its layout default and the update continues.
                            updateViews.setImageViewResource(R.id.widget_symbol, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[0].getSymbol() + forecast.getTabularForecasts()[0].getDayOrNightIndicator()).getInt(null));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // ADD FLIPCLOCK AND RETURN
                    return WidgetProvider.addFlipClockLayout(context, updateViews);
                }
                catch(Exception e)
                {
                    // Any failure above, including one from addFlipClockLayout, is only logged
                    // with the complete forecast dump, and control then falls through to the null
                    // return.
                    Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
                }
            }
        }
        else
        {
            return updateViews;
        }

        // Reached only after a logged failure, so callers receive null instead of an exception.
        return null;
    }
}
