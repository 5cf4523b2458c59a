/*
 * Shows a place search whose results come synchronously from ForecastManager.searchAllPlaces when
 * Enter is pressed, and lists them with PlaceArrayAdapter. Tapping a row starts a worker thread
 * that stores a new forecast for that place, downloads it from Yr, saves it, broadcasts the alarm
 * action and then finishes the activity. The progress dialog and the worker threads are held in
 * static fields shared by every instance, so a recreated activity can show the dialog again while
 * a thread from an earlier instance is still running. The worker reaches the UI thread only
 * through handler, which dismisses the dialog.
 */
package com.nornelia.yr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.nornelia.yr.arrayadapters.PlaceArrayAdapter;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;

import java.util.ArrayList;

public class AddActivity extends Activity {

    private static final String TAG = "Vaervarsel";
    private static final String CLASS_TAG = AddActivity.class.getSimpleName();

    private Context context;

    private ListView listView;
    private ArrayAdapter<String> placeAdapter;
    long selectedId;

    private ArrayList<Place> places;

    /**
     * Static, so it holds whichever progress dialog was shown last by any instance, and handler
     * dismisses that one.
     */
    private static ProgressDialog dialog;
    private static Thread updateForecastThread;
    private static Thread loadingPlaces;

    /**
     * Created while the activity is constructed on the main thread, so the worker's empty message
     * is handled there. Any failure to dismiss is swallowed, such as a null dialog or a window
     * that is already gone.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_place);

        context = this;

        EditText et = (EditText) findViewById(R.id.search_field);

        et.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    EditText ed = (EditText) v;
                    // The search runs on the UI thread. Its result replaces places, which the
                    // click worker later indexes, so the list and that field must stay in the same
                    // order.
                    places = ForecastManager.searchAllPlaces(context, ed.getText().toString());
                    Place[] placeArray = new Place[places.size()];
                    places.toArray(placeArray);
                    String[] strings = new String[places.size()];
                    for (int i = 0; i < places.size(); i++) {
                        Place place = places.get(i);
                        strings[i] = place.getNavn();
                    }

                    PlaceArrayAdapter sa = new PlaceArrayAdapter(context, R.layout.place_array_adapter_item, placeArray);

                    listView.setAdapter(sa);
                    // Returning true consumes Enter, so the key goes no further; every other key
                    // or action returns false and is handled as usual.
                    return true;
                }
                return false;
            }
        });

        addWidgets();
        setListeners();

        // The places dialog is shown only while that thread is alive. When the thread field is
        // null, the local place database is filled if ForecastManager reports it is not filled
        // yet.
        if (loadingPlaces != null) {
            if (loadingPlaces.isAlive()) {
                dialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading_places_norway).toString(), true);
                dialog.show();
            }
        } else {
            if (!ForecastManager.isDatabaseFilled(context)) {
                Util.fillDatabaseWithPlaces(context);
            }
        }

        // Shows the forecast dialog again when a worker started by an earlier instance is still
        // running, so the user waits for it instead of seeing an empty screen.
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
        // Leaving the screen always closes it, but a running worker carries on because it is a
        // separate thread.
        finish();
    }

    private class ItemClickedListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // The row id is cast to int and used as an index into places, so it must equal the
            // row's position in that list.
            selectedId = id;
            dialog = ProgressDialog.show(context, "", getResources().getText(R.string.getting_last_forecast).toString(), true);
            dialog.show();

            updateForecastThread = new Thread() {

                @Override
                public void run() {
                    try {
                        // The new forecast gets the next free priority. Its database id is then
                        // used to read it back as a Forecast, which supplies the URL for the Yr
                        // request.
                        int nextPriority = ForecastManager.getNextPriorityForNewUserForcast(context);
                        int id = ForecastManager.insertNewSelectedForecast(context, places.get((int) selectedId).getNavn(), places.get((int) selectedId).getBokmal(),
                                places.get((int) selectedId).getEngelsk(), nextPriority, false, places.get((int) selectedId).getType(),
                                places.get((int) selectedId).getLand(), places.get((int) selectedId).getLat(), places.get((int) selectedId).getLon());
                        Forecast forecast = ForecastManager.getForecastsForUserAsObject(context, id);
                        long installationId = ForecastManager.getInstallationId(context);
                        YrForecast yrForecast = Yr.getForecast(Util.getUrl(context, forecast), installationId, Yr.UPDATE_TYPE_NEW,
                                Util.getVersionName(context), ForecastManager.getSymbolNumber(context), Util.getLastLat(context),
                                Util.getLastLon(context), null);
                        // RESULT_OK is set before the download result is checked, so the caller
                        // gets it even when yrForecast is null and nothing is saved.
                        setResult(RESULT_OK);
                        if (yrForecast != null) {
                            ForecastManager.convert(yrForecast, forecast);
                            ForecastManager.saveExistingForecastToDatabase(context, forecast);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Asks a receiver of this action to set a new time for the forecast update
                    // alarm.
                    Intent intent = new Intent("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
                    context.sendBroadcast(intent);
                    // The dialog is dismissed through handler because this code runs on the worker
                    // thread, not the UI thread.
                    handler.sendEmptyMessage(0);
                    finish();
                }
            };

            updateForecastThread.start();
        }
    }
}
