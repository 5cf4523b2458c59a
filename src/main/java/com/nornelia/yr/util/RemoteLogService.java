/*
 * Uploads the app's stored log entries to an HTTP endpoint, together with version, device,
 * setting, forecast and widget details. It runs either when the service is started, on a
 * background thread if the "debug" preference is on (default true), or directly from Log.d. An
 * AtomicBoolean lets only one upload run at a time, and other callers return at once without
 * sending. clearLog receives the time taken before the log was read, and it is reached only when
 * the send does not throw.
 */
package com.nornelia.yr.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.nornelia.yr.LogItem;
import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.WidgetBean;
import com.nornelia.yr.manager.ForecastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteLogService extends Service {

	private static final String CLASS_TAG = "RemoteLogService";
	private static final String TAG = "Vaervarsel";
	private static final String ENCODING = "UTF-8";
	/**
	 * A process-wide flag claimed by compareAndSet and cleared after each attempt.
	 */
	private static final AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * The delimiter is two characters, which is why two trailing characters are deleted after
	 * joining.
	 */
	private static final String del = "||";
	Context context = null;
	/**
	 * Zero means not loaded yet; once a nonzero id is read it is reused for later uploads.
	 */
	private static long installationId = 0;
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * stopSelf runs right after the thread starts, without waiting; the thread keeps using the
	 * service as its context.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		boolean log = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("debug", true);
		if (log) {
			context = this;
			Thread t = new Thread() {
				@Override
				public void run() {
					sendLogToServer(context);
				}
			};
			t.start();
		}
		stopSelf();
	}

	public static void sendLogToServer(Context context) {

		// If another upload holds the flag, this call does nothing.
		if (running.compareAndSet(false, true)) {
			long logGetted = System.currentTimeMillis();
			ArrayList<LogItem> log = ForecastManager.getLog(context);

			if (log != null && log.size() > 0) {
				// Texts and times are joined in parallel, for example entries "a" and "b" give
				// "a||b||", and the four deletions below trim both strings to "a||b".
				StringBuilder sb = new StringBuilder("");
				StringBuilder sbDates = new StringBuilder("");
				int listSize = log.size();
				for (int i = 0; i < listSize; i++) {
					sb.append(log.get(i).text).append(del);
					sbDates.append(log.get(i).time).append(del);
				}
				// remove the trailing delimiter
				sb.deleteCharAt(sb.length() - 1);
				sb.deleteCharAt(sb.length() - 1);
				sbDates.deleteCharAt(sbDates.length() - 1);
				sbDates.deleteCharAt(sbDates.length() - 1);
				try {
					sendLogToServer(context, System.currentTimeMillis(), sb.toString(), sbDates.toString());
					// Also reached when the body lacked "xception" and nothing was posted, since
					// that path returns normally.
					ForecastManager.clearLog(context, logGetted);
				} catch (Exception e) {
					// the log is kept when sending fails
				}
			}
			running.set(false);
		}

	}

	/**
	 * Builds a form-encoded request body; any failure is passed on to the caller.
	 */
	private static void sendLogToServer(Context context, long datetime, String logmsg, String dates) throws Exception {

		if (installationId == 0) {
			installationId = ForecastManager.getInstallationId(context);
		}

		String url;

		try {

			StringBuilder sb = new StringBuilder();

			sb.append("times=").append(dates);

			PackageManager m = context.getPackageManager();
			PackageInfo pi;
			pi = m.getPackageInfo("com.nornelia.yr", 0);
			String version = Integer.toString(pi.versionCode);
			sb.append("&version=").append(version);
			sb.append("&release=").append(Build.VERSION.RELEASE);
			sb.append("&sdk=").append(Build.VERSION.SDK);
			sb.append("&installationid=").append(URLEncoder.encode(Long.toString(installationId), ENCODING));

			// ANDROID_ID may be null, in which case the deviceid field is left out.
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id != null) {
				sb.append("&deviceid=").append(URLEncoder.encode(id, ENCODING));
			}
			if (Build.MODEL != null) {
				sb.append("&model=").append(URLEncoder.encode(Build.MODEL, ENCODING));
			}
			if (Build.PRODUCT != null) {
				sb.append("&product=").append(URLEncoder.encode(Build.PRODUCT, ENCODING));
			}

			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			// Booleans are sent as "true" or "false", using each preference's default when it is
			// unset.
			sb.append("&setting_wakeup=").append(URLEncoder.encode(p.getBoolean("wakeup", false) ? "true" : "false", ENCODING));
			sb.append("&setting_clock_12=").append(URLEncoder.encode(p.getBoolean("clock_12", false) ? "true" : "false", ENCODING));
			sb.append("&setting_temperature_f=").append(URLEncoder.encode(p.getBoolean("temperature_f", false) ? "true" : "false", ENCODING));
			sb.append("&setting_widget_transparent_background=").append(URLEncoder.encode(p.getBoolean("widget_transparent_background", true) ? "true" : "false", ENCODING));

			sb.append("&setting_updateinterval=").append(p.getString("updateinterval", "-1"));
			sb.append("&setting_dateformat=").append(URLEncoder.encode(p.getString("dateformat", "dd.MM.yyyy"), ENCODING));
			sb.append("&setting_windunit=").append(URLEncoder.encode(p.getString("windunit", "ms"), ENCODING));
			sb.append("&setting_heightunit=").append(URLEncoder.encode(p.getString("heightunit", "m"), ENCODING));
			sb.append("&setting_percipitationunit=").append(URLEncoder.encode(p.getString("percipitationunit", "mm"), ENCODING));

			// forecasts
			Forecast[] forecasts = ForecastManager.getForecastsForUserForMainActivity(context);
			// Each forecast adds "name/country/type/gpsForecast-", and the joined string is
			// URL-encoded as one value.
			if (forecasts != null) {
				StringBuilder forecastString = new StringBuilder("");
				for (int i = 0; i < forecasts.length; i++) {
					Forecast f = forecasts[i];
					forecastString.append(f.getName()).append("/").append(f.getCountry()).append("/").append(f.getType()).append("/").append(f.gpsForecast).append("-");
				}
				sb.append("&forecasts=").append(URLEncoder.encode(forecastString.toString(), ENCODING));
			}

			// widgets
			WidgetBean[] widgets = ForecastManager.getWidgets(context);
			if (widgets != null) {
				StringBuilder widgetString = new StringBuilder("");
				for (int i = 0; i < widgets.length; i++) {
					WidgetBean widget = widgets[i];
					// Widget types are joined, each followed by "-".
					widgetString.append(widget.type).append("-");
				}
				sb.append("&widgets=").append(widgetString);
			}

			sb.append("&logtext=").append(URLEncoder.encode(logmsg, ENCODING));
			// only logs containing exceptions are sent
			if (sb != null && sb.indexOf("xception") > -1) {
				url = "http://www.weatherlog.example/yr/add2log.php";
				try {
					sendData(context, url, sb.toString());
				} catch (Exception e) {
					// A Log.d call from here cannot start a nested upload, because running is
					// still set.
					Log.d(context, TAG, CLASS_TAG, "Bruk av DNS ved sending av log feilet. Prøver IP istedet.");
					url = "http://203.0.113.10/yr/add2log.php";
					// A second failure propagates to the caller.
					sendData(context, url, sb.toString());
				}
			}

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * setDoOutput(true) makes the HTTP request a POST; the writer uses the platform default
	 * charset. The response is read to the end, and any failure is wrapped in a new Exception
	 * after the finally block closes the streams.
	 */
	private static void sendData(Context context, String url, String data) throws Exception {
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		try {
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// Read and discard the response
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
			}

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (wr != null) wr.close();
			if (rd != null) rd.close();
		}

	}

}
