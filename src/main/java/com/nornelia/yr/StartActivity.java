/*
 * Shows the user's saved weather forecasts as a list on the main screen, under a credit line that
 * gives the last and next update times. On first run a background setup task fills the place
 * database. If a location provider is on and airplane mode is off, it also adds a place at the
 * last known position and downloads that place's forecast. Menus add places, start refreshes, copy
 * or delete entries and open other screens; downloads run off the UI thread and the list is
 * rebuilt on it afterwards. The shared listShowed array holds the rows in display order, and a
 * receiver registered between onResume and onPause reloads the list or credit line when update
 * broadcasts arrive.
 */
package com.nornelia.yr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelia.yr.arrayadapters.MainActivityItemAdapter;
import com.nornelia.yr.arrayadapters.MainActivityItemAdapterNew;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.Message;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.exceptions.DefaultExceptionHandler;
import com.nornelia.yr.location.LocationChangedService;
import com.nornelia.yr.location.LocationUtilities;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.MessageManager;
import com.nornelia.yr.manager.Yr;
import com.nornelia.yr.update.UpdateForecastsService;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Deprecation warnings are suppressed for the framework calls used throughout, such as
 * ProgressDialog, AlertDialog.setButton with a string label and
 * android.preference.PreferenceManager.
 */
@SuppressWarnings("deprecation")
public class StartActivity extends Activity {

    /**
     * Shared by both AsyncTasks: each onPreExecute stores a new progress dialog here and the
     * matching onPostExecute dismisses it.
     */
    private ProgressDialog dialog = null;

    /**
     * Set to this in onCreate and again in several handlers; background threads and tasks read it,
     * and the delete confirmation casts it back to StartActivity to reach listShowed.
     */
    private Context context = null;
    private SetupTask setupTask = null;
    /**
     * Created on the first onResume and then reused, so each onResume/onPause pair registers and
     * unregisters the same receiver object.
     */
    StartActivityIntentReceiver ir = null;
    IntentFilter ifilter = null;
    TextView kredit = null;
    ListView lv = null;
    MainActivityItemAdapter mainAdapter = null;
    Location location = null;
    /**
     * Built while the activity is constructed on the UI thread, so posting mUpdateResults from the
     * GPS worker thread runs updateResultsInUi on the UI thread.
     */
    final Handler mHandler = new Handler();
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    public long lastForecastTime = 0;

    String forecast_to_delete_string;
    int id_to_delete;

    /**
     * Forecasts in the same order as the list rows; click and context-menu handlers index it by
     * row, so it must be replaced whenever the adapter is.
     */
    Forecast[] listShowed = null;

    /**
     * Read by UpdateForecastsTask; the context refresh sets it to a single forecast before
     * starting the task.
     */
    Forecast[] forecastsToUpdate = null;
    /**
     * Holds the running UpdateForecastsTask during doInBackground and is reset to null when that
     * method ends.
     */
    AsyncTask updatingForecasts = null;
    private static AsyncTask updatingSetup = null;

    /**
     * Modes for updateCreditText: FRESH shows stored update times, UPDATING shows the time an
     * update began.
     */
    private final static int CREDIT_UPDATE_FRESH = 0;
    private final static int CREDIT_UPDATE_UPDATING = 1;

    private final static String TAG = "Vaervarsel";
    private final static String CLASS_TAG = "StartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onCreate runs on the UI thread, so uncaught exceptions on that thread go to
        // DefaultExceptionHandler from here on.
        Thread.currentThread().setUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        try {
            setContentView(R.layout.main);
            context = this;

            // First run: fill the database and try to add a GPS place
            if(!ForecastManager.isDatabaseFilled(this)){
                // SetupTask shows a progress dialog and holds portrait orientation until it
                // finishes, then either loads the list or shows a no-position alert.
                setupTask = new SetupTask();
                setupTask.execute();
            }
        }
        catch (Exception e)
        {
            Log.d(this, TAG, CLASS_TAG, e);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        try{
            // The filter lists the three custom actions that StartActivityIntentReceiver handles.
            if(ir == null){
                ir = new StartActivityIntentReceiver();
                ifilter = new IntentFilter();
                ifilter.addAction("ACTION_DATABASE_UPDATED");
                ifilter.addAction("ACTION_DATABASE_UPDATING");
                ifilter.addAction("ACTION_UPDATE_FORECASTS_ALARM_HAS_BEEN_SET");
            }
            this.registerReceiver(ir, ifilter);

            // Reloads on every resume so changes made by other screens or background updates
            // appear when the user returns.
            updateForecastList();
            updateCreditText(CREDIT_UPDATE_FRESH);

            // When MessageManager returns a message, it is shown in a dialog whose OK button only
            // closes it.
            Message m = MessageManager.getMessageToShow(context);
            if(m != null){
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(m.message);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        }
        catch (Exception e)
        {
            Log.d(this, TAG, CLASS_TAG, e);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when onResume failed before registering it; that case is
            // ignored.
            unregisterReceiver(ir);
        }
        catch(IllegalArgumentException e){}
    }

    private void updateCreditText(int update_type){
        updateCreditText(update_type, 0);
    }

    /**
     * Rebuilds the whole credit line from the fixed credit text plus a mode-dependent suffix.
     * Example: FRESH with last_updated 0 and the manual interval selected yields only the credit
     * text.
     */
    private void updateCreditText(int update_type, long updating_time){

        // The TextView is looked up once and cached for later calls.
        if(kredit == null)
            kredit = (TextView) findViewById(R.id.main_yr_link);

        StringBuffer s = new StringBuffer();
        s.append(getResources().getText(R.string.credit_text).toString());

        // Any other value shows only the credit text.
        switch(update_type){
            case CREDIT_UPDATE_FRESH:{
                long last_updated = ForecastManager.getLastUpdated(context);
                // A value of 0 or less means no update has been stamped yet, so the last-updated
                // phrase is left out.
                if(last_updated > 0){
                    s.append(" ").append(getResources().getString(R.string.last_updated));
                    s.append(' ');
                    s.append(DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_DAYMONTHYEAR, last_updated));
                    s.append(" ");
                    s.append(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, new Date(last_updated)));
                    s.append('.');
                }

                // The interval is kept as a string under "updateinterval" in the default
                // preferences; a missing key counts as automatic, and a non-numeric value makes
                // parseInt throw to the caller.
                int update_interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("updateinterval", Integer.toString(Util.UPDATE_INTERVAL_AUTOMATIC)));
                // The next-update time is shown only when the interval is not manual and
                // ForecastManager reports a positive time.
                if(update_interval != Util.UPDATE_INTERVAL_MANUAL){
                    long next_update = ForecastManager.getNextUpdate(context);
                    if(next_update > 0){
                        s.append(' ').append(getResources().getString(R.string.next_update));
                        s.append(' ');
                        s.append(DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_DAYMONTHYEAR, next_update));
                        s.append(" ");
                        s.append(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, new Date(next_update)));
                        s.append('.');
                    }
                }
                break;
            }
            case CREDIT_UPDATE_UPDATING:
                // The current time stands for the moment the update began, since this runs when
                // the updating broadcast arrives.
                Date d = new Date();
                s.append(" ");
                s.append(getResources().getText(R.string.credit_started));
                s.append(" ");
                s.append(DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_DAYMONTHYEAR, d));
                s.append(" ");
                s.append(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, d));
                s.append(".");
                break;
        }

        kredit.setText(s);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater m = getMenuInflater();
        m.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Runs through mHandler after the GPS worker thread finishes, so the adapter is replaced on
     * the UI thread.
     */
    private void updateResultsInUi() {
        // Back in the UI thread
        updateForecastList();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case R.id.add:
                startActivityForResult(new Intent(this, AddActivityGeo.class), R.id.add);
                break;

            case R.id.addgps:
                // AIRPLANE_MODE_ON is read with a default of 0, so a missing setting counts as
                // airplane mode off.
                Log.d(context, TAG, CLASS_TAG, "Airplanemode: " + (android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1));

                // On success the break at the end of this block skips the no-provider dialog;
                // otherwise control falls through to that dialog.
                if(LocationUtilities.isALocationProviderAvailable(context) && android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 0){
                    // Add the place in the background, then refresh the list on the UI thread
                    Thread thread = new Thread(){
                        // Database inserts and the download run on this worker thread; only the
                        // final list refresh is posted back to the UI thread.
                        public void run() {
                            try{
                                Log.d(context, TAG, CLASS_TAG, "Adding GPS-place");
                                Place lkp = Util.getLastKnownPlace(context);
                                if(lkp != null){
                                    Log.d(context, TAG, CLASS_TAG, "Last known place found: " + lkp);
                                    // The new GPS place takes the next priority value from
                                    // ForecastManager, is stored with the flag set to true, and is
                                    // then read back by its new id to build its download URL.
                                    int n = ForecastManager.getNextPriorityForNewUserForcast(context);
                                    int id = ForecastManager.insertNewSelectedForecast(context, lkp.getNavn(), lkp.getBokmal(), lkp.getEngelsk(), n, true, lkp.getType(), lkp.getLand(), lkp.getLat(), lkp.getLon());

                                    Forecast f = ForecastManager.getForecastsForUserAsObject(context, id);
                                    long installation_id = ForecastManager.getInstallationId(context);

                                    try{
                                        YrForecast forecast = Yr.getForecast(Util.getUrl(context, f), installation_id, Yr.UPDATE_TYPE_NEW_GPS, Util.getVersionName(context), ForecastManager.getSymbolNumber(context), Util.getLastLat(context), Util.getLastLon(context), null);

                                        if(forecast != null){
                                            ForecastManager.convert(forecast, f);
                                            ForecastManager.saveExistingForecastToDatabase(context, f);
                                        }
                                    } catch (UnknownHostException e) {
                                        Log.d(context, TAG, CLASS_TAG, e);
                                        e.printStackTrace();
                                    }

                                    // Asks for the next automatic update alarm to be recalculated
                                    // now that a place was added.
                                    Intent ina = new Intent();
                                    ina.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
                                    context.sendBroadcast(ina);
                                    LocationChangedService.startLocationAwareness(context);
                                }
                                else
                                {
                                    // With no known position, a placeholder entry named with the
                                    // searching text is inserted with empty fields and coordinates
                                    // 0, 0, and location tracking is started with those
                                    // coordinates.
                                    Log.d(context, TAG, CLASS_TAG, "Fant inget last known place");
                                    int n = ForecastManager.getNextPriorityForNewUserForcast(context);
                                    ForecastManager.insertNewSelectedForecast(context, getResources().getText(R.string.searching_position).toString(), "", "", n, true, "", "", 0, 0);

                                    LocationChangedService.startLocationAwareness(context, 0, 0);
                                }

                            } catch (Exception e) {
                                Log.d(context, TAG, CLASS_TAG, e);
                            }
                            // Posted after the try/catch, so the list is refreshed whether or not
                            // adding the place failed.
                            mHandler.post(mUpdateResults);
                        }};
                    thread.start();
                    // The toast appears at once on the UI thread while the worker thread is still
                    // running.
                    Toast.makeText(context, getResources().getText(R.string.adding_gps_place), Toast.LENGTH_LONG).show();

                    break;
                }
                else{
                    Log.d(context, TAG, CLASS_TAG, "No providers available.");
                }

                // Reached only when no location provider is available or airplane mode is on.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                this.context = this;
                builder.setMessage(getResources().getText(R.string.no_providers))
                        .setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }})
                        .setTitle(R.string.no_providers_title)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alert = builder.create();
                alert.show();
                break;

            case R.id.refresh:
                context = this;
                // The download itself is done by UpdateForecastsService, which is started only
                // when airplane mode is off; with airplane mode on, the item does nothing visible.
                this.forecastsToUpdate = listShowed;
                boolean airplanemodeEnabled = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 1;
                if(!airplanemodeEnabled){
                    Intent in = new Intent(context, UpdateForecastsService.class);
                    startService(in);
                    Toast.makeText(context, getResources().getText(R.string.getting_last_forecast), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.rearrange:
                // Rearrange, settings and FAQ all use R.id.add as the request code, so
                // onActivityResult reloads the list when any of them returns RESULT_OK.
                Intent intent = new Intent();
                intent.setClass(this, RearrangeActivity.class);
                startActivityForResult(intent, R.id.add);
                break;
            case R.id.settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), R.id.add);
                break;
            case R.id.faq:
                startActivityForResult(new Intent(this, FaqActivity.class), R.id.add);
                break;
            case R.id.about:
                // Opens the about page in the device's browser.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.weatherapp.example/yr/about.php"));
                startActivity(myIntent);
                break;
        }
        // Every item, handled or not, also goes to the superclass, and its result is returned.
        return super.onMenuItemSelected(featureId, menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position is the pressed row, which indexes listShowed because both follow the
        // adapter order.
        menu.setHeaderTitle(listShowed[info.position].getName());
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.contextmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Id and name are kept in fields so the delete dialog's click listener can still read them
        // after this method returns.
        id_to_delete = listShowed[info.position].getId();
        forecast_to_delete_string = listShowed[info.position].getName();

        switch (item.getItemId()) {
            case R.id.context_refresh:
                ArrayList<Forecast> f = new ArrayList<Forecast>();
                // The forecast is read fresh from the database by id instead of using the shown
                // object; the loop stops at the first match.
                Forecast forecasts[] = ForecastManager.getForecastsForUserAsObjects(context);
                for(Forecast k : forecasts){
                    if(k.getId() == id_to_delete){
                        f.add(k);
                        break;
                    }
                }

                // A one-element array receives the match; when no id matched, toArray leaves the
                // single slot null.
                this.forecastsToUpdate = new Forecast[1];
                f.toArray(forecastsToUpdate);

                context = this;
                // The task shows a progress dialog, downloads the forecast off the UI thread and
                // then reloads the list.
                UpdateForecastsTask sync = new UpdateForecastsTask();
                sync.execute();
                break;
            case R.id.context_copy:
                forecasts = ForecastManager.getForecastsForUserAsObjects(context);
                for(Forecast k : forecasts){
                    if(k.getId() == id_to_delete){
                        // Copies by the forecast's id field, then reloads listShowed and the list
                        // so the copy appears; the inner break ends the search after the first
                        // match.
                        ForecastManager.copyForecast(context, k.id);

                        forecasts = ForecastManager.getForecastsForUserForMainActivity(context);
                        listShowed = forecasts;
                        updateForecastList();
                        break;
                    }
                }
                break;
            case R.id.context_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                this.context = this;
                // The prompt is the confirmation text, a space, the forecast's name and a question
                // mark.
                builder.setMessage(getResources().getText(R.string.confirm_delete_forecast).toString() + " " + forecast_to_delete_string + "?")
                        .setCancelable(true)
                        .setPositiveButton(getResources().getText(R.string.yes).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs later when Yes is pressed, deleting by the id saved when
                                // the menu item was chosen; listShowed is then replaced and the
                                // list rebuilt.
                                ForecastManager.deleteForcast(context, id_to_delete);
                                forecast_to_delete_string = null;

                                Forecast[] listShowed = ForecastManager.getForecastsForUserForMainActivity(context);
                                ((StartActivity)context).listShowed = listShowed;
                                updateForecastList();

                                ((StartActivity)context).listShowed = listShowed;

                                // No GPS place left, so location tracking is no longer needed
                                Forecast gpsForecast = ForecastManager.getGpsForecast(context);
                                if(gpsForecast == null){
                                    LocationChangedService.stopLocationAwareness(context);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.no).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No only closes the dialog and leaves the forecast in place.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
        }
        // Every item returns false after being handled.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK reloads the list; any other result leaves the shown list as it was.
        if(requestCode == R.id.add && resultCode == RESULT_OK){
            updateForecastList();
        }
        else if(requestCode == R.id.rearrange && resultCode == RESULT_OK){
            updateForecastList();
        }
    }

    /**
     * Reads the forecasts for the main screen and stores them in listShowed before anything else.
     * The list view, its click listener and its context menu are wired up once, on the first
     * non-null result. A null result leaves the existing adapter in place.
     */
    private void updateForecastList(){
        Forecast[] listShowed = ForecastManager.getForecastsForUserForMainActivity(context);
        this.listShowed = listShowed;
        if(listShowed != null){
            if(lv == null){
                lv = (ListView)findViewById(R.id.list);
                lv.setOnItemClickListener(new ItemClickedListener());
                registerForContextMenu(lv);
            }

            // Entries with no tabular forecasts, or fewer than three, are only logged and still
            // shown; for example an entry with two tabular rows logs the under-three message.
            for(int i = 0; i < listShowed.length; i++){
                Forecast f = listShowed[i];
                if(f.getTabularForecasts() == null){
                    Log.d(context, TAG, CLASS_TAG, "Forecast tabular null: " + f.toStringComplete());
                }
                else if(f.getTabularForecasts().length < 3){
                    Log.d(context, TAG, CLASS_TAG, "Forecast tabular < 3: " + f.toStringComplete());
                }
            }
            // A new adapter is set on every call, so the rows always match the array just stored
            // in listShowed.
            lv.setAdapter(new MainActivityItemAdapterNew(this, R.layout.item_new, listShowed));
        }
    }

    /**
     * Downloads each forecast in forecastsToUpdate with the manual update type, saves the results
     * and then refreshes the list.
     */
    private class UpdateForecastsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Long doInBackground(Object... params) {
            updatingForecasts = this;
            // Stays 0 if the lookup throws before assigning it.
            Long installation_id = 0L;
            try{
                installation_id = ForecastManager.getInstallationId(context);
                if(forecastsToUpdate != null){
                    for(int i = 0; i < forecastsToUpdate.length; i++){
                        Forecast forecast = forecastsToUpdate[i];

                        // The catch wraps the whole loop, so one failing download skips every
                        // forecast after it and the last-updated stamp. The broadcasts below still
                        // run.
                        YrForecast yrForecast = Yr.getForecast(Util.getUrl(context, forecast), installation_id, Yr.UPDATE_TYPE_MANUAL, Util.getVersionName(context),
                                ForecastManager.getSymbolNumber(context),
                                Util.getLastLat(context),
                                Util.getLastLon(context), null);

                        if(yrForecast != null){
                            ForecastManager.convert(yrForecast, forecast);
                            ForecastManager.saveExistingForecastToDatabase(context, forecast);
                        }
                    }
                }
                // Stamped only when no download failed, so the credit line shows no fresh time
                // without new data.
                ForecastManager.setLastUpdated(context);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // These broadcasts are sent after the try/catch, so the alarm time and widgets are
            // refreshed even when a download failed.
            Intent ina = new Intent("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
            sendBroadcast(ina);
            Intent in = new Intent();
            in.setAction("ACTION_UPDATE_WIDGETS_TIME");
            context.sendBroadcast(in);

            updatingForecasts = null;
            return null;
        }

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog with an empty title, shown on the UI thread before
            // doInBackground starts.
            dialog = ProgressDialog.show(context,
                    "",
                    getResources().getText(R.string.getting_last_forecast), true);
        }

        @Override
        protected void onPostExecute(final Object result){
            try{
                // dismiss can throw IllegalArgumentException when the dialog's window is already
                // gone, for example after the activity was recreated; that case is ignored so the
                // list still reloads.
                dialog.dismiss();
            }
            catch(IllegalArgumentException e){
            }
            updateForecastList();
        }
    }

    /**
     * Fills the place database and, when the user has no forecasts yet, tries to create one at the
     * current position.
     */
    public class SetupTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected Long doInBackground(Object... params) {
            try{
                // The GPS place is attempted only when the user has no forecasts after the
                // database fill.
                Util.fillDatabaseWithPlaces(context);
                Forecast[] forecastsForUser = ForecastManager.getForecastsForUserAsObjects(context);
                if(forecastsForUser == null || forecastsForUser.length == 0){
                    Log.d(context, TAG, CLASS_TAG, "SetupTask. Ingen place. Lag et GPS-sted");
                    // Same conditions as the add-GPS menu item: a location provider must be
                    // available and airplane mode must be off.
                    if(LocationUtilities.isALocationProviderAvailable(context) && android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 0){
                        Place nearest = Util.getLastKnownPlace(context);
                        if(nearest != null){
                            Log.d(context, TAG, CLASS_TAG, "Fant et GPS-sted:" + nearest);

                            int n = ForecastManager.getNextPriorityForNewUserForcast(context);
                            int id = ForecastManager.insertNewSelectedForecast(context, nearest.getNavn(), nearest.getBokmal(), nearest.getEngelsk(), n, true, nearest.getType(), nearest.getLand(), nearest.getLat(), nearest.getLon());

                            Forecast f = ForecastManager.getForecastsForUserAsObject(context, id);
                            long installation_id = ForecastManager.getInstallationId(context);

                            try {
                                // Uses the startup update type, unlike the menu path, which uses
                                // the new-GPS type.
                                YrForecast forecast = Yr.getForecast(Util.getUrl(context, f), installation_id, Yr.UPDATE_TYPE_STARTUP, Util.getVersionName(context),
                                        ForecastManager.getSymbolNumber(context),
                                        Util.getLastLat(context),
                                        Util.getLastLon(context), null);

                                if(forecast != null){
                                    ForecastManager.convert(forecast, f);
                                    ForecastManager.saveExistingForecastToDatabase(context, f);
                                }
                            } catch (UnknownHostException e) {
                                // Only UnknownHostException is caught, so location tracking and
                                // the alarm broadcast still follow a failed lookup.
                                e.printStackTrace();
                            }

                            LocationChangedService.startLocationAwareness(context);

                            // Reloaded so the result now includes the GPS place just inserted.
                            forecastsForUser = ForecastManager.getForecastsForUserAsObjects(context);

                            Intent ina = new Intent();
                            ina.setAction("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
                            context.sendBroadcast(ina);
                        }
                    }
                    else
                    {
                        Log.d(context, TAG, CLASS_TAG, "Ingen providers tilgjengelig");
                    }
                }
                // Set even when no place was added, so it holds whatever forecasts exist, possibly
                // null or empty; an exception before this leaves listShowed unchanged.
                listShowed = forecastsForUser;
            }
            catch(Exception e){
                Log.d(context, TAG, CLASS_TAG, e);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Lock the orientation while the setup dialog is showing
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Shown before doInBackground starts and dismissed in onPostExecute.
            dialog = ProgressDialog.show(context,
                    "",
                    getResources().getText(R.string.dialog_setting_up), true);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            try{
                dialog.dismiss();
            }
            catch(IllegalArgumentException e){}

            // doInBackground stores the user's forecasts, reloaded after any GPS place was added,
            // in listShowed, so this test sees the state after setup.
            if(listShowed == null || listShowed.length == 0){
                // Reached when setup left no forecasts, for example with no provider or no last
                // known place; only an alert is shown and the list is not loaded.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("");
                alert.setMessage(getResources().getText(R.string.position_unable_to_find).toString());
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setTitle(R.string.no_providers_title);

                alert.setPositiveButton(getResources().getText(R.string.ok).toString(),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                alert.show();
            }
            else
                updateForecastList();

            // Orientation returns to sensor control after either branch, ending the portrait lock
            // set in onPreExecute.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    private class ItemClickedListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The id reported by the adapter is used as the index into listShowed and is passed
            // unchanged as the selectedIndex extra.
            Forecast forecast = listShowed[(int)id];

            // Details open only when the forecast has at least one tabular entry; otherwise a
            // missing-forecast alert is shown.
            if(forecast.getTabularForecasts() != null && forecast.getTabularForecasts().length > 0){
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ShowDetailsActivity2.class);

                intent.putExtra("selectedIndex", id);
                startActivityForResult(intent, R.id.add);
            }
            else{
                Util.alert(
                        context,
                        "",
                        getResources().getText(R.string.forecast_missing_for_place).toString(),
                        getResources().getText(R.string.ok).toString(),
                        null);
            }
        }
    }

    /**
     * Keeps the list and credit line current while the activity is in the foreground, between
     * onResume and onPause.
     */
    private class StartActivityIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An alarm-set broadcast refreshes only the times, an updating broadcast shows when
            // the update began, and an updated broadcast reloads the rows and then the times.
            if("ACTION_UPDATE_FORECASTS_ALARM_HAS_BEEN_SET".equals(intent.getAction())){
                updateCreditText(CREDIT_UPDATE_FRESH);
            }
            else if("ACTION_DATABASE_UPDATING".equals(intent.getAction())){
                updateCreditText(CREDIT_UPDATE_UPDATING);
            }
            else if("ACTION_DATABASE_UPDATED".equals(intent.getAction())){
                updateForecastList();
                updateCreditText(CREDIT_UPDATE_FRESH);
            }
        }
    }
}
