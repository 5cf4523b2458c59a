/*
 * Lets the user configure a newly placed 2x1 home-screen widget by choosing a saved forecast place
 * from a single-choice list and a layout from a gallery, then saves the pairing and draws the
 * widget. onCreate loads the forecasts directly, or starts SetupTask when the place database is
 * not yet filled; SetupTask fills it, may add a forecast for the last known position, and then
 * builds the list. listShowed is shared by SetupTask, onResume, onActivityResult and the Save
 * listener. The result is RESULT_CANCELED unless Save succeeds, which returns the widget id with
 * RESULT_OK.
 */
package com.nornelia.yr.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nornelia.yr.AddActivityGeo;
import com.nornelia.yr.Place;
import com.nornelia.yr.R;
import com.nornelia.yr.Util;
import com.nornelia.yr.Widget2x1Provider;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.location.LocationChangedService;
import com.nornelia.yr.location.LocationUtilities;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;

import java.net.UnknownHostException;

public class SelectActivityMedium extends Activity {
	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "SelectActivityMedium";

	/**
	 * Reassigned in onResume; used for database access, dialogs and broadcasts, including from
	 * SetupTask's background thread.
	 */
	private Context context;
	/**
	 * Forecasts Save indexes by the checked row; it must be in the same order as the rows
	 * updateForecastList builds. Null until first assigned.
	 */
	private Forecast[] listShowed;
	/**
	 * Widget id from the launching intent, or INVALID_APPWIDGET_ID if the extra is missing; saved
	 * with the chosen forecast and returned in the result.
	 */
	private int widgetId;
	/**
	 * Gallery choice of widget type; 0 until the gallery reports a selection.
	 */
	private int selectedWidgetType = 0;
	/**
	 * Held so onResume can tell that SetupTask is still running and skip its prompt.
	 */
	private ProgressDialog dialog = null;
	private TextView widgetDescription;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		context = this;
		// Set before anything else so every exit except a completed Save reports RESULT_CANCELED,
		// which makes the widget host remove the unconfigured widget.
		this.setResult(Activity.RESULT_CANCELED);

		// Find the widget id from the intent. 
		widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		setContentView(R.layout.setup_widget);

		// An unfilled place database sends setup to a background task whose onPostExecute builds
		// the list; otherwise the forecasts are read and shown here on the UI thread.
		if (!ForecastManager.isDatabaseFilled(SelectActivityMedium.this)) {
			new SetupTask().execute();
		} else {
			final Intent startAlarmIntent = new Intent();
			// SetupTask sends the same broadcast after inserting a forecast, so it is sent on both
			// paths whenever a saved forecast can exist.
			startAlarmIntent.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
			context.sendBroadcast(startAlarmIntent);
			listShowed = ForecastManager.getForecastsForUserAsObjects(SelectActivityMedium.this);
			updateForecastList();
		}
		
		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelectActivityMedium.this.setResult(RESULT_CANCELED);
				SelectActivityMedium.this.finish();
			}
		});
		
		Button save = (Button) findViewById(R.id.button_save);
		save.setOnClickListener(new SavedClickedListener());
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request and result codes are ignored; the list is reloaded in every case, and
		// because this runs before the following onResume, an empty reload brings the add-place
		// prompt back.
		listShowed = ForecastManager.getForecastsForUserAsObjects(SelectActivityMedium.this);
		updateForecastList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		context = this;
		// Runs after onCreate on every resume. Without a saved forecast, the user either adds a
		// place or the screen closes.
		// While SetupTask's progress dialog shows, its onPostExecute fills the list or closes
		// the screen instead.
		if ((dialog == null || !dialog.isShowing()) && (listShowed == null || listShowed.length == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final Activity activity = this;
            builder.setMessage(getResources().getText(R.string.dialog_need_to_add_place))
                   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                       }
                   })
                   .setPositiveButton(getResources().getText(R.string.yes).toString(), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   // Request code R.id.add, answered by onActivityResult above.
                    	   startActivityForResult(new Intent(activity, AddActivityGeo.class), R.id.add);
                       }
                   })
	               .setTitle(R.string.dialog_need_to_add_place_title)
	               .setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alert = builder.create();
            // When the dialog cannot be shown, the screen closes rather than staying with an empty
            // list.
            try {
            	alert.show();
            } catch (Exception e) {
            	finish();
            }
		}
	}
	
	private void updateForecastList() {
		ListView lv = (ListView) findViewById(R.id.list);

		// Rows come from a fresh database read rather than from listShowed, while Save indexes
		// listShowed by row; both reads must return the same forecasts in the same order for the
		// saved place to match the checked row.
		Forecast[] fc = ForecastManager.getForecastsForUserAsObjects(context);
		// One label per forecast at the same index. Example: [gps forecast, Bergen] becomes rows
		// [select_place_gps text, "Bergen"].
		String[] places = new String[fc.length];
		for (int i = 0; i < fc.length; i++) {
			Forecast forecast = fc[i];
			if (forecast.isGpsForecast()) {
				places[i] = this.getResources().getText(R.string.select_place_gps).toString();
			} else {
				places[i] = forecast.getName();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, places);
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Checking the first row gives Save a default place.
		lv.setItemChecked(0, true);
		
		final Gallery gallery = (Gallery) findViewById(R.id.gallery2);
		// The MEDIUM adapter's items are the positions 0 to 3 mapped below.
		gallery.setAdapter(new WidgetGalleryAdapter(this, WidgetGalleryAdapter.MEDIUM));
		
		this.widgetDescription = (TextView) findViewById(R.id.widget_description);
		
		// Maps the gallery position to the stored widget type
		gallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Each position from 0 to 3 sets one widget type and its description; other
                // positions keep the previous choice. Example: position 3 selects
                // WIDGET_2x1_SUNRISE_SUNSET with the widget_medium_7 text.
                if (position == 0) {
                	selectedWidgetType = WidgetProvider.WIDGET_2x1_TEMP_SYMBOL_DETAILS;
                	SelectActivityMedium.this.widgetDescription.setText(SelectActivityMedium.this.getString(R.string.widget_medium_1));
                } else if (position == 1) {
                	selectedWidgetType = WidgetProvider.WIDGET_2x1_TEMP_SYMBOL;
                	SelectActivityMedium.this.widgetDescription.setText(SelectActivityMedium.this.getString(R.string.widget_medium_2));
                } else if (position == 2) {
                	selectedWidgetType = WidgetProvider.WIDGET_2x1_3_DAYS_SYMBOL_TEMP;
                	SelectActivityMedium.this.widgetDescription.setText(SelectActivityMedium.this.getString(R.string.widget_medium_3));
                } else if (position == 3) {
                	selectedWidgetType = WidgetProvider.WIDGET_2x1_SUNRISE_SUNSET;
                	SelectActivityMedium.this.widgetDescription.setText(SelectActivityMedium.this.getString(R.string.widget_medium_7));
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {  }
        });
	}
	
	/**
	 * First-run setup: onPreExecute locks the orientation and shows progress, doInBackground fills
	 * the places and may add one forecast, and onPostExecute shows the list or reports that no
	 * position was found.
	 */
	private class SetupTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Long doInBackground(Object... params) {
        	Util.fillDatabaseWithPlaces(SelectActivityMedium.this.context);
    		Forecast[] fc = ForecastManager.getForecastsForUserAsObjects(SelectActivityMedium.this.context);
    		// A place is added only when the user has no forecasts and a location provider is
    		// available; the airplane-mode lookup defaults to 0, so an absent setting counts as
    		// off.
    		if ((fc == null || fc.length == 0) && LocationUtilities.isALocationProviderAvailable(SelectActivityMedium.this.context)) {
    			if (Settings.System.getInt(SelectActivityMedium.this.context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
		        	final Place place = Util.getLastKnownPlace(SelectActivityMedium.this.context);
		        	if (place != null) {
				    	// Inserted at the next priority and read back by the returned id so the
				    	// forecast URL is built from the stored row.
				    	final int prio = ForecastManager.getNextPriorityForNewUserForcast(SelectActivityMedium.this.context);
				    	final int id = ForecastManager.insertNewSelectedForecast(SelectActivityMedium.this.context, place.getNavn(), place.getBokmal(), place.getEngelsk(), prio, true, place.getType(), place.getLand(), place.getLat(), place.getLon());
				    	Forecast forecast = ForecastManager.getForecastsForUserAsObject(SelectActivityMedium.this.context, id);
				    	long installationId = ForecastManager.getInstallationId(SelectActivityMedium.this.context);
				    	
				    	// Only UnknownHostException is caught; offline, the new forecast stays
				    	// saved without fetched data and setup carries on.
				    	try {
					    	YrForecast yrForecast = Yr.getForecast(Util.getUrl(SelectActivityMedium.this.context, forecast), installationId, Yr.UPDATE_TYPE_STARTUP, Util.getVersionName(SelectActivityMedium.this.context), ForecastManager.getSymbolNumber(SelectActivityMedium.this.context), Util.getLastLat(SelectActivityMedium.this.context), Util.getLastLon(SelectActivityMedium.this.context), null);
					    	if (yrForecast != null) {
					    		  ForecastManager.convert(yrForecast, forecast);
					    		  ForecastManager.saveExistingForecastToDatabase(SelectActivityMedium.this.context, forecast);
					    	}
					    	
				    	} catch (UnknownHostException e) {
				    		e.printStackTrace();
				    	}
			 			LocationChangedService.startLocationAwareness(SelectActivityMedium.this.context);
			 			
			 			// Re-read so the inserted forecast is part of listShowed.
			 			fc = ForecastManager.getForecastsForUserAsObjects(SelectActivityMedium.this.context);
			 			
			 			final Intent startAlarmIntent = new Intent();
						startAlarmIntent.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
						SelectActivityMedium.this.context.sendBroadcast(startAlarmIntent);
		        	}
		        }
		    }
    		// Assigned on the background thread and read in onPostExecute on the UI thread once
    		// this returns; the null result is unused.
    		SelectActivityMedium.this.listShowed = fc;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Portrait is locked so the activity is not recreated by a rotation while the task
            // runs; onPostExecute switches back to sensor orientation.
            SelectActivityMedium.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            dialog = ProgressDialog.show(SelectActivityMedium.this.context, "", SelectActivityMedium.this.getResources().getText(R.string.dialog_setting_up), true);
        }

        @Override
        protected void onPostExecute(Object result) {
        	super.onPostExecute(result);
        	try {
        		// IllegalArgumentException from dismiss, thrown when the dialog's window has been
        		// detached, is ignored so the steps after it still run.
        		dialog.dismiss();
        	} catch (IllegalArgumentException e) {};
        	SelectActivityMedium.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    // Nothing saved and nothing found from location, so OK is the only option and it
		    // closes the screen with RESULT_CANCELED.
		    if (listShowed == null || listShowed.length == 0) {
		    	final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		    	alert.setTitle("");
				alert.setMessage(SelectActivityMedium.this.getResources().getText(R.string.position_missing_text).toString());
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setPositiveButton(SelectActivityMedium.this.getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SelectActivityMedium.this.finish();
					}
				});
				try {
					alert.show();
				} catch (Exception e) { };
    		} else {
    			updateForecastList();
    		}
		}
	}
	
	private class SavedClickedListener implements View.OnClickListener {
		public void onClick(View v) {
			final ListView lv = (ListView) SelectActivityMedium.this.findViewById(R.id.list);
	        try {
				// With no checked row getCheckedItemPosition returns -1, the index throws
				// ArrayIndexOutOfBoundsException, and the catch skips saving so the result stays
				// RESULT_CANCELED.
				final Forecast forecast = listShowed[lv.getCheckedItemPosition()];
				ForecastManager.saveWidgetSettings(SelectActivityMedium.this.context, SelectActivityMedium.this.widgetId, forecast.getId(), SelectActivityMedium.this.selectedWidgetType);
				
				// Read back after saving so the first rendering is built from the stored widget
				// settings.
				final WidgetBean widget = ForecastManager.getWidget(SelectActivityMedium.this.context, SelectActivityMedium.this.widgetId);
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SelectActivityMedium.this.context);
				final RemoteViews views = new Widget2x1Provider().buildUpdate(SelectActivityMedium.this.context, widget, true);

				// Shows the widget at once; the ACTION_UPDATE_WIDGETS_TIME broadcast and the
				// update alarm that follow handle later refreshes.
				appWidgetManager.updateAppWidget(SelectActivityMedium.this.widgetId, views);
				final Intent intent = new Intent("ACTION_UPDATE_WIDGETS_TIME");
				SelectActivityMedium.this.context.sendBroadcast(intent);
	        	WidgetUtilities.startAlarmForWidgetUpdates(SelectActivityMedium.this.context);
				
				final Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SelectActivityMedium.this.widgetId);
				SelectActivityMedium.this.setResult(RESULT_OK, resultValue);
	        } catch (ArrayIndexOutOfBoundsException arr) { }
	        
			// Closes the screen on both the saved and the skipped path.
			SelectActivityMedium.this.finish();
		}
	}
}
