/*
 * Keeps at most one partial wake lock for the whole process in a static field. acquireCpuWakeLock
 * and release are synchronized on the class and meant to be used in pairs, and a release with
 * nothing held does nothing.
 */
package com.nornelia.yr;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock, so the CPU keeps running while the forecasts are updated with the
 * screen off.
 */
public class WakeLock {
	private static final String TAG = "Vaervarsel:WakeLock";

	private static PowerManager.WakeLock cpuWakeLock;

	/**
	 * Takes the partial wake lock. While it is held, a second call does nothing.
	 */
	public static synchronized void acquireCpuWakeLock(Context context) {
		if (cpuWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		cpuWakeLock.acquire();
	}

	public static synchronized void release(Context context) {
		if (cpuWakeLock != null) {
			cpuWakeLock.release();
			// Clearing the field lets the next acquireCpuWakeLock create and take a fresh lock.
			cpuWakeLock = null;
		}
	}
}
