/*
 * Sends debug messages to logcat and to the app's stored log through ForecastManager.log, prefixed
 * with the package's version code, and starts an upload through RemoteLogService whenever the text
 * contains "Exception". With a null context the message only goes to standard output. The
 * exception overload turns a stack trace into text and passes it to the string overload.
 */
package com.nornelia.yr.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nornelia.yr.manager.ForecastManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Log {
	public static void d(Context context, String tag, String subTag, String msg) {
		if (context != null) {
			try {
				PackageManager m = context.getPackageManager();
				PackageInfo pi;

				// If the package lookup fails, the message keeps going without the version prefix.
				pi = m.getPackageInfo("com.nornelia.yr", 0);
				String version = "Version: " + pi.versionCode;
				msg = version + " " + msg;
			} catch (PackageManager.NameNotFoundException e) {
				// the message is logged without the version
			}
		}

		String logString = subTag + ": " + msg;
		if (context != null) {
			android.util.Log.d(tag, logString);
			ForecastManager.log(context, logString);
			// messages with exceptions are sent to the server right away
			if(logString.contains("Exception")) {
				RemoteLogService.sendLogToServer(context);
			}
	       
		} else {
		    // Without a context there is no version prefix, and nothing is stored or uploaded.
		    System.out.println(logString);
		}
	}
	
	public static void d(Context context, String tag, String subTag, Exception e) {
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		d(context, tag, subTag, result.toString());
	}

	public static void e(Context context, String tag, String subTag, String msg) {
		msg = subTag + ": " + msg;
	}

	public static void i(Context context, String tag, String subTag, String msg) {

		msg = subTag + ": " + msg;
	}

	public static void w(Context context, String tag, String subTag, String msg) {

		msg = subTag + ": " + msg;
	}

}
