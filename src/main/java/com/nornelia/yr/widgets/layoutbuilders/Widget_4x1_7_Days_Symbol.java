/*
 * Builds the RemoteViews for a 4x1 home-screen widget that shows a place name and up to seven
 * daytime forecast columns, each with a day label, a temperature and a weather symbol. The static
 * method always inflates the layout. Only when the caller reports changed content does it pick the
 * background from shared preferences, load the widget's forecast through ForecastManager, and fill
 * the columns from tabular entries whose period is 2. A missing forecast throws
 * ForecastMissingException, while other failures during filling are logged and turn the result
 * into null.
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

/**
 * Holds no state, since all work happens in the static getLayout, so calls are independent of each
 * other.
 */
public class Widget_4x1_7_Days_Symbol {

    private static final String TAG       = "Vaervarsel";
    private static final String CLASS_TAG = "Widget_4x1_7_Days_Symbol";
    private static final int    LAYOUT        = R.layout.widget_4x1_7_days_symbol;

    /**
     * Returns a new RemoteViews on each call. With hasContentChanged false it returns the bare
     * inflated layout with no views set, so the caller must pass true for the widget to show
     * current data. Returns null, not the partly filled views, when filling fails after the
     * forecast was found.
     */
    public static RemoteViews getLayout(final Context context, final WidgetBean widget, boolean hasContentChanged) throws ForecastMissingException {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), LAYOUT);

        if (hasContentChanged) {
            // Background
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference defaults to true, so the transparent background shows unless the
            // setting was saved as false.
            boolean useTransparent = sp.getBoolean("widget_transparent_background", true);

            // Both visibilities are set each time, so exactly one of the two background views
            // shows.
            if (useTransparent) {
                rv.setViewVisibility(R.id.widget_background_transparent, View.VISIBLE);
                rv.setViewVisibility(R.id.widget_background_solid, View.GONE);
            }
            else {
                rv.setViewVisibility(R.id.widget_background_transparent, View.GONE);
                rv.setViewVisibility(R.id.widget_background_solid, View.VISIBLE);
            }

            Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, widget.forecast, true);
            // Thrown before the try block, so a missing forecast reaches the caller as an
            // exception instead of being caught and turned into null.
            if (forecast==null) throw new ForecastMissingException(widget);
            try {
                rv.setTextViewText(R.id.widget_place, forecast.getName());

                if (forecast.tabularForecasts != null) {

                    // Collect up to seven daytime periods
                    final TabularForecast daytimeTabulars[] = new TabularForecast[7];
                    // Next free slot in the seven-slot array. Slots past the last match stay null,
                    // and every later step checks its slot for null before use.
                    int dayTimeIndex = 0;
                    loop:
                        for (int i=0; i<forecast.getTabularForecasts().length; i++) {
                            // Only entries with period 2 are kept, in stored order. With 20
                            // entries of which the 2nd, 6th and 10th have period 2, slots 0 to 2
                            // are filled and slots 3 to 6 stay null. Stopping at seven keeps the
                            // index inside the array.
                            if ( forecast.getTabularForecasts()[i].getPeriod()== 2) {
                                daytimeTabulars[dayTimeIndex++] = forecast.getTabularForecasts()[i];
                                if (dayTimeIndex == 7)
                                    break loop;
                            }
                        }
                    // Day labels come from each slot's start time. A NullPointerException here is
                    // only logged, so the temperatures and symbols below are still set.
                    try {
                        if (daytimeTabulars[0] != null) rv.setTextViewText(R.id.widget_day_1, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(daytimeTabulars[0].getFrom()), 3));
                        if (daytimeTabulars[1] != null) rv.setTextViewText(R.id.widget_day_2, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(daytimeTabulars[1].getFrom()), 3));
                        if (daytimeTabulars[2] != null) rv.setTextViewText(R.id.widget_day_3, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(daytimeTabulars[2].getFrom()), 3));
                        if (daytimeTabulars[3] != null) rv.setTextViewText(R.id.widget_day_4, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(daytimeTabulars[3].getFrom()), 3));
                        if (daytimeTabulars[4] != null) rv.setTextViewText(R.id.widget_day_5, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(daytimeTabulars[4].getFrom()), 3));
                        if (daytimeTabulars[5] != null) rv.setTextViewText(R.id.widget_day_6, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(daytimeTabulars[5].getFrom()), 3));
                        if (daytimeTabulars[6] != null) rv.setTextViewText(R.id.widget_day_7, DateTimeUtility.getPeriodName(context, DateTimeUtility.parseIsoDate(daytimeTabulars[6].getFrom()), 3));
                    }
                    catch (NullPointerException e) {
                        Log.d(context, TAG, CLASS_TAG, "DayTime "+daytimeTabulars);
                        // Logs every slot, null ones included, to show which entry broke its
                        // label.
                        for (int i=0; i<daytimeTabulars.length; i++)
                            Log.d(context, TAG, CLASS_TAG, "DayTime "+i+" "+daytimeTabulars[i]);
                        Log.d(context, TAG, CLASS_TAG, e);
                    }

                    // Util.getDegrees gives the temperature text. The StringBuilder capacity of 3
                    // is only its starting size and grows for longer text.
                    if (daytimeTabulars[0] != null) rv.setTextViewText(R.id.widget_temp_1, new StringBuilder(3).append(Util.getDegrees(context, daytimeTabulars[0].getTemperature())));
                    if (daytimeTabulars[1] != null) rv.setTextViewText(R.id.widget_temp_2, new StringBuilder(3).append(Util.getDegrees(context, daytimeTabulars[1].getTemperature())));
                    if (daytimeTabulars[2] != null) rv.setTextViewText(R.id.widget_temp_3, new StringBuilder(3).append(Util.getDegrees(context, daytimeTabulars[2].getTemperature())));
                    if (daytimeTabulars[3] != null) rv.setTextViewText(R.id.widget_temp_4, new StringBuilder(3).append(Util.getDegrees(context, daytimeTabulars[3].getTemperature())));
                    if (daytimeTabulars[4] != null) rv.setTextViewText(R.id.widget_temp_5, new StringBuilder(3).append(Util.getDegrees(context, daytimeTabulars[4].getTemperature())));
                    if (daytimeTabulars[5] != null) rv.setTextViewText(R.id.widget_temp_6, new StringBuilder(3).append(Util.getDegrees(context, daytimeTabulars[5].getTemperature())));
                    if (daytimeTabulars[6] != null) rv.setTextViewText(R.id.widget_temp_7, new StringBuilder(3).append(Util.getDegrees(context, daytimeTabulars[6].getTemperature())));

                    // Each drawable id is found by reflection on an R.drawable field named from
                    // the symbol set number, the entry's symbol and a fixed "d" suffix. With
                    // symbol set 1 and symbol 3, the name is symbol_1_3d. A missing field throws
                    // and is only printed. Because the seven lookups share this try, the symbols
                    // after the failing one are left unset.
                    try {
                        if (daytimeTabulars[0] != null) rv.setImageViewResource(R.id.widget_symbol_1, R.drawable.class.getField("symbol_"+ForecastManager.getSymbolNumber(context)+"_"+daytimeTabulars[0].getSymbol()+"d").getInt(null));
                        if (daytimeTabulars[1] != null) rv.setImageViewResource(R.id.widget_symbol_2, R.drawable.class.getField("symbol_"+ForecastManager.getSymbolNumber(context)+"_"+daytimeTabulars[1].getSymbol()+"d").getInt(null));
                        if (daytimeTabulars[2] != null) rv.setImageViewResource(R.id.widget_symbol_3, R.drawable.class.getField("symbol_"+ForecastManager.getSymbolNumber(context)+"_"+daytimeTabulars[2].getSymbol()+"d").getInt(null));
                        if (daytimeTabulars[3] != null) rv.setImageViewResource(R.id.widget_symbol_4, R.drawable.class.getField("symbol_"+ForecastManager.getSymbolNumber(context)+"_"+daytimeTabulars[3].getSymbol()+"d").getInt(null));
                        if (daytimeTabulars[4] != null) rv.setImageViewResource(R.id.widget_symbol_5, R.drawable.class.getField("symbol_"+ForecastManager.getSymbolNumber(context)+"_"+daytimeTabulars[4].getSymbol()+"d").getInt(null));
                        if (daytimeTabulars[5] != null) rv.setImageViewResource(R.id.widget_symbol_6, R.drawable.class.getField("symbol_"+ForecastManager.getSymbolNumber(context)+"_"+daytimeTabulars[5].getSymbol()+"d").getInt(null));
                        if (daytimeTabulars[6] != null) rv.setImageViewResource(R.id.widget_symbol_7, R.drawable.class.getField("symbol_"+ForecastManager.getSymbolNumber(context)+"_"+daytimeTabulars[6].getSymbol()+"d").getInt(null));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Any other failure while filling lands here: the whole forecast is logged and
                // null is returned instead of the partly filled views.
                Log.d(context, TAG, CLASS_TAG, "Forecast: " + forecast.toStringComplete());
                return null;
            }
        }

        // Reached both after a successful fill and when hasContentChanged is false.
        return rv;
    }
}
