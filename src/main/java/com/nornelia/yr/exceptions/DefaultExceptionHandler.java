/*
 * Wraps the default uncaught-exception handler. The constructor remembers the handler in place,
 * and uncaughtException writes the stack trace into a string, logs it through util.Log and then
 * passes the throwable on.
 */
package com.nornelia.yr.exceptions;

import android.content.Context;

import com.nornelia.yr.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs an uncaught throwable with its stack trace (util.Log stores it and, since the text holds
 * "Exception", sends the log to the server), then hands it on to the handler that was in place
 * before, so the app ends as it would have.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "Vaervarsel";
	private static final String CLASS_TAG = "DefaultExceptionHandler";

	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public DefaultExceptionHandler(Context context) {
		this.context = context;
		// Captures whichever handler is the default when this object is built, so build it before
		// installing it with Thread.setDefaultUncaughtExceptionHandler.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			// Flushing moves the buffered trace into the StringWriter before toString reads it.
			printWriter.flush();
			Log.d(context, TAG, CLASS_TAG, "Uncaught Exception in thread " + thread.getName() + ": " + result.toString());
		} finally {
			// runs even when logging fails, so the throwable always reaches the previous handler
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, ex);
			} else {
				// With no earlier handler, the thread group's handler runs, which by default
				// prints the trace to standard error.
				thread.getThreadGroup().uncaughtException(thread, ex);
			}
		}
	}
}
