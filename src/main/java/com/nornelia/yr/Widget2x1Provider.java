/*
 * Builds the RemoteViews for 2x1 home-screen widgets by choosing a layout builder from the
 * widget's type. It falls back to a missing-forecast layout when the builder throws
 * ForecastMissingException, and to a failure layout when no view results. Every returned view gets
 * the provider's click intent on R.id.widget.
 */
package com.nornelia.yr;

import android.content.Context;
import android.widget.RemoteViews;

import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.exceptions.ForecastMissingException;
import com.nornelia.yr.widgets.WidgetProvider;
import com.nornelia.yr.widgets.layoutbuilders.Widget_2x1_3_Days_Symbol_Temp;
import com.nornelia.yr.widgets.layoutbuilders.Widget_2x1_Sunrise_Sunset;
import com.nornelia.yr.widgets.layoutbuilders.Widget_2x1_Temp_Symbol;
import com.nornelia.yr.widgets.layoutbuilders.Widget_2x1_Temp_Symbol_Details;

public class Widget2x1Provider extends WidgetProvider {
	private static final String CLASS_TAG = "Widget2x1Provicer";
	private static final String TAG = "Vaervarsel";
	
	private static final int MISSING_FORECAST_LAYOUT = R.layout.widget_2x1_missing_forecast;
	private static final int FAILURE_LAYOUT = R.layout.widget_2x1_failure;
	
	@Override
	public RemoteViews buildUpdate(Context context, WidgetBean bean, boolean	startUpdatingTime) {
		RemoteViews returnViews = null;
		
		try {
			switch (bean.type) {
				case WIDGET_2x1_TEMP_SYMBOL_DETAILS:
					returnViews = Widget_2x1_Temp_Symbol_Details.getLayout(context, bean);
					break;
				case WIDGET_2x1_TEMP_SYMBOL:
					returnViews = Widget_2x1_Temp_Symbol.getLayout(context, bean);
					break;
				case WIDGET_2x1_3_DAYS_SYMBOL_TEMP:
					returnViews = Widget_2x1_3_Days_Symbol_Temp.getLayout(context, bean);
					break;
				case WIDGET_2x1_SUNRISE_SUNSET:
					returnViews = Widget_2x1_Sunrise_Sunset.getLayout(context, bean);
					break;
			}
		} catch (ForecastMissingException ex) {
			// A missing forecast gets its own layout instead of the generic failure layout, and
			// this view still receives the click intent below.
			returnViews = new RemoteViews(context.getPackageName(), MISSING_FORECAST_LAYOUT);
		}
		
		// A type with no matching case, or a builder that returned null, leaves the views null and
		// lands here on the failure layout.
		if (returnViews == null) returnViews = new RemoteViews(context.getPackageName(), FAILURE_LAYOUT);
		
		returnViews.setOnClickPendingIntent(R.id.widget, getPendingIntentForWhenWidgetIsClicked(context));
		
		return returnViews;
	}
}
