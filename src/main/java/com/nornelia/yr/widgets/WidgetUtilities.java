/*
 * Helpers shared by the widgets. They schedule a repeating broadcast that triggers widget
 * refreshes and list the type numbers of stored widgets as one comma-separated string. They also
 * build the PendingIntent launched when the left or right side of a clock is tapped, from
 * preferences holding "package|class".
 */
package com.nornelia.yr.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.manager.ForecastManager;

public class WidgetUtilities {

	/** Logginghelp */
	private static final String TAG_UTILITIES ="WidgetUtilities";
	private static final String TAG ="Vaervarsel";
	

	
	/**
	 * Start alarm for automatic widget updates every two hours.
	 */
		
	public static void startAlarmForWidgetUpdates(Context context) {
		Intent intent = new Intent(context, UpdateWidgetsBroadcastReceiver.class);
		intent.setAction("ACTION_UPDATE_WIDGETS_TIME");
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// INTERVAL_DAY/12 is two hours, so the first trigger comes two hours after now on the
		// elapsed-realtime clock. That clock does not wake the device, and inexact repeating lets
		// the system batch the alarm.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, (AlarmManager.INTERVAL_DAY/12), (AlarmManager.INTERVAL_DAY/12), pendingIntent);
	
	}
	
	/**
	 * Get widgets which are being used
	 */
	public static String getWidgetsInUse(Context context) {
		WidgetBean[] widgetBeans = ForecastManager.getWidgets(context);
		// Null comes back when no widgets are stored and also for an empty array, where deleting
		// the comma throws and is ignored; types 3 and 7 give "3,7".
		String widgets = null;
		
		if (widgetBeans != null) {
			StringBuilder types = new StringBuilder("");
			WidgetBean widgetBean = null;
			for (int i = 0; i < widgetBeans.length; i++) {
				widgetBean = widgetBeans[i];
				types.append(widgetBean.type).append(",");
			}
			// Remove trailing comma
			try {
			    types.deleteCharAt(types.length()-1);
			    widgets = types.toString();
			}
			catch (StringIndexOutOfBoundsException e) {
				// Do nothing
			}
		}
		return widgets;
	}
	
	
	
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	
	
	public static PendingIntent changeAlarmSettings(Context context, int left_or_right){
		
		context.getPackageManager();
		
		Intent theIntent=new Intent();
		theIntent.setAction(Intent.ACTION_MAIN);
		
		String componentString=null;
		
		// theres two sides the user can press
		if(left_or_right==LEFT){
			
			 // get class name from preferences
			componentString = PreferenceManager.getDefaultSharedPreferences(context).getString("on_clock_click", "");
		
			
		} else {
			
			// get class name from preferences
			componentString = PreferenceManager.getDefaultSharedPreferences(context).getString("on_clock_click_min", "");
			
			// if not set, fall back to the left-side setting
			if(componentString.equals("none|none")){
				componentString = PreferenceManager.getDefaultSharedPreferences(context).getString("on_clock_click", "");
			}
			
		}
		
		String[] theClassAndPackage;
		
		PendingIntent mPendingIntent=null;
		
		if(componentString != null && !componentString.equals("")){ 
			
			// The first part of the split becomes the package name and the second the class name
			// of the launched component; an empty preference leaves the result null.
			theClassAndPackage=componentString.split("\\|");
			
			
			theIntent.setClassName(theClassAndPackage[0], theClassAndPackage[1]);
			
			mPendingIntent=PendingIntent.getActivity(context, 0, theIntent, 0);
			
		} 
		
		return mPendingIntent;
		
	}
}
