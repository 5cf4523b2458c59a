/*
 * Lets the user pick one of their saved forecast places and one of two extra-large widget layouts,
 * then stores that pairing for the widget id it was launched with. On first use, SetupTask fills
 * the place database off the UI thread and may add the last known location as a forecast, while a
 * progress dialog blocks the screen. Otherwise the list is loaded straight away. The field
 * listShowed is shared by every path: the list rows, the empty-list prompt in onResume and the
 * save handler all index into it, so rows and array entries must stay in the same order.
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
import android.widget.TextView;

import com.nornelia.yr.AddActivityGeo;
import com.nornelia.yr.Place;
import com.nornelia.yr.R;
import com.nornelia.yr.Util;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.location.LocationChangedService;
import com.nornelia.yr.location.LocationUtilities;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;

import java.net.UnknownHostException;

public class SelectActivityXLarge extends Activity {
	private Context context;
	private int widgetId;
	private static final String CLASS_TAG = "SelectActivityXLarge";
	private static final String TAG = "Vaervarsel";
	private ProgressDialog dialog = null;
	private Forecast[] listShowed;
	/**
	 * Widget type saved with the place; it stays 0 until the gallery reports a selection.
	 */
	private int selectedWidgetType = 0;
	private TextView widgetDescription;


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.context = this;

		// Set before anything else so that leaving by back, cancel or an error reports a cancelled
		// configuration to the widget host; only a successful save replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		widgetId = getIntent().getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		setContentView(R.layout.setup_widget);

		// On an empty database the list is filled later by SetupTask.onPostExecute, not here.
		if (!ForecastManager.isDatabaseFilled(this)) {
			new SetupTask().execute();
		} else {

			// Make sure the forecast update alarm is set
			Intent ina = new Intent();
			ina.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
			context.sendBroadcast(ina);

			// Update the listview
			listShowed = ForecastManager
					.getForecastsForUserAsObjects(this);

			updateForecastList();

		}

		Button cancel = (Button) findViewById(R.id.button_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button save = (Button) findViewById(R.id.button_save);
		save.setOnClickListener(new SavedClickedListener());

	}
	
	
	protected void onResume() {
		super.onResume();
		
		context = this;
		
		// If there are no places to show the forecast for, notify the user and
		// take her to the add forecast view
		// While SetupTask's progress dialog shows, its onPostExecute fills the list or closes
		// the screen instead.
		if((dialog == null || !dialog.isShowing()) && (listShowed==null || listShowed.length == 0)) {					
			// Maybe there are no places yet. Then the user needs to select one.
			final SelectActivityXLarge large = this;				
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(
					getResources().getText(
							R.string.dialog_need_to_add_place))
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// Just close the activity if the
									// user do not
									// want to add a place
									large.finish();
								}
							})
					.setPositiveButton(
							getResources().getText(R.string.yes)
									.toString(),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									// Start the Activity for adding a
									// place
									startActivityForResult(
											new Intent(large,
													AddActivityGeo.class),
											R.id.add);
								}
							})
					.setTitle(
							R.string.dialog_need_to_add_place_title)
					.setIcon(android.R.drawable.ic_dialog_alert);

			final AlertDialog alert = builder.create();
			// If the dialog cannot be shown, the activity closes instead of staying on an empty
			// list.
			try {
				alert.show();
			} catch (Exception e) {
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Reloads from the database because AddActivityGeo may have added a place, so the rows and
		// listShowed match again.
		listShowed = ForecastManager
		.getForecastsForUserAsObjects(this);

		updateForecastList();
	}

	

	/**
	 * Rebuilds the list from listShowed, one row per entry in the same order, so a checked row
	 * position is also an index into listShowed. A location-based forecast shows a fixed localized
	 * label instead of its name. The first row is checked by default, so saving without touching
	 * the list picks listShowed[0]. The method also wires the gallery of widget previews.
	 */
	private void updateForecastList() {
		ListView lv = (ListView) findViewById(R.id.list);
		Forecast[] forecats = listShowed;
		String[] places = new String[forecats.length];
		for (int i = 0; i < forecats.length; i++) {
			Forecast forecast = forecats[i];
			if (forecast.isGpsForecast()) {
				places[i] = getResources().getText(
						R.string.select_place_gps).toString();
			} else {
				places[i] = forecast.getName();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_single_choice,
				places);
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(0, true);
		
		
		Gallery gallery = (Gallery) findViewById(R.id.gallery2);
	    gallery.setAdapter(new WidgetGalleryAdapter(this, WidgetGalleryAdapter.XLARGE));
	    
	    widgetDescription = (TextView) findViewById(R.id.widget_description);
	    
	    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
	               // Gallery positions follow the order of WidgetGalleryAdapter's XLARGE images:
	               // position 0 maps to WIDGET_4x2_CLOCK_NEXT and position 1 to
	               // WIDGET_4x2_CLOCK_NEXT_DETAILS, each with its own description text.
	               if(i==0) {
	            	   // Forecasttypes in xlarge widget
	            	   selectedWidgetType = WidgetProvider.WIDGET_4x2_CLOCK_NEXT;
	            	   widgetDescription.setText(getString(R.string.widget_xlarge_7));
	               }
	               else if (i==1) {
	            	   selectedWidgetType = WidgetProvider.WIDGET_4x2_CLOCK_NEXT_DETAILS;
	            	   widgetDescription.setText(getString(R.string.widget_xlarge_8));
	               }
	                
	        }
	        public void onNothingSelected(AdapterView<?> adapterView) {
	        }
	    });  
	    
	}

	
	/**
	 * Fills the place database in the background while a progress dialog is shown. It then sets
	 * listShowed, which onPostExecute either shows or reports as empty.
	 */
	private class SetupTask extends AsyncTask<Object, Object, Object> {		

		protected Long doInBackground(Object... arg0) {

			// Always make sure the database is filled with places.
			Util.fillDatabaseWithPlaces(context);

			Forecast[] forecast = ForecastManager
					.getForecastsForUserAsObjects(context);
			// A place is only added automatically when the user has no forecasts yet, a location
			// provider exists and airplane mode is off (setting value 0).
			if ((forecast == null || forecast.length == 0)
					&& LocationUtilities.isALocationProviderAvailable(context)
					&& android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 0) {

				Place nearest = Util
						.getLastKnownPlace(context);

				if (nearest != null) {

					int prio = ForecastManager
							.getNextPriorityForNewUserForcast(context);
					// The new forecast is given the next free priority, so it is placed after any
					// existing ones.
					final int id = ForecastManager.insertNewSelectedForecast(
							context, nearest.getNavn(),
							nearest.getBokmal(),
							nearest.getEngelsk(), prio, true,
							nearest.getType(), nearest.getLand(),
							nearest.getLat(), nearest.getLon());

					Forecast f = ForecastManager
							.getForecastsForUserAsObject(context, id);

					long installationId = ForecastManager.getInstallationId(context);
					
					// Only a missing host is caught here; the place stays in the list even when no
					// forecast data could be fetched.
					try {
						YrForecast yrForecast = Yr.getForecast(Util.getUrl(context, f), installationId, Yr.UPDATE_TYPE_STARTUP, Util.getVersionName(context), ForecastManager.getSymbolNumber(context), Util.getLastLat(context), Util.getLastLon(context), null);
						if (yrForecast != null) {
							ForecastManager.convert(yrForecast, f);
							ForecastManager.saveExistingForecastToDatabase(context, f);
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}

					LocationChangedService.startLocationAwareness(context);

					// Reloaded so that listShowed includes the newly inserted place.
					forecast = ForecastManager
					.getForecastsForUserAsObjects(context);
					
					// Make sure the forecast update alarm is set
					Intent ina = new Intent();
					ina.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
					context.sendBroadcast(ina);

				}
			}
			listShowed = forecast;

			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Blocks orientation change
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			dialog = ProgressDialog.show(context, "", getResources().getText(
					R.string.dialog_setting_up), true);
		}

		protected void onPostExecute(Object o) {
			super.onPostExecute(o);

			// An IllegalArgumentException from dismiss is ignored, so the rest of onPostExecute
			// still runs.
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			// Allows orientation change
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			// No places even after setup means no location could be found; the only button closes
			// the activity, leaving the cancelled result.
			if (listShowed == null || listShowed.length == 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle("");
				alert.setMessage(getResources().getText(
						R.string.position_missing_text).toString());

				alert.setIcon(android.R.drawable.ic_dialog_alert);

				alert.setPositiveButton(getResources().getText(R.string.ok)
						.toString(), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled
						finish();
					}
				});

				try {
					alert.show();
				} catch (Exception e) {
				}
			} else {
				updateForecastList();
			}

		}

	}

	private class SavedClickedListener implements View.OnClickListener {

		public void onClick(View arg0) {

			ListView lv = (ListView) findViewById(R.id.list);
			try {
				// getCheckedItemPosition returns -1 when nothing is checked, which raises the
				// caught index exception.
				Forecast forecast = listShowed[lv.getCheckedItemPosition()];

				// Links the widget id to the forecast id and chosen layout, then starts the clock
				// service, an immediate redraw through UpdateWidgetsBroadcastReceiver and the
				// recurring update alarm.
				ForecastManager.saveWidgetSettings(context, widgetId,
						forecast.getId(), selectedWidgetType);

				context.startService(new Intent(context,
						StartUpdatingClocksService.class));

				Intent intent = new Intent(
						UpdateWidgetsBroadcastReceiver.ACTION_UPDATE_WIDGETS_TIME);
				context.sendBroadcast(intent);

				WidgetUtilities.startAlarmForWidgetUpdates(context);

				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						widgetId);
				setResult(RESULT_OK, resultValue);
			} catch (ArrayIndexOutOfBoundsException e) {
				// No place is selected or the list of places is empty
			}

			// Runs in both cases; after the exception the result stays RESULT_CANCELED.
			finish();
		}

	}
}
