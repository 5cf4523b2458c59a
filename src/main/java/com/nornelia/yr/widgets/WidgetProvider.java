/*
 * Base for the home-screen weather widget providers. onUpdate looks up each widget's stored
 * settings through ForecastManager and hands them to the subclass's buildUpdate, skipping widgets
 * that have no settings. onReceive removes stored settings when the system reports a widget
 * deleted. Two helpers serve subclasses: one picks a forecast symbol drawable for a time of day,
 * the other draws a flip-clock hour and minute from digit images. Both find drawables by building
 * a field name and reading it reflectively from R.drawable, so the resource names must follow
 * these string patterns. The static field dn is shared state that getNextSymbolResouceId
 * overwrites on every call.
 */
package com.nornelia.yr.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.nornelia.yr.R;
import com.nornelia.yr.StartActivity;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @brief Base class for widget providers
 * 
 */
public abstract class WidgetProvider extends AppWidgetProvider {

	/** Logginghelp */
	private static final String TAG_PROVIDER ="WidgetProvicer";
	/**
	 * TAG and TAG_PROVIDER are both passed to the app's Log helper when onReceive catches an
	 * exception.
	 */
	private static final String TAG ="Vaervarsel";
	
	

	/** Available widget types */
	public static final int WIDGET_2x1_TEMP_SYMBOL_DETAILS = 0;		// temperatur og symbol pluss nedbør, vind, tittel
	public static final int WIDGET_2x1_TEMP_SYMBOL = 1;				// Temperatur og symbol
	public static final int WIDGET_2x1_3_DAYS_SYMBOL_TEMP = 2;		// Tre dager m. temperatur og symbol
	public static final int WIDGET_4x1_7_DAYS_SYMBOL = 3;			// Syv dager m. symbol
	public static final int WIDGET_4x1_2_DAYS_SYMBOL_TEMP_DETAILS = 4; // To dager m temperatur, symbol, nedbør, vind, tittel
	
	public static final int WIDGET_2x1_SUNRISE_SUNSET = 5; 			// Soloppgang og -nedgang, dato, tittel
	public static final int WIDGET_4x1_7_PERIODS_SYMBOL_TEMP = 6; 	// Syv 6-timersperioder m. temperatur, symbol
	public static final int WIDGET_4x2_CLOCK_NEXT = 7;				// Klokke m. forskjøvet vær, tittel, symbol og temperatur
	public static final int WIDGET_4x2_CLOCK_NEXT_DETAILS = 8;		// Klokke m forskjøvet vær, tittel, symbol, temperatur, nedbør og vind
	public static final int WIDGET_4x1_FLIPCLOCK_TEMP_WEATHER = 9;	// Faset klokke m. temperatur, symbol, nedbør
	
	public static final int WIDGET_4x1_FLIPCLOCK_3_DAYS = 10;		// Faset klokke m. tre dager, tittel
	public static final int WIDGET_4x1_FLIPCLOCK_3_DAYS_INV = 11;	// Faset klokke m. tre dager, tittel (invertert)
	public static final int WIDGET_4x1_ALL_DETAILS = 12;			// Fire dager m. temperatur, symbol, nedbør, vind, tittel
	
	/**
	 * Provider class names, one per widget type, whose number suffix matches the WIDGET_ constant
	 * of the same value; types with the same size share a single provider class name.
	 */
	public static final String WidgetType_0 = "com.nornelia.yr.Widget2x1Provider";
	public static final String WidgetType_1 = "com.nornelia.yr.Widget2x1Provider";
	public static final String WidgetType_2 = "com.nornelia.yr.Widget2x1Provider";
	public static final String WidgetType_3 = "com.nornelia.yr.Widget4x1Provider";
	public static final String WidgetType_4 = "com.nornelia.yr.Widget4x1Provider";
	
	public static final String WidgetType_5 = "com.nornelia.yr.Widget2x1Provider";
	public static final String WidgetType_6 = "com.nornelia.yr.Widget4x1Provider";
	public static final String WidgetType_7 = "com.nornelia.yr.Widget4x2Provider";
	public static final String WidgetType_8 = "com.nornelia.yr.Widget4x2Provider";
	public static final String WidgetType_9 = "com.nornelia.yr.Widget4x1Provider";
	
	public static final String WidgetType_10 = "com.nornelia.yr.Widget4x1Provider";
	public static final String WidgetType_11 = "com.nornelia.yr.Widget4x1Provider";
	public static final String WidgetType_12 = "com.nornelia.yr.Widget4x1Provider";
	
	
	/**
	 * Three types include a clock: the two 4x2 clock layouts and the 4x1 flip clock with weather.
	 */
	public static final int[] CLOCK_WIDGETS = {WIDGET_4x2_CLOCK_NEXT, WIDGET_4x2_CLOCK_NEXT_DETAILS, WIDGET_4x1_FLIPCLOCK_TEMP_WEATHER}; // which widgets have time
	
	public static int bilde=1;
	public static int b=0;
	/**
	 * Day/night suffix, "d" or "n", appended to symbol drawable names; since
	 * getNextSymbolResouceId rewrites it on each call, it holds the result for the most recent
	 * forecast time processed.
	 */
	public static String dn="d";
	
	/** Must Override this to do the actual update of the widget */
	abstract public RemoteViews buildUpdate(Context context, WidgetBean widgetBean, boolean hasForecast);
	
	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each id is handled on its own, so one widget without settings does not stop the others
		// from being refreshed.
		for (int i : appWidgetIds) {
			
			WidgetBean widgetBean = ForecastManager.getWidget(context, i);
			
			
			// We do not update widgets which have no settings.
			if (widgetBean != null) {
	        	// hasForecast is passed as true on this path.
	        	appWidgetManager.updateAppWidget(i, buildUpdate(context, widgetBean, true));
			}
			
			
		}
	}

	/**
	 * Convenience method to build a PendingIntent representing the Activity we
	 * want opening up when our widget is clicked.
	 */
	protected PendingIntent getPendingIntentForWhenWidgetIsClicked(Context context) {
		Intent intent = new Intent(context, StartActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a widget click
		// rather than from inside an existing activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and no flags, repeated calls for this same intent give back the
		// PendingIntent the system already holds rather than a distinct one.
		return PendingIntent.getActivity(context, 0, intent, 0);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive runs first so the standard dispatch to onUpdate and the other
		// AppWidgetProvider callbacks still happens; the deletion handling below is extra work on
		// top of it.
		super.onReceive(context, intent);

		try {
		
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {

				// If widget is deleted, delete its settings
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// If the broadcast carries no widget id, INVALID_APPWIDGET_ID is what gets
					// passed to deleteWidgetSettings.
					int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					
					ForecastManager.deleteWidgetSettings(context, appWidgetId);
					
				}
			}

		} catch (Exception e) {

			// Exceptions during cleanup are logged and not rethrown, so a failed delete does not
			// escape the broadcast receiver.
			Log.d(context, TAG, TAG_PROVIDER, e);
		}
		
	}
	
	/**
	 * Gir ressursid for neste varsel
	 * @param tabularFrom
	 * @return resource id
	 * 
	 */

	
	protected static int getNextSymbolResouceId(Context context, Date tabularFrom, TabularForecast tabularForecast) {
		// Chooses the symbol drawable for one forecast period. The hour of tabularFrom decides day
		// or night, and the field symbol_<set>_<symbol><d|n> is then looked up, with the set
		// number taken from ForecastManager.getSymbolNumber. For example, a period starting at
		// 23:00 with symbol 3 and set 1 resolves the field symbol_1_3n. If that field is missing
		// or the lookup throws, symbol_1_1d is returned.
		int resId;
		
		// The hour is read back from a formatted string, so a non-numeric result would throw
		// NumberFormatException here, outside the try below.
		int hour=Integer.parseInt(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_FIELDS_HH, tabularFrom));
		
		// Hours 0 to 5 and 22 to 23 count as night, and 6 through 21 inclusive count as day, so
		// 21:00 gives "d" and 22:00 gives "n".
		if (hour<6){
			dn="n";
		} else if(hour>21){
			dn="n";
		} else {
			dn="d";
		}

		try {
			resId = R.drawable.class.getField("symbol_" + ForecastManager.getSymbolNumber(context) + "_" + tabularForecast.getSymbol() + dn).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			resId = R.drawable.symbol_1_1d;
		}

		return resId;
	}

	/**
	 * Fills a flip-clock layout with the current hour and minute as digit images and returns the
	 * same views object, or null when given null. The clock_12 preference picks 12- or 24-hour
	 * form. Hours below 10 show the single view widget_left_number_1b and hide the two-digit pair.
	 * From 10 up, the pair is shown and the single view is hidden.
	 */
	public static RemoteViews addFlipClockLayout(Context context, RemoteViews views) {
		
		if (views == null) return null;
		
		views.setImageViewResource(R.id.widget_left_panel, R.drawable.clock_backpanel);
		views.setImageViewResource(R.id.widget_right_panel, R.drawable.clock_backpanel);
		
		// Display hour
		Date date = new Date(); 
		
		// clock_12 defaults to false, so the 24-hour form is used until the preference is set.
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clock_12", false)){
			// 12-hour format
			views.setViewVisibility(R.id.widget_ampm, View.VISIBLE);
			// Pattern h yields 1 to 12, so only 10, 11 and 12 reach the two-digit switch below,
			// and both midnight and noon show as 12.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("h");
			
			int theHour = Integer.parseInt(simpleDateformat.format(date));
			
			if(theHour < 10){
				views.setViewVisibility(R.id.widget_left_number_1, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_left_number_2, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_left_number_1b, View.VISIBLE);
				
				
				// sett enkelttall
				try{
					// Single digits resolve reflectively to clock_1 through clock_9; if the lookup
					// throws, the exception is swallowed and the view keeps whatever image it had.
					views.setImageViewResource(R.id.widget_left_number_1b, R.drawable.class.getField("clock_" + theHour).getInt(null));
				} catch(Exception e){
					
				}
			} else{
				views.setViewVisibility(R.id.widget_left_number_1, View.VISIBLE);
				views.setViewVisibility(R.id.widget_left_number_2, View.VISIBLE);
				views.setViewVisibility(R.id.widget_left_number_1b, View.INVISIBLE);
				
				// sett tosiffrete timer
				switch(theHour){
					case 10:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_0);
						break;
					case 11:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_1);
						break;
					case 12:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_2);  
						break;
				}
				
			}
			// sjekker og setter formatet 
			simpleDateformat = new SimpleDateFormat("H");
			
			// AM/PM is decided from the 0 to 23 hour because the h value alone cannot tell morning
			// from afternoon; at 13:05, h gives 1 but H gives 13, so PM is shown.
			int currentHour = Integer.parseInt(simpleDateformat.format(date));
			
			if(currentHour < 12){
				views.setImageViewResource(R.id.widget_ampm, R.drawable.clock_am);
				
			}
			else{
				views.setImageViewResource(R.id.widget_ampm, R.drawable.clock_pm);
			}
		} else{
			// 24-hour format
			views.setViewVisibility(R.id.widget_ampm, View.INVISIBLE);
			// Pattern H gives 0 to 23, and hour 0 goes to the single-digit branch, which looks up
			// clock_0.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("H");
			int theHour = Integer.parseInt(simpleDateformat.format(date));
			
			if(theHour < 10){
				views.setViewVisibility(R.id.widget_left_number_1, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_left_number_2, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_left_number_1b, View.VISIBLE);
				
				
				// sett enkelttall
				try{
					views.setImageViewResource(R.id.widget_left_number_1b, R.drawable.class.getField("clock_" + theHour).getInt(null));
				} catch(Exception e){
					
				}
			} else{
				views.setViewVisibility(R.id.widget_left_number_1, View.VISIBLE);
				views.setViewVisibility(R.id.widget_left_number_2, View.VISIBLE);
				views.setViewVisibility(R.id.widget_left_number_1b, View.INVISIBLE);
				
				// sett tosiffrete timer
				switch(theHour){
					case 10:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_0);
						break;
					case 11:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_1);
						break;
					case 12:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_2);  
						break;
					case 13:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_3);
						break;
					case 14:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_4);
						break;
					case 15:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_5);
						break;
					case 16:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_6);
						break;
					case 17:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_7);
						break;
					case 18:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_8);
						break;
					case 19:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_1);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_9);
						break;
					case 20:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_2);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_0);
						break;
					case 21:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_2);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_1);
						break;
					case 22:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_2);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_2);
						break;
					case 23:
						views.setImageViewResource(R.id.widget_left_number_1, R.drawable.clock_2);
						views.setImageViewResource(R.id.widget_left_number_2, R.drawable.clock_3);
						break;
				}
				
			}
		}

		// Display minute
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("m");
		// Prefixing "0" and keeping the last two characters pads single-digit minutes: minute 7
		// becomes "07", while minute 42 becomes "042" and then "42".
		String minute = "0" + simpleDateformat.format(date); // Ensure minutes have two digits
		minute = minute.substring(minute.length()-2, minute.length());

		// The first character is the tens digit, which for a minute is 0 to 5, matching the six
		// cases below.
		int theMinute = Integer.parseInt(minute.substring(0, 1));
		
		
		
		// tens digit: 0-5
		switch (theMinute) {
		case 0:
			views.setImageViewResource(R.id.widget_right_number_1, R.drawable.clock_0);
			break;
		case 1:
			views.setImageViewResource(R.id.widget_right_number_1, R.drawable.clock_1);
			break;
		case 2:
			views.setImageViewResource(R.id.widget_right_number_1, R.drawable.clock_2);
			break;
		case 3:
			views.setImageViewResource(R.id.widget_right_number_1, R.drawable.clock_3);
			break;
		case 4:
			views.setImageViewResource(R.id.widget_right_number_1, R.drawable.clock_4);
			break;
		case 5:
			views.setImageViewResource(R.id.widget_right_number_1, R.drawable.clock_5);
			break;
		}


		// {1-9, 0}
		theMinute = Integer.parseInt(minute.substring(1, 2));

		// The units digit ranges over 0 to 9, and each value has its own case.
		switch (theMinute) {
		case 0:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_0);
			break;
		case 1:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_1);
			break;
		case 2:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_2);
			break;
		case 3:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_3);
			break;
		case 4:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_4);
			break;
		case 5:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_5);
			break;
		case 6:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_6);
			break;
		case 7:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_7);
			break;
		case 8:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_8);
			break;
		case 9:
			views.setImageViewResource(R.id.widget_right_number_2, R.drawable.clock_9);
			break;
		}
		
		// The same RemoteViews instance that was passed in is returned, now carrying the clock
		// images.
		return views;
	}

	/**
	 * Prints the h-pattern hour of a fixed date to standard output, checking the format outside
	 * Android.
	 */
	public static void main(String[] args) {

		SimpleDateFormat df = new SimpleDateFormat("h", Locale.KOREAN);
		
		// This constructor counts the year from 1900 and the month from zero, and the hour
		// argument 7 is what the h pattern prints.
		Date d = new Date(2010, 6, 2, 7, 5, 5);
		
		System.out.println(df.format(d));
	}
	
	
}
