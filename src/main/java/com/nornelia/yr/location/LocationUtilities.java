/*
 * Tells whether a GPS place can be offered by asking the LocationManager about the network and GPS
 * providers, keeping no state.
 */
package com.nornelia.yr.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtilities {

	/**
	 * True when the network or the GPS location provider is enabled, so a GPS place can be
	 * offered.
	 */
	public static boolean isALocationProviderAvailable(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
