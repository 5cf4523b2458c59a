/*
 * Redraws every stored widget when it receives a broadcast. For each stored widget, the matching
 * WidgetProvider subclass is found by reflection from its type number, a fresh instance builds its
 * RemoteViews, and the result is pushed to AppWidgetManager.
 */
package com.nornelia.yr.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.manager.ForecastManager;

import java.lang.reflect.Field;

public class UpdateWidgetsBroadcastReceiver extends BroadcastReceiver {

	private static final String CLASS_TAG = "UpdateWidgetsBroadcastReceiver";
	private static final String TAG = "Vaervarsel";
	/**
	 * Action sent by SelectActivityXLarge after a widget is saved.
	 */
	public static final String ACTION_UPDATE_WIDGETS_TIME = "ACTION_UPDATE_WIDGETS_TIME";
	/**
	 * 7,200,000 ms is two hours.
	 */
	public static final int WIDGETS_UPDATEINTERVAL_MILLISEC = 7200000;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		WidgetBean[] widgets = ForecastManager.getWidgets(context);			

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		for(WidgetBean widget : widgets) {
			
			RemoteViews rv = null;
			
			// Using reflection
			try {
				// The type picks a public static field on WidgetProvider, such as WidgetType_7 for
				// type 7, whose String value is the class to load; that class needs an accessible
				// no-argument constructor.
				Field f = WidgetProvider.class.getField("WidgetType_"+widget.type);
				
				String classname = (String) f.get(null);
				
				Class<?> c = Class.forName(classname);
				
				WidgetProvider provider = (WidgetProvider) c.newInstance();
				
				rv = provider.buildUpdate(context, widget, true);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}			
			
			appWidgetManager.updateAppWidget(widget.id, rv);
					
		}

		
	}

	
}
