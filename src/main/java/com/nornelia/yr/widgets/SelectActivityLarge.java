/*
 * Lets the user configure a newly placed 4x1 home-screen widget by picking one saved forecast
 * place from a single-choice list and a layout from a gallery, then stores that pairing and draws
 * the widget. onCreate either reads the user's forecasts at once or, when the place database is
 * not yet filled, runs SetupTask in the background to fill it and possibly add a forecast for the
 * last known position. listShowed is shared by SetupTask, onResume, onActivityResult and the Save
 * listener, and the checked list row indexes into it. The result stays RESULT_CANCELED unless Save
 * completes, which returns the widget id with RESULT_OK.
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
import com.nornelia.yr.Widget4x1Provider;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.location.LocationChangedService;
import com.nornelia.yr.location.LocationUtilities;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;

import java.net.UnknownHostException;

public class SelectActivityLarge extends Activity {
	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "SelectActivityLarge";

	/**
	 * Reassigned in onResume and used for database calls, dialogs and broadcasts, including from
	 * SetupTask's background thread.
	 */
	private Context context;
	/**
	 * Forecasts in the same order as the list rows; Save indexes it by the checked row position.
	 * It is null until onCreate, onActivityResult or SetupTask assigns it.
	 */
	private Forecast[] listShowed;
	/**
	 * Read from the launching intent, falling back to INVALID_APPWIDGET_ID when the extra is
	 * absent; stored with the chosen forecast and returned in the result.
	 */
	private int widgetId;
	/**
	 * Widget type picked in the gallery; it stays 0 until the gallery reports a selection.
	 */
	private int selectedWidgetType = 0;
	/**
	 * SetupTask's progress dialog; onResume checks it so it does not ask for a place while setup
	 * is still running.
	 */
	private ProgressDialog dialog = null;
	private TextView widgetDescription;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		// Set first so that leaving by back, by Cancel or through any early finish reports
		// RESULT_CANCELED, which makes the widget host drop the new widget; only a completed Save
		// replaces it with RESULT_OK.
		this.setResult(Activity.RESULT_CANCELED);

		// Find the widget id from the intent. 
		widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		setContentView(R.layout.setup_widget);

		// With an empty place database the setup work runs off the UI thread and its onPostExecute
		// fills the list; otherwise the saved forecasts are read here and shown straight away.
		if (!ForecastManager.isDatabaseFilled(SelectActivityLarge.this)) {
			new SetupTask().execute();
		} else {
			final Intent startAlarmIntent = new Intent();
			// SetupTask sends the same broadcast once it has inserted a forecast, so both paths
			// send it whenever a saved forecast can exist.
			startAlarmIntent.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
			context.sendBroadcast(startAlarmIntent);
			listShowed = ForecastManager.getForecastsForUserAsObjects(SelectActivityLarge.this);
			updateForecastList();
		}
		
		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelectActivityLarge.this.setResult(RESULT_CANCELED);
				SelectActivityLarge.this.finish();
			}
		});
		
		Button save = (Button) findViewById(R.id.button_save);
		save.setOnClickListener(new SavedClickedListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		context = this;
		// Runs after onCreate on every resume. With no saved forecast there is nothing to attach
		// the widget to, so the user either adds a place or the screen closes.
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
                    	   // Request code R.id.add; onActivityResult ignores both the code and the
                    	   // result and reloads, so a cancelled add leaves listShowed empty and
                    	   // this prompt appears again on the next onResume.
                    	   startActivityForResult(new Intent(activity, AddActivityGeo.class), R.id.add);
                       }
                   })
	               .setTitle(R.string.dialog_need_to_add_place_title)
	               .setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alert = builder.create();
            // If the dialog cannot be shown, the activity closes instead of staying open with
            // nothing to choose from.
            try {
            	alert.show();
            } catch (Exception e) {
            	finish();
            }
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called before the onResume that follows, so the list reloaded here is the one onResume
		// tests for emptiness.
		super.onActivityResult(requestCode, resultCode, data);
		listShowed = ForecastManager.getForecastsForUserAsObjects(SelectActivityLarge.this);
		updateForecastList();
	}
	
	private void updateForecastList() {
		ListView lv = (ListView) findViewById(R.id.list);

		// One label per forecast at the same index, which keeps a checked row position a direct
		// index into listShowed. Example: listShowed of [gps forecast, Oslo] gives rows
		// [select_place_gps text, "Oslo"].
		String[] places = new String[listShowed.length];
		for (int i = 0; i < listShowed.length; i++) {
			Forecast forecast = listShowed[i];
			if (forecast.isGpsForecast()) {
				places[i] = this.getResources().getText(R.string.select_place_gps).toString();
			} else {
				places[i] = forecast.getName();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, places);
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The first row is checked by default, so Save has a place even if the user never touches
		// the list.
		lv.setItemChecked(0, true);
		
		final Gallery gallery = (Gallery) findViewById(R.id.gallery2);
		// The LARGE adapter supplies the items whose positions 0 to 6 are mapped in the listener
		// below.
		gallery.setAdapter(new WidgetGalleryAdapter(this, WidgetGalleryAdapter.LARGE));
		
		this.widgetDescription = (TextView) findViewById(R.id.widget_description);
		
		// Maps the gallery position to the stored widget type
		gallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Each position from 0 to 6 sets one widget type and its description; any other
                // position leaves the previous choice unchanged. Example: position 0 selects
                // WIDGET_4x1_FLIPCLOCK_3_DAYS and shows the widget_large_10 text.
                if (position == 3) {
                	selectedWidgetType = WidgetProvider.WIDGET_4x1_7_DAYS_SYMBOL;
                	SelectActivityLarge.this.widgetDescription.setText(SelectActivityLarge.this.getString(R.string.widget_large_4));
                } else if (position == 4) {
                	selectedWidgetType = WidgetProvider.WIDGET_4x1_2_DAYS_SYMBOL_TEMP_DETAILS;
                	SelectActivityLarge.this.widgetDescription.setText(SelectActivityLarge.this.getString(R.string.widget_large_5));
                } else if (position == 5) {
                	selectedWidgetType = WidgetProvider.WIDGET_4x1_7_PERIODS_SYMBOL_TEMP;
                	SelectActivityLarge.this.widgetDescription.setText(SelectActivityLarge.this.getString(R.string.widget_large_6));
                } else if (position == 6) {
                	selectedWidgetType = WidgetProvider.WIDGET_4x1_FLIPCLOCK_TEMP_WEATHER;
                	SelectActivityLarge.this.widgetDescription.setText(SelectActivityLarge.this.getString(R.string.widget_large_9));
                } else if (position == 0) {
                	selectedWidgetType = WidgetProvider.WIDGET_4x1_FLIPCLOCK_3_DAYS;
                	SelectActivityLarge.this.widgetDescription.setText(SelectActivityLarge.this.getString(R.string.widget_large_10));
                } else if (position == 1) {
                	selectedWidgetType = WidgetProvider.WIDGET_4x1_FLIPCLOCK_3_DAYS_INV;
                	SelectActivityLarge.this.widgetDescription.setText(SelectActivityLarge.this.getString(R.string.widget_large_11));
                } else if (position == 2) {
                	selectedWidgetType = WidgetProvider.WIDGET_4x1_ALL_DETAILS;
                	SelectActivityLarge.this.widgetDescription.setText(SelectActivityLarge.this.getString(R.string.widget_large_12));
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {  }
        });
	}
	
	/**
	 * First-run setup: onPreExecute locks the orientation and shows a progress dialog,
	 * doInBackground fills the places and may add one forecast, and onPostExecute either shows the
	 * list or tells the user no position was found.
	 */
	private class SetupTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Long doInBackground(Object... params) {
        	Util.fillDatabaseWithPlaces(SelectActivityLarge.this.context);
    		Forecast[] fc = ForecastManager.getForecastsForUserAsObjects(SelectActivityLarge.this.context);
    		// A place is only added when the user has no forecasts and some location provider is
    		// available; the airplane-mode lookup defaults to 0, so a missing setting counts as
    		// off.
    		if ((fc == null || fc.length == 0) && LocationUtilities.isALocationProviderAvailable(SelectActivityLarge.this.context)) {
    			if (Settings.System.getInt(SelectActivityLarge.this.context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
		        	final Place place = Util.getLastKnownPlace(SelectActivityLarge.this.context);
		        	if (place != null) {
				    	// The last known place is inserted at the next priority and then read back
				    	// by its returned id, so the download URL is built from the stored row.
				    	final int prio = ForecastManager.getNextPriorityForNewUserForcast(SelectActivityLarge.this.context);
				    	final int id = ForecastManager.insertNewSelectedForecast(SelectActivityLarge.this.context, place.getNavn(), place.getBokmal(), place.getEngelsk(), prio, true, place.getType(), place.getLand(), place.getLat(), place.getLon());
				    	Forecast forecast = ForecastManager.getForecastsForUserAsObject(SelectActivityLarge.this.context, id);
				    	long installationId = ForecastManager.getInstallationId(SelectActivityLarge.this.context);
				    	
				    	// Only UnknownHostException is caught: without network the inserted
				    	// forecast stays saved without fetched data, and setup still starts
				    	// location tracking and re-reads the list.
				    	try {
					    	YrForecast yrForecast = Yr.getForecast(Util.getUrl(SelectActivityLarge.this.context, forecast), installationId, Yr.UPDATE_TYPE_STARTUP, Util.getVersionName(SelectActivityLarge.this.context), ForecastManager.getSymbolNumber(SelectActivityLarge.this.context), Util.getLastLat(SelectActivityLarge.this.context), Util.getLastLon(SelectActivityLarge.this.context), null);
					    	if (yrForecast != null) {
					    		  ForecastManager.convert(yrForecast, forecast);
					    		  ForecastManager.saveExistingForecastToDatabase(SelectActivityLarge.this.context, forecast);
					    	}
					    	
				    	} catch (UnknownHostException e) {
				    		e.printStackTrace();
				    	}
			 			LocationChangedService.startLocationAwareness(SelectActivityLarge.this.context);
			 			
			 			// Re-read so that listShowed includes the forecast just inserted.
			 			fc = ForecastManager.getForecastsForUserAsObjects(SelectActivityLarge.this.context);
			 			
			 			final Intent startAlarmIntent = new Intent();
						startAlarmIntent.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
						SelectActivityLarge.this.context.sendBroadcast(startAlarmIntent);
		        	}
		        }
		    }
    		// Written on the background thread and read by onPostExecute on the UI thread after
    		// this method returns; the null return value is not used.
    		SelectActivityLarge.this.listShowed = fc;
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Portrait is locked so a rotation does not recreate the activity while the dialog and
            // task run; onPostExecute restores sensor orientation.
            SelectActivityLarge.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            dialog = ProgressDialog.show(SelectActivityLarge.this.context, "", SelectActivityLarge.this.getResources().getText(R.string.dialog_setting_up), true);
        }

        @Override
        protected void onPostExecute(Object result) {
        	super.onPostExecute(result);
        	try {
        		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
        		// attached; it is ignored so the list or the message still follows.
        		dialog.dismiss();
        	} catch (IllegalArgumentException e) {};
        	SelectActivityLarge.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    // Empty here means no saved place and none found from location, so the only choice
		    // offered is OK, which closes the screen with RESULT_CANCELED.
		    if (listShowed == null || listShowed.length == 0) {
		    	final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		    	alert.setTitle("");
				alert.setMessage(SelectActivityLarge.this.getResources().getText(R.string.position_missing_text).toString());
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setPositiveButton(SelectActivityLarge.this.getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SelectActivityLarge.this.finish();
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
			final ListView lv = (ListView) SelectActivityLarge.this.findViewById(R.id.list);
	        try {
				// getCheckedItemPosition returns -1 (ListView.INVALID_POSITION) when no row is
				// checked, which throws ArrayIndexOutOfBoundsException here; the catch skips
				// saving, so the result stays RESULT_CANCELED and the screen still closes.
				final Forecast forecast = listShowed[lv.getCheckedItemPosition()];
				ForecastManager.saveWidgetSettings(SelectActivityLarge.this.context, SelectActivityLarge.this.widgetId, forecast.getId(), SelectActivityLarge.this.selectedWidgetType);
				
				// The widget is read back after saving, so the first rendering uses the stored
				// settings rather than the local fields.
				final WidgetBean widget = ForecastManager.getWidget(SelectActivityLarge.this.context, SelectActivityLarge.this.widgetId);
				final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SelectActivityLarge.this.context);
				final RemoteViews views = new Widget4x1Provider().buildUpdate(SelectActivityLarge.this.context, widget, true);
				// Unlike the 2x1 setup, the large widgets also start StartUpdatingClocksService.
				SelectActivityLarge.this.context.startService(new Intent(SelectActivityLarge.this.context, StartUpdatingClocksService.class));
				
				// Pushes the first rendering at once; the ACTION_UPDATE_WIDGETS_TIME broadcast and
				// the update alarm that follow cover later refreshes.
				appWidgetManager.updateAppWidget(SelectActivityLarge.this.widgetId, views);
				final Intent intent = new Intent("ACTION_UPDATE_WIDGETS_TIME");
				SelectActivityLarge.this.context.sendBroadcast(intent);
	        	WidgetUtilities.startAlarmForWidgetUpdates(SelectActivityLarge.this.context);
				
				final Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, SelectActivityLarge.this.widgetId);
				SelectActivityLarge.this.setResult(RESULT_OK, resultValue);
	        } catch (ArrayIndexOutOfBoundsException arr) { }
	        
			// Runs on both the saved and the skipped path, ending configuration either way.
			SelectActivityLarge.this.finish();
		}
	}
}
