/*
 * Builds the RemoteViews for a 4x1 widget that shows a place name and the first seven forecast
 * periods in stored order, each with a weekday-and-hour label, a temperature and a weather symbol.
 * The static method only fills views when the caller reports changed content. It then picks the
 * background from shared preferences, loads the widget's forecast through ForecastManager, and
 * reads tabular entries 0 to 6 directly, with no filtering by period. Every column is guarded by
 * the array length, so with fewer than seven entries the trailing columns keep their layout
 * defaults. A missing forecast throws ForecastMissingException, and other failures during filling
 * are logged and yield null.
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

import java.util.Date;

/**
 * Stateless, since every call of getLayout starts from a new RemoteViews.
 */
public class Widget_4x1_7_Periods_Symbol_Temp {

    private static final String TAG       = "Vaervarsel";
    private static final String CLASS_TAG = "Widget_4x1_7_Periods_Symbol_Temp";
    private static final int    LAYOUT        = R.layout.widget_4x1_7_periods_symbol_temp;

    /**
     * With hasContentChanged false, the bare inflated layout is returned with nothing set. Returns
     * null, not the partial views, when filling fails after the forecast was loaded.
     */
    public static RemoteViews getLayout(final Context context, final WidgetBean widget, boolean hasContentChanged) throws ForecastMissingException {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), LAYOUT);

        if (hasContentChanged) {
            // Background
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference defaults to true, so the transparent background shows unless
            // the setting was saved as false.
            boolean useTransparent = sp.getBoolean("widget_transparent_background", true);

            // Both background visibilities are set each time, so just one of the two views shows.
            if (useTransparent) {
                rv.setViewVisibility(R.id.widget_background_transparent, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_background_solid, View.GONE);
            }
            else {
                rv.setViewVisibility(R.id.widget_background_transparent, View.GONE);
                rv.setViewVisibility(R.id.widget_background_solid, View.VISIBLE);
            }

            Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, widget.forecast, true);
            // Raised outside the try, so the caller sees the exception rather than a null result.
            if (forecast==null) throw new ForecastMissingException(widget);
            try {
                rv.setTextViewText(R.id.widget_place, forecast.getName());
                // When the forecast has no tabular entries, only the place name and background are
                // set.
                if (forecast.tabularForecasts != null) {

                    // Entries are used in stored order whatever their period, and index i fills
                    // column i+1.
                    final TabularForecast tabulars[] = forecast.getTabularForecasts();
                    // Reused for each column; it holds the parsed start time of the entry
                    // currently being labelled.
                    Date date;
                    if (tabulars.length>0) {
                        date = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[0].getFrom());
                        // The label joins the first three characters of the weekday name with the
                        // hour. A weekday name shorter than three characters throws, and
                        // the outer catch then turns the whole result into null.
                        rv.setTextViewText(R.id.widget_day_1, DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_WEEKDAYNAME, date).substring(0,3)+" "+DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,date));
                    }
                    // Each column is guarded by the array length. With three entries, for example,
                    // columns 1 to 3 get labels and columns 4 to 7 keep the layout's text.
                    if (tabulars.length>1) {
                        date = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[1].getFrom());
                        rv.setTextViewText(R.id.widget_day_2, DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_WEEKDAYNAME, date).substring(0,3)+" "+DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,date));
                    }
                    if (tabulars.length>2) {
                        date = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[2].getFrom());
                        rv.setTextViewText(R.id.widget_day_3, DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_WEEKDAYNAME, date).substring(0,3)+" "+DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,date));
                    }
                    if (tabulars.length>3) {
                        date = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[3].getFrom());
                        rv.setTextViewText(R.id.widget_day_4, DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_WEEKDAYNAME, date).substring(0,3)+" "+DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,date));
                    }
                    if (tabulars.length>4) {
                        date = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[4].getFrom());
                        rv.setTextViewText(R.id.widget_day_5, DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_WEEKDAYNAME, date).substring(0,3)+" "+DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,date));
                    }
                    if (tabulars.length>5) {
                        date = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[5].getFrom());
                        rv.setTextViewText(R.id.widget_day_6, DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_WEEKDAYNAME, date).substring(0,3)+" "+DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,date));
                    }
                    if (tabulars.length>6) {
                        date = DateTimeUtility.parseIsoDate(forecast.getTabularForecasts()[6].getFrom());
                        rv.setTextViewText(R.id.widget_day_7, DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_WEEKDAYNAME, date).substring(0,3)+" "+DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR,date));
                    }

                    // Temperatures follow the same length guards. Util.getDegrees supplies the
                    // text, and the builder's capacity of 3 is only its starting size.
                    if (tabulars.length>0) rv.setTextViewText(R.id.widget_temp_1, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[0].getTemperature())));
                    if (tabulars.length>1) rv.setTextViewText(R.id.widget_temp_2, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[1].getTemperature())));
                    if (tabulars.length>2) rv.setTextViewText(R.id.widget_temp_3, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[2].getTemperature())));
                    if (tabulars.length>3) rv.setTextViewText(R.id.widget_temp_4, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[3].getTemperature())));
                    if (tabulars.length>4) rv.setTextViewText(R.id.widget_temp_5, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[4].getTemperature())));
                    if (tabulars.length>5) rv.setTextViewText(R.id.widget_temp_6, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[5].getTemperature())));
                    if (tabulars.length>6) rv.setTextViewText(R.id.widget_temp_7, new StringBuilder(3).append(Util.getDegrees(context, forecast.getTabularForecasts()[6].getTemperature())));

                    // Each drawable id is found by reflection on an R.drawable field named from
                    // the symbol set number, the entry's symbol and whatever
                    // getDayOrNightIndicator returns for that entry. With symbol set 1, symbol 3
                    // and an indicator d, the name is symbol_1_3d. A missing field throws and is
                    // only printed. Because all seven lookups share this try, the symbols after
                    // the failing one stay unset.
                    try {
                        if (tabulars.length>0) rv.setImageViewResource(R.id.widget_symbol_1, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[0].getSymbol() + forecast.getTabularForecasts()[0].getDayOrNightIndicator()).getInt(null));
                        if (tabulars.length>1) rv.setImageViewResource(R.id.widget_symbol_2, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[1].getSymbol() + forecast.getTabularForecasts()[1].getDayOrNightIndicator()).getInt(null));
                        if (tabulars.length>2) rv.setImageViewResource(R.id.widget_symbol_3, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[2].getSymbol() + forecast.getTabularForecasts()[2].getDayOrNightIndicator()).getInt(null));
                        if (tabulars.length>3) rv.setImageViewResource(R.id.widget_symbol_4, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[3].getSymbol() + forecast.getTabularForecasts()[3].getDayOrNightIndicator()).getInt(null));
                        if (tabulars.length>4) rv.setImageViewResource(R.id.widget_symbol_5, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[4].getSymbol() + forecast.getTabularForecasts()[4].getDayOrNightIndicator()).getInt(null));
                        if (tabulars.length>5) rv.setImageViewResource(R.id.widget_symbol_6, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[5].getSymbol() + forecast.getTabularForecasts()[5].getDayOrNightIndicator()).getInt(null));
                        if (tabulars.length>6) rv.setImageViewResource(R.id.widget_symbol_7, R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + forecast.getTabularForecasts()[6].getSymbol() + forecast.getTabularForecasts()[6].getDayOrNightIndicator()).getInt(null));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // The full forecast is logged so the failing entry can be found, and null is
                // returned instead of the partly filled views.
                Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
                return null;
            }
        }

        // Reached after a full fill and when hasContentChanged is false.
        return rv;
    }
}
