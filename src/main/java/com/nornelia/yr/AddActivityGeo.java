/*
 * Lets the user search for places with a button or the Enter key, then add a tapped place as a
 * forecast. Each search runs in a new SearchTask. The task asks Geonames for English matches near
 * the last known network location, adds matching Norway places from the local database, sorts them
 * by distance and lists them with PlaceArrayAdapter. Orientation is locked and a progress dialog
 * is shown while the search runs. If airplane mode is on, an alert is shown instead. Tapping a row
 * runs a worker thread that stores and downloads the forecast. If the host cannot be resolved, it
 * retries once with the nearest place from the database, then broadcasts the alarm action and
 * finishes.
 */
package com.nornelia.yr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.nornelia.yr.arrayadapters.PlaceArrayAdapter;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Geonames;
import com.nornelia.yr.manager.Yr;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("ALL")
public class AddActivityGeo extends Activity {

    private static final String TAG = "Vaervarsel";
    private static final String CLASS_TAG = AddActivityGeo.class.getSimpleName();

    private Context context;

    private ListView listView;
    private ArrayAdapter<String> placeAdapter;
    long selectedId;

    private ArrayList<Place> places;

    /**
     * Static and shared by every instance. It holds the last progress dialog shown by a search, by
     * a click or by onCreate, and both handler and onPostExecute dismiss it.
     */
    private static ProgressDialog dialog;
    private static Thread updateForecastThread;
    private static Thread loadingPlaces;

    /**
     * Bound to the main thread because the activity is created there. The click worker sends it an
     * empty message to dismiss the dialog, and any exception, such as a null dialog, is swallowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * The background search writes placeArray and onPostExecute reads it. query is set by
     * showSearchResults before the task starts. searchTask points at the task while its background
     * work runs and is set back to null at the end.
     */
    Place[] placeArray = null;
    AsyncTask searchTask = null;
    String query = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_place_geo);

        context = this;

        Button btn = (Button) findViewById(R.id.search_button);

        btn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                EditText et = (EditText) findViewById(R.id.search_field);
                // The button and the Enter key below both lead to the same search, using the
                // field's current text.
                showSearchResults(et.getText().toString());

            }
        });

        EditText et = (EditText) findViewById(R.id.search_field);

        et.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    EditText ed = (EditText) v;

                    // Enter starts a search and is consumed by returning true; every other key
                    // returns false.
                    showSearchResults(ed.getText().toString());

                    return true;
                }
                return false;
            }
        });

        addWidgets();
        setListeners();

        if (loadingPlaces != null) {
            if (loadingPlaces.isAlive()) {
                // Shown only while that thread is alive. When the thread field is null, the
                // database is filled with places if ForecastManager reports it is not filled yet.
                dialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading_places_norway).toString(), true);
                dialog.show();
            }
        } else {
            if (!ForecastManager.isDatabaseFilled(context)) {
                Util.fillDatabaseWithPlaces(context);
            }
        }

        // Shows the forecast dialog again when a worker started by an earlier instance is still
        // running.
        if (updateForecastThread != null && updateForecastThread.isAlive()) {
            dialog = ProgressDialog.show(this, "", getResources().getText(R.string.getting_last_forecast).toString(), true);
            dialog.show();
        }
    }


    public void addWidgets() {
        listView = (ListView) findViewById(R.id.list);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new ItemClickedListener());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause closes the screen. A click worker that is already running still finishes its
        // work, because it runs on its own thread.
        finish();
    }

    private void showSearchResults(String query) {

        // Each call starts a new task. The task reads the query field while it runs, so a second
        // search started before the first has read it makes both use the newer text.
        this.query = query;
        searchTask = new SearchTask();
        searchTask.execute();
    }

    private class SearchTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set to true only in onPreExecute, and only when airplane mode is off. While it is false,
         * doInBackground returns at once and onPostExecute only restores the orientation.
         */
        private boolean searchHasBeenDone = false;

        @Override
        protected Long doInBackground(Object... objects) {

            if (!searchHasBeenDone) return null;

            searchTask = this;

            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            // Both stay 0 when there is no last known network location, or when that provider does
            // not exist and getLastKnownLocation throws IllegalArgumentException. The distances
            // are then measured from 0,0.
            float lat = 0;
            float lon = 0;

            try {
                Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (loc != null) {
                    lat = (float) loc.getLatitude();
                    lon = (float) loc.getLongitude();
                }
            } catch (IllegalArgumentException e) {
            }

            ArrayList<Place> places = Geonames.searchPlacesNew(Geonames.LANGUAGE_ENGLISH, query, lat, lon);

            // Matches from the local Norway database are appended after the Geonames results and
            // are sorted together with them below.
            ArrayList<Place> norwayPlaces = ForecastManager.searchNorwayPlaces(context, query);

            if (norwayPlaces != null && norwayPlaces.size() > 0) {
                places.addAll(norwayPlaces);
            }

            // Distances are worked out and the list sorted only when there are at least two
            // results. Place.compareTo puts the nearest first; for example, a place 5000 units
            // away comes before one 12000 away.
            if (places != null && places.size() > 1) {
                for (int i = 0; i < places.size(); i++) {
                    Place place = places.get(i);
                    place.setDistanceFromUser(lat, lon);
                }

                Collections.sort(places);
            }

            // Replaces the list that the click worker indexes, so a row tapped after this search
            // refers to this order.
            AddActivityGeo.this.places = places;

            // An empty or null result leaves placeArray null; onPostExecute then replaces it with
            // an empty array, so the list is cleared.
            if (places != null && places.size() > 0) {
                placeArray = new Place[places.size()];
                for (int i = 0; i < places.size(); i++) {
                    Place place = places.get(i);
                    placeArray[i] = place;
                }
            } else {
                placeArray = null;
            }

            searchTask = null;

            return null;
        }

        protected void onPreExecute() {

            // Fixes the screen to its current orientation so the activity is not recreated by
            // rotation while the task runs. onPostExecute sets it back to follow the sensor.
            setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Reads the system airplane mode setting, with 0 as the default; only the value 1
            // counts as on.
            boolean airplaneModeOn = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 1;

            if (airplaneModeOn) {
                // The alert's OK button only closes it. No search is done, and the user has to
                // search again after turning airplane mode off.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getResources().getText(R.string.turn_off_airplane_mode))
                        .setPositiveButton(getResources().getText(R
                                .string.ok).toString(), new DialogInterface.
                                OnClickListener() {
                            public void onClick(DialogInterface
                                                        dialog, int id) {
                            }
                        }).
                        setTitle(R.string.airplane_mode_title).
                        setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                searchHasBeenDone = true;
                // The flag is set here, on the UI thread, before the background work starts, so
                // doInBackground sees it.
                dialog = ProgressDialog.show(context, "", getResources().getText(R.string.searching), true);
            }
        }

        @Override
        protected void onPostExecute(Object o) {

            if (searchHasBeenDone) {
                try {

                    if (placeArray == null) {
                        placeArray = new Place[0];
                    }

                    // placeArray is never null at this point, so the adapter always replaces the
                    // previous list, even when there are no results.
                    PlaceArrayAdapter sa = new PlaceArrayAdapter(context, R.layout.place_array_adapter_item, placeArray);

                    listView.setAdapter(sa);
                    dialog.dismiss();

                    if (placeArray != null && placeArray.length > 0) {

                        // The count comes first, followed by the localized result text; for
                        // example, 7 places give "7 " and then that text.
                        Toast toast = Toast.makeText(context, placeArray.length + " " + getResources().getText(R.string.search_result), Toast.LENGTH_LONG);
                        toast.show();
                    } else {

                        Toast toast = Toast.makeText(context, getResources().getText(R.string.search_no_result), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (IllegalArgumentException e) {
                }
            }
            // Runs after every search, including one skipped because of airplane mode, so the
            // orientation lock from onPreExecute is always released.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

    }

    private class ItemClickedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The row id is cast to int and used to index places, so it must equal the row's
            // position in the list from the last search.
            selectedId = id;
            dialog = ProgressDialog.show(context, "", getResources().getText(R.string.getting_last_forecast).toString(), true);
            dialog.show();

            updateForecastThread = new Thread() {

                @Override
                public void run() {
                    try {
                        int nextPriority = ForecastManager.getNextPriorityForNewUserForcast(context);
                        int id = ForecastManager.insertNewSelectedForecast(context, places.get((int) selectedId).getNavn(), places.get((int) selectedId).getBokmal(),
                                places.get((int) selectedId).getEngelsk(), nextPriority, false, places.get((int) selectedId).getType(),
                                places.get((int) selectedId).getLand(), places.get((int) selectedId).getLat(), places.get((int) selectedId).getLon());
                        Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, id);
                        long installationId = ForecastManager.getInstallationId(context);

                        YrForecast yrForecast;

                        // Only UnknownHostException leads to the retry. Any other failure, or a
                        // failure on the retry, goes to the outer catch and nothing is saved.
                        try {

                            yrForecast = Yr.getForecast(Util.getUrl(context, forecast), installationId,
                                    Yr.UPDATE_TYPE_NEW, Util.getVersionName(context), ForecastManager.getSymbolNumber(context), Util.getLastLat(context),
                                    Util.getLastLon(context), null);
                        } catch (UnknownHostException e) {

                            // The nearest database place to the forecast's coordinates supplies
                            // new coordinates and names. These replace the forecast's values
                            // before the URL is built again, and they reach the database only if
                            // the retry returns a forecast.
                            Place place = ForecastManager.getClosestPlaceFromDatabase(context, forecast.locationLat, forecast.locationLon);

                            forecast.setLocationLat(place.getLat());
                            forecast.setLocationLon(place.getLon());
                            forecast.setBokmal(place.getBokmal());
                            forecast.setEngelsk(place.getEngelsk());

                            yrForecast = Yr.getForecast(Util.getUrl(context, forecast), installationId,
                                    Yr.UPDATE_TYPE_NEW, Util.getVersionName(context), ForecastManager.getSymbolNumber(context), Util.getLastLat(context),
                                    Util.getLastLon(context), null);
                        }

                        // Set whether or not a forecast was downloaded, so the caller gets
                        // RESULT_OK even when nothing was saved.
                        setResult(RESULT_OK);
                        if (yrForecast != null) {
                            ForecastManager.convert(yrForecast, forecast);
                            ForecastManager.saveExistingForecastToDatabase(context, forecast);
                        }
                    } catch (Exception e) {
                        // Exceptions are only printed, so the broadcast, the dismissal through
                        // handler and finish always follow.
                        e.printStackTrace();
                    }

                    // Asks a receiver of this action to reschedule the forecast update alarm now
                    // that a forecast has been added.
                    Intent intent = new Intent("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
                    context.sendBroadcast(intent);
                    handler.sendEmptyMessage(0);
                    finish();
                }
            };
            updateForecastThread.start();
        }
    }
}
