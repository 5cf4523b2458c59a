/*
 * Builds and refreshes 4x2 clock widgets. buildUpdate picks one of two clock layouts by type,
 * attaches alarm-settings intents to the side panels and starts StartUpdatingClocksService. On
 * time, tick and time zone broadcasts, onReceive rebuilds every widget of this provider that has a
 * stored bean.
 */
package com.nornelia.yr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.exceptions.ForecastMissingException;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.widgets.StartUpdatingClocksService;
import com.nornelia.yr.widgets.WidgetProvider;
import com.nornelia.yr.widgets.WidgetUtilities;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x2_Clock_Next;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x2_Clock_Next_Details;

public class Widget4x2Provider extends WidgetProvider {
	private static final String CLASS_TAG = "Widget4x2Provicer";
	private static final String TAG = "Vaervarsel";
	
	private static final int MISSING_FORECAST_LAYOUT = R.layout.widget_4x2_missing_forecast;
	private static final int FAILURE_LAYOUT = R.layout.widget_4x2_failure;
	
	@Override
	public RemoteViews buildUpdate(Context context, WidgetBean bean, boolean startUpdatingTime) {
		RemoteViews returnViews = null;
		
		// A null bean yields null rather than a fallback layout; onReceive filters these out
		// before calling.
		if (bean == null) {
			return null;
		}
		
		try {
			// Only types 7 and 8 have layouts. Both wire alarm-settings intents to the left
			// and right panels once the layout is built.
			switch (bean.type) {
				case WIDGET_4x2_CLOCK_NEXT:
					returnViews = Widget_4x2_Clock_Next.getLayout(context, bean, startUpdatingTime);
					
					if (returnViews != null) {
						PendingIntent pendingLeft  = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.LEFT);
						PendingIntent pendingRight = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.RIGHT);
						
						if (pendingLeft  != null) returnViews.setOnClickPendingIntent(R.id.widget_left_panel, pendingLeft);
						if (pendingRight != null) returnViews.setOnClickPendingIntent(R.id.widget_right_panel, pendingRight);
					}
					break;
				case WIDGET_4x2_CLOCK_NEXT_DETAILS:
					returnViews = Widget_4x2_Clock_Next_Details.getLayout(context, bean, startUpdatingTime);
					
					if (returnViews != null) {
						PendingIntent pendingLeft  = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.LEFT);
						PendingIntent pendingRight = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.RIGHT);
						
						if (pendingLeft  != null) returnViews.setOnClickPendingIntent(R.id.widget_left_panel, pendingLeft);
						if (pendingRight != null) returnViews.setOnClickPendingIntent(R.id.widget_right_panel, pendingRight);
					}
					break;
			}
			
			// The service starts after the switch for any type, including one with no layout. It
			// is skipped when a builder throws ForecastMissingException, because that jumps
			// straight to the catch.
			context.startService(new Intent(context, StartUpdatingClocksService.class));
		} catch (com.nornelia.yr.exceptions.ForecastMissingException ex) {
			ex.printStackTrace();
			// Only ForecastMissingException is caught here; any other exception from a builder or
			// from starting the service propagates to the caller.
			returnViews = new RemoteViews(context.getPackageName(), MISSING_FORECAST_LAYOUT);
		}
		
		// A type outside the two cases, or a builder returning null, ends on the failure layout,
		// which still gets the click intent.
		if (returnViews == null) returnViews = new RemoteViews(context.getPackageName(), FAILURE_LAYOUT);
		
		returnViews.setOnClickPendingIntent(R.id.widget, getPendingIntentForWhenWidgetIsClicked(context));
		
		return returnViews;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		super.onReceive(ctx, intent);
		
		// No type check is made, so every widget of this provider with a stored bean is rebuilt
		// with true forwarded as startUpdatingTime. Exceptions are not caught, so a failing
		// rebuild propagates out of onReceive.
		if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || Intent.ACTION_TIME_TICK.equals(intent.getAction()) || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, Widget4x2Provider.class));
	
			for (int i = 0; i < appWidgetIds.length; ++i) {
				WidgetBean bean = ForecastManager.getWidget(ctx, appWidgetIds[i]);
				if (bean != null) {
					RemoteViews views = buildUpdate(ctx, bean, true);
					appWidgetManager.updateAppWidget(appWidgetIds[i], views);
				}
			}
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		// Update handling is left entirely to the superclass; the time refresh lives in onReceive
		// instead.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
