/*
 * Builds and refreshes 4x1 widgets. buildUpdate picks a layout builder by the widget's type. The
 * three flip clock types also wire alarm-settings intents onto the side panels and start
 * StartUpdatingClocksService. onReceive reacts to time, tick and time zone broadcasts by
 * rebuilding only the flip clock widgets and pushing them through AppWidgetManager. Missing
 * forecasts and other exceptions map to fallback layouts, so a present bean yields a drawable view
 * rather than null.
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
import com.nornelia.yr.util.Log;
import com.nornelia.yr.widgets.StartUpdatingClocksService;
import com.nornelia.yr.widgets.WidgetProvider;
import com.nornelia.yr.widgets.WidgetUtilities;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x1_2_Days_Symbol_Temp_Details;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x1_7_Days_Symbol;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x1_7_Periods_Symbol_Temp;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x1_All_Details;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x1_Flipclock_3_Days;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x1_Flipclock_3_Days_Inv;
import com.nornelia.yr.widgets.layoutbuilders.Widget_4x1_Flipclock_Temp_Weather;

public class Widget4x1Provider extends WidgetProvider {
	private static final String CLASS_TAG = "Widget4x1Provicer";
	private static final String TAG = "Vaervarsel";
	
	private static final int MISSING_FORECAST_LAYOUT = R.layout.widget_4x1_missing_forecast;
	private static final int FAILURE_LAYOUT = R.layout.widget_4x1_failure;
	
	@Override
	public RemoteViews buildUpdate(Context context, WidgetBean bean, boolean startUpdatingTime) {
		RemoteViews returnViews = null;
		
		// A null bean returns null before any layout is built, so callers must handle a null
		// RemoteViews; onReceive below avoids this by skipping null beans.
		if (bean == null) {
			return null;
		}
		
		// The outer try turns any other exception into the failure layout. That path returns
		// before the click intent is set, so this method attaches nothing to R.id.widget on it.
		try {
			try {
				switch (bean.type) {
					case WIDGET_4x1_7_DAYS_SYMBOL:
						returnViews = Widget_4x1_7_Days_Symbol.getLayout(context, bean, startUpdatingTime);
						break;
					case WIDGET_4x1_2_DAYS_SYMBOL_TEMP_DETAILS:
						returnViews = Widget_4x1_2_Days_Symbol_Temp_Details.getLayout(context, bean, startUpdatingTime);
						break;
					case WIDGET_4x1_7_PERIODS_SYMBOL_TEMP:
						returnViews = Widget_4x1_7_Periods_Symbol_Temp.getLayout(context, bean, startUpdatingTime);
						break;
					case WIDGET_4x1_FLIPCLOCK_TEMP_WEATHER:
						returnViews = Widget_4x1_Flipclock_Temp_Weather.getLayout(context, bean, startUpdatingTime);
						
						if (returnViews != null) {
							// Flip clock types put alarm-settings intents on the left and
							// right panels. A null intent leaves that panel without a click
							// handler.
							PendingIntent pendingLeft  = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.LEFT);
							PendingIntent pendingRight = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.RIGHT);
							
							if (pendingLeft  != null) returnViews.setOnClickPendingIntent(R.id.widget_left_panel, pendingLeft);
							if (pendingRight != null) returnViews.setOnClickPendingIntent(R.id.widget_right_panel, pendingRight);
						}

						// The clock service starts even when the builder returned null, because
						// this call sits outside the null check. It runs again on every rebuild of
						// a flip clock widget, including each tick handled in onReceive.
						context.startService(new Intent(context, StartUpdatingClocksService.class));
						break;
					case WIDGET_4x1_FLIPCLOCK_3_DAYS:
						returnViews = Widget_4x1_Flipclock_3_Days.getLayout(context, bean, startUpdatingTime);
						
						if (returnViews != null) {
							PendingIntent pendingLeft  = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.LEFT);
							PendingIntent pendingRight = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.RIGHT);
							
							if (pendingLeft  != null) returnViews.setOnClickPendingIntent(R.id.widget_left_panel, pendingLeft);
							if (pendingRight != null) returnViews.setOnClickPendingIntent(R.id.widget_right_panel, pendingRight);
						}
						
						context.startService(new Intent(context, StartUpdatingClocksService.class));
						break;
					case WIDGET_4x1_FLIPCLOCK_3_DAYS_INV:
						returnViews = Widget_4x1_Flipclock_3_Days_Inv.getLayout(context, bean, startUpdatingTime);
						
						if (returnViews != null) {
							PendingIntent pendingLeft  = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.LEFT);
							PendingIntent pendingRight = WidgetUtilities.changeAlarmSettings(context, WidgetUtilities.RIGHT);
							
							if (pendingLeft  != null) returnViews.setOnClickPendingIntent(R.id.widget_left_panel, pendingLeft);
							if (pendingRight != null) returnViews.setOnClickPendingIntent(R.id.widget_right_panel, pendingRight);
						}
						
						context.startService(new Intent(context, StartUpdatingClocksService.class));
						break;
					case WIDGET_4x1_ALL_DETAILS:
						returnViews = Widget_4x1_All_Details.getLayout(context, bean, startUpdatingTime);
						break;
				}
			} catch (com.nornelia.yr.exceptions.ForecastMissingException ex) {
				// After the stack trace is printed, the missing-forecast layout is used instead,
				// and it still gets the click intent on R.id.widget below.
				ex.printStackTrace();
				returnViews = new RemoteViews(context.getPackageName(), MISSING_FORECAST_LAYOUT);
			}
			
			// A type with no case here, or a builder that returned null, ends on the failure
			// layout.
			if (returnViews == null) returnViews = new RemoteViews(context.getPackageName(), FAILURE_LAYOUT);
			
			returnViews.setOnClickPendingIntent(R.id.widget, getPendingIntentForWhenWidgetIsClicked(context));
			
			return returnViews;
		} catch (Exception ex) {
			Log.d(context, TAG, CLASS_TAG, ex);
			return new RemoteViews(context.getPackageName(), FAILURE_LAYOUT);
		}
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// The superclass sees every broadcast first; the time refresh below runs in addition to
		// it.
		super.onReceive(ctx, intent);
		
		try {
			// Time set, minute tick and time zone changes all alter what a flip clock shows, so
			// each one triggers a rebuild of this provider's affected widgets.
			if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || Intent.ACTION_TIME_TICK.equals(intent.getAction()) || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
				// Only widget ids bound to this provider class are listed, so widgets of the 2x1
				// and 4x2 providers are not touched here.
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, Widget4x1Provider.class));
		
				for (int i = 0; i < appWidgetIds.length; ++i) {
					WidgetBean bean = ForecastManager.getWidget(ctx, appWidgetIds[i]);
					
					// Only the flip clock widgets (types 9, 10 and 11) show the time
					if (bean != null && (bean.type == WIDGET_4x1_FLIPCLOCK_TEMP_WEATHER || bean.type == WIDGET_4x1_FLIPCLOCK_3_DAYS || bean.type == WIDGET_4x1_FLIPCLOCK_3_DAYS_INV)) {
						// The true value is forwarded unchanged to the layout builder as
						// startUpdatingTime.
						RemoteViews views = buildUpdate(ctx, bean, true);
						appWidgetManager.updateAppWidget(appWidgetIds[i], views);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while reading beans or rebuilding is logged and swallowed. It ends the
			// loop for the remaining widgets but does not propagate out of onReceive.
			Log.d(ctx, TAG, CLASS_TAG, ex);
		}
	}
}
