/*
 * Launches the app's launcher activity under Robolectric while the HTTP server from
 * TestSupport.startStandIn runs, and prints what the main screen shows to standard output. If both
 * the lat and lon system properties are set, a network last-known position is planted first. The
 * method waits for any set-up progress dialog to close, then prints the row count, each row's
 * visible texts, the credit line and the message of any alert still showing. The helper texts
 * flattens each row's view tree into one line. The server is stopped in the finally block even
 * when a step throws.
 */
package com.nornelia.yr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app in Robolectric against the stand-in servers and prints the main screen.
 * Not a test (mvn test leaves it out by its name); run it with mvn -B test -Dtest=AppStart [-Dlat= -Dlon=].
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The server must be running before the activity is built so that its start-up work can
		// reach it; stop(0) in the finally block closes it without delay.
		HttpServer standIn = TestSupport.startStandIn(null);
		try {
			Context context = RuntimeEnvironment.getApplication();
			// A position is planted only when both properties are present; a value that is not a
			// number makes Double.parseDouble throw, and the run ends after the server stops.
			if (System.getProperty("lat") != null && System.getProperty("lon") != null) {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location l = new Location(LocationManager.NETWORK_PROVIDER);
				l.setLatitude(Double.parseDouble(System.getProperty("lat")));
				l.setLongitude(Double.parseDouble(System.getProperty("lon")));
				l.setTime(System.currentTimeMillis());
				// The provider is enabled and given a fix stamped with the current time before the
				// activity is built, so the app can read it as it starts.
				shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
				shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
			}
			Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			final StartActivity activity = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
			// The wait ends once the latest dialog is not a progress dialog or has closed; with no
			// dialog at all, null fails the instanceof test, so the wait ends at once.
			TestSupport.waitFor(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				return !(d instanceof ProgressDialog) || !d.isShowing();
			});
			ListView list = (ListView) activity.findViewById(R.id.list);
			// A list without an adapter counts as zero rows, so the output is "Places: 0" and the
			// loop is skipped.
			int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
			System.out.println("Places: " + rows);
			for (int i = 0; i < rows; i++) {
				StringBuilder row = new StringBuilder();
				// Passing null as the convert view makes the adapter build a fresh row for each
				// position, so no texts carry over between rows.
				texts(list.getAdapter().getView(i, null, list), row);
				System.out.println("  " + row);
			}
			System.out.println(((TextView) activity.findViewById(R.id.main_yr_link)).getText());
			if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
				System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			}
		} finally {
			standIn.stop(0);
		}
	}

	/**
	 * Collects texts depth-first, each followed by two spaces; a view that is not VISIBLE hides
	 * its whole subtree, and an empty TextView adds nothing.
	 */
	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append("  ");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
