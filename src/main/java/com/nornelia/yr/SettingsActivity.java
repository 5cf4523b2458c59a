/*
 * Builds the settings screen and fills both clock-click list preferences with every launchable
 * app, after a leading "none" choice. When the screen pauses, a background thread broadcasts an
 * alarm-time update and a widget-time update and starts RemoteLogService.
 */
package com.nornelia.yr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.nornelia.yr.util.RemoteLogService;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	Context context;
	
	// fills the clock click preferences with all launchable apps
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		ListPreference clockClick = (ListPreference)findPreference("on_clock_click");
		ListPreference clockClick_min = (ListPreference)findPreference("on_clock_click_min");
		
		PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null); 
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);     
		List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0); 

		pm.getInstalledApplications(0);
		// One slot is added for the "none" entry at index 0.
		CharSequence[] cs = new CharSequence[appList.size()+1];
		CharSequence[] cs_val = new CharSequence[appList.size()+1];

		cs[0] = getResources().getString(R.string.settings_on_clock_click_none);
		cs_val[0] = "none|none";
		
		// The loop runs appList.size() times and fills slots 1 onward. With 3 apps, the arrays
		// have length 4, and i = 0..2 fills slots 1..3.
		for (int i = 0; i < cs.length-1; i++){
			ResolveInfo rp = appList.get(i);
			
			cs[i+1] = rp.loadLabel(pm);
			// Each stored value has the form package|activity class name, matching the "none|none"
			// placeholder.
			cs_val[i+1] = rp.activityInfo.packageName+"|"+rp.activityInfo.name;
		}
		
		clockClick.setEntries(cs);
		clockClick.setEntryValues(cs_val);
		
		// Both preferences are given the same entry and value arrays.
		clockClick_min.setEntries(cs);
		clockClick_min.setEntryValues(cs_val);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// This is assigned before the thread starts, so run() can use it to send the broadcast and
		// build the service intent.
		context = this;
		new Thread(){
			@Override
			public void run(){
				// this is for checking each update time 
				Intent intent = new Intent("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
				sendBroadcast(intent);

				// this is for the widgets over all to change the time
				Intent ina = new Intent();
				ina.setAction("ACTION_UPDATE_WIDGETS_TIME"); 
				context.sendBroadcast(ina);

				Intent i = new Intent(context, RemoteLogService.class);
				startService(i);
			}
		}.start();

	}
}
