/*
 * Responds to any broadcast it receives in two steps. It sends the action that asks for a new
 * forecast update alarm time, then has WidgetUtilities start the alarm for widget updates, so both
 * schedules are set again.
 */
package com.nornelia.yr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornelia.yr.widgets.WidgetUtilities;

public class OnBootBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "Vaervarsel";
    private static final String CLASS_TAG = OnBootBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alarmIntent = new Intent("ACTION_SET_NEW_UPDATE_FORECASTS_ALARM_TIME");
        context.sendBroadcast(alarmIntent);
        WidgetUtilities.startAlarmForWidgetUpdates(context);
    }

}
