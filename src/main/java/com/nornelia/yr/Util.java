package com.nornelia.yr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.util.Log;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the app: language and locale choice, unit conversion driven by
 * preferences, location lookups and simple dialogs.
 */
public class Util {
	private static final String CLASS_TAG = "Util";
	private static final String TAG = "Vaervarsel";

	/**
	 * App constants:
	 */
	public static final int LANGUAGE_NO = 1;
	public static final int LANGUAGE_EN = 2;

	/*
	 * Alarm constants used for setting default values:
	 */
	public static final int FORCE_ALARM_FIRST_NEXT = 1000 * 60 * 60; // Force the alarm to trigger in 60 minutes
	public static final int FORCE_ALARM_FIRST_START = 1000 * 60 * 10; // Force the alarm to trigger in 10 minutes
	
	/**
	 * Widget update field constants
	 */
	public static final int UPDATE_INTERVAL_AUTOMATIC = -1;
	public static final int UPDATE_INTERVAL_MANUAL = 0;
	public static final int UPDATE_INTERVAL_3H = 3;
	public static final int UPDATE_INTERVAL_6H = 6;
	public static final int UPDATE_INTERVAL_12H = 12;
	public static final int UPDATE_INTERVAL_24H = 24;
	
	
	/**
	 * Date and Time expressions
	 */
	public static final int DATEFORMAT_ISO = 1;
	public static final int DATEFORMAT_HH = 2;

	private static SimpleDateFormat sdf_HH_mm = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat sdf_hh_mm_a = new SimpleDateFormat("hh:mm a");
	private static SimpleDateFormat sdf_yyyy_MM_ddTHH_mm_ss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/*
	 * Marks that the database is currently being filled with places
	 */
	private static boolean databaseIsBeingFilledWithPlaces = false;

	private static final int WIND_METER_PER_SECOND = 1;
	private static final int WIND_MILES_PER_HOUR = 2;
	private static final int WIND_KM_PER_HOUR = 3;
	private static final int WIND_KNOTS = 4;

	private static final int PERCIPITATION_MM = 1;
	private static final int PERCIPITATION_IN = 2;

	public static final int DEGREE_SHORT = 1;
	public static final int DEGREE_LONG = 2;

    private static final int HEIGHT_M = 1;
    private static final int HEIGHT_FT = 2;

    /**
     * Picks the Norwegian or English URL stored on the forecast, by the same rule as
     * getUrl(Context, String, String).
     */
    public static String getUrl(Context con, Forecast f) {
		return getUrl(con, f.getBokmal(), f.getEngelsk());
	}

	public static String getUrl(Context con, String bok, String eng) {
		String lang = con.getResources().getString(R.string.yr_lang);

		// Only the resource value "no", in any case, selects the bokmal argument. Every other
		// value, including an empty one, gives the English one.
		if ("no".equalsIgnoreCase(lang)) {
			return bok;
		} else {
			return eng;
		}
	}

	/**
	 * Returns LANGUAGE_NO or LANGUAGE_EN using the same "no" test as getUrl, so the two always
	 * agree.
	 */
	public static int getLang(Context con) {
		String lang = con.getResources().getString(R.string.yr_lang);

		if ("no".equalsIgnoreCase(lang)) {
			return Util.LANGUAGE_NO;
		} else {
			return Util.LANGUAGE_EN;
		}
	}

	/**
	 * Returns the version code, not the version name, as a string. Gives "0" when the fixed
	 * package name cannot be found.
	 */
	public static String getVersionName(Context context) {
		String versionName = "0";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					"com.nornelia.yr", 0);
			versionName = Integer.toString(pinfo.versionCode);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	public static Locale getLocale(Context con) {
		Locale locale = null;
		// The locale here is plain "no", while getDefaultLocale returns nb_NO for the same setting.
		if (getLang(con) == LANGUAGE_NO) {
			locale = new Locale("no");

		} else {
			locale = Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Convert millimeter to your desired unit.
	 * 
	 * @param c
	 *            Units: 2: Inch, otherwise Millimeter
	 * @param mm
	 * @return converted value
	 */
	public static float convertMillimeter(int c, float mm) {
		switch (c) {
		// Rounds the quotient to one decimal, so a quotient of 3.14 becomes 3.1. Any c other than
		// PERCIPITATION_IN returns mm unchanged and unrounded.
		case PERCIPITATION_IN:
			mm = Math.round((mm / 25.4) * 10) / 10f;
			break;
		}
		return mm;
	}

	/**
	 * Convert millimeter to your desired unit.
	 * 
	 * @param con
	 *            Context to fetch preferences from
	 * @param mm
	 *            Millimeter to convert
	 * @return converted unit
	 */
	public static String convertMillimeter(Context con, float mm) {
		String unit = PreferenceManager.getDefaultSharedPreferences(con)
				.getString("percipitationunit", "mm");
		// Only the exact stored value "inch" selects inches; any other value falls back to
		// millimetres. getPercipitationUnit uses the same test, so the value and its label stay in
		// step.
		if (unit.equals("inch")) {
			return Float.toString(convertMillimeter(PERCIPITATION_IN, mm));
		} else {
			return Float.toString(mm);
		}
	}

	/**
	 * Convert millimeter to your desired unit, rounding the converted value.
	 * 
	 * @param c
	 *            Units: 2: Inch, otherwise Millimeter
	 * @param mm
	 * @return converted value
	 */
	public static float convertMillimeterRound(int c, float mm) {

		switch (c) {
		case PERCIPITATION_IN:
			mm = Math.round((mm / 25.4) * 10) / 10f;
			break;
		default:
			// Rounds to a whole number but keeps it a float, e.g. 2.6 becomes 3.0 and 2.4 becomes
			// 2.0.
			mm = Math.round(mm);
		}

		return mm;
	}

	/**
	 * Convert millimeter to your desired unit, rounding the converted value.
	 * 
	 * @param con
	 *            Context to fetch preferences from
	 * @param mm
	 *            Millimeter to convert, will be converted to an integer
	 * @return converted unit
	 */
	public static String convertMillimeterRound(Context con, float mm) {
		String unit = PreferenceManager.getDefaultSharedPreferences(con)
				.getString("percipitationunit", "mm");
		if (unit.equals("inch")) {
			// Inches keep one decimal, while millimetres are printed as an integer, e.g. 2.6 mm
			// gives "3".
			return Float.toString(convertMillimeter(PERCIPITATION_IN, mm));
		} else {
			return Integer.toString(Math.round(mm));
		}
	}

	/**
	 * Fetches the percipitation unit in singular
	 * 
	 * @param con
	 *            Context to fetch preferences from
	 * @return Localized percipitation unit, prefixed with a space
	 */
	public static String getPercipitationUnit(Context con) {
		String unit = PreferenceManager.getDefaultSharedPreferences(con)
				.getString("percipitationunit", "mm");
		if (unit.equals("inch")) {
			return " " + con.getResources().getString(R.string.inches);
		} else {
			return " " + con.getResources().getString(R.string.mm);
		}
	}
	
	/**
	 * Convert meters to your desired unit.
	 * 
	 * @param c
	 *            Units: 2: Feet, otherwise Meter
	 * @param m
	 *            Meters to convert
	 * @return converted value
	 */
	public static int convertMeter(int c, float m) {
		int conv = 0;
		switch(c) {
		case HEIGHT_FT:
			// Uses 3.28083990 feet per metre, so 100 m gives 328 ft. Math.round on a double
			// returns a long, hence the cast.
			conv = (int) Math.round(m * 3.28083990);
			break;
		default:
			conv = Math.round(m);
		}
		return conv;
	}
	
	/**
	 * Convert meters to your desired unit, rounding the converted value.
	 * 
	 * @param con
	 *            Context to fetch preferences from
	 * @param m
	 *            Meters to convert
	 * @return converted unit
	 */
	public static int convertMeter(Context con, float m) {
		String unit = PreferenceManager.getDefaultSharedPreferences(con)
				.getString("heightunit", "m");
		// Only "ft" selects feet; getHeightUnit applies the same test to the label.
		if (unit.equals("ft")) {
			return convertMeter(HEIGHT_FT, m);
		} else {
			return Math.round(m);
		}
	}
	
	/**
	 * Fetches the height unit in singular
	 * 
	 * @param con
	 *            Context to fetch preferences from
	 * @return Localized height unit, prefixed with a space
	 */
	public static String getHeightUnit(Context con) {
		String unit = PreferenceManager.getDefaultSharedPreferences(con)
				.getString("heightunit", "m");
		if (unit.equals("ft")) {
			return " " + con.getResources().getString(R.string.ft);
		} else {
			return " " + con.getResources().getString(R.string.m);
		}
	}
	
	/**
	 * Convert MPS to your desired unit.
	 * 
	 * @param c
	 *            Units: 2: Miles per hour, 3: Km per hour, 4: Knots,
	 *            otherwise Meter per second
	 * @param m
	 *            Speed to convert
	 * @return converted speed
	 */
	public static int convertMeterPerSecond(int c, float m) {
		int conv = 0;
		switch (c) {
		// Factors per 1 m/s are 2.23693629 mph, 3.6 km/h and 1.94384449 knots. For 10 m/s this
		// gives 22, 36 and 19 after rounding.
		case WIND_MILES_PER_HOUR:
			conv = (int) Math.round((m * 2.23693629));
			break;
		case WIND_KM_PER_HOUR:
			conv = (int) Math.round((m * 3.6));
			break;
		case WIND_KNOTS:
			conv = (int) Math.round((m * 1.94384449));
			break;
		default:
			conv = Math.round(m);
		}
		return conv;
	}
	
	/**
	 * Fetches the wind unit in singular
	 * 
	 * @param con
	 *            Context to fetch preferences from
	 * @return Localized wind unit, prefixed with a space
	 */
	public static String getWindUnit(Context con) {
		String unit = PreferenceManager.getDefaultSharedPreferences(con)
				.getString("windunit", "mps");
		String string = "";
		// The stored codes are "mph", "kmt" and "knp"; anything else means metres per second.
		// convertMeterPerSecond(Context, float) must map the same codes, or the number and its
		// label disagree.
		if (unit.equals("mph")) {
			string = " " + con.getResources().getString(R.string.mph);
		} else if (unit.equals("kmt")) {
			string = " " + con.getResources().getString(R.string.kmh);
		} else if (unit.equals("knp")) {
			string = " " + con.getResources().getString(R.string.knots);
		} else {
			string = " " + con.getResources().getString(R.string.mps);
		}
		return string;
	}

	/**
	 * Convert meter per second to your desired unit.
	 * 
	 * @param con
	 *            Context to fetch settings from
	 * @param m
	 *            Speed to convert
	 * @return Converted speed
	 */
	public static int convertMeterPerSecond(Context con, float m) {
		int conv = 0;
		String unit = PreferenceManager.getDefaultSharedPreferences(con)
				.getString("windunit", "mps");
		// Maps the preference codes to the WIND_ constants, with the same fallback as getWindUnit.
		if (unit.equals("mph")) {
			conv = WIND_MILES_PER_HOUR;
		} else if (unit.equals("kmt")) {
			conv = WIND_KM_PER_HOUR;
		} else if (unit.equals("knp")) {
			conv = WIND_KNOTS;
		} else {
			conv = WIND_METER_PER_SECOND;
		}
		return convertMeterPerSecond(conv, m);
	}

	/**
	 * Returns default {@link Locale} object depending on the
	 * <strong>language</strong> string found in <code>strings.xml</code> file.
	 */
	public static Locale getDefaultLocale(Context con) {
		Locale locale = null;
		String lang = con.getResources().getString(R.string.yr_lang);

		if (lang.equalsIgnoreCase("no")) {
			locale = new Locale("nb", "NO");
		} else {
			locale = Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Returns an appropriate temperature unit using graphical form.
	 * 
	 * @param temp
	 *            Degrees celcius
	 * @return String
	 */
	public static String getDegrees(Context context, float temp) {
		return getDegrees(context, temp, DEGREE_LONG);
	}

	/**
	 * Returns an appropriate temperature unit depending on the
	 * <code>form</code> parameter.
	 * 
	 * @param context
	 *            Context to receive preferences from;
	 * @param temp
	 *            Celsius value to convert
	 * @param form
	 *            Values: <table><tr><td>1: Short form (Only degrees)</td></tr>
	 *            <tr><td>2: Long form (degrees and unit symbol)</td></tr></table>
	 * @return String
	 */
	public static String getDegrees(Context context, float temp, int form) {
		StringBuilder string = null;

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pref.getBoolean("temperature_f", false)) {
			// Fahrenheit is truncated toward zero by the cast, while Celsius is rounded. For
			// example, 21.5 °C gives 70.7, shown as 70, and -20.5 °C gives -4.9, shown as -4.
			int t = (int) (32.0 + 9.0 * temp / 5.0);
			string = new StringBuilder(3);
			string.append(t);
			if (form == DEGREE_SHORT) {
				// The short form shows only the degree sign. The long form appends the
				// single-character Fahrenheit or Celsius symbol.
				string.append("\u00B0");
			} else {
				string.append("\u2109");
			}
		} else {
			string = new StringBuilder(3);
			string.append(Math.round(temp));
			if (form == DEGREE_SHORT) {
				string.append("\u00B0");
			} else {
				string.append("\u2103");
			}
		}

		return string.toString();
	}

	/**
	 * Returns the latitude of the last known network location.
	 * 
	 * @param con
	 *            Context used to get Locations from
	 * @return Last known latitude, or 0 if none is known
	 */
	public static double getLastLat(Context con) {
		LocationManager loc = (LocationManager) con
				.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is consulted. A missing fix returns 0, which is also a valid
		// latitude, so callers cannot tell the two apart.
		Location l = loc.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return l != null ? l.getLatitude() : 0;
	}

	/**
	 * Returns the longitude of the last known network location.
	 * 
	 * @param con
	 *            Context used to get Locations from
	 * @return Last known longitude, or 0 if none is known
	 */
	public static double getLastLon(Context con) {
		LocationManager loc = (LocationManager) con
				.getSystemService(Context.LOCATION_SERVICE);
		// Same rule as getLastLat: network provider only, and 0 when there is no fix.
		Location l = loc.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return l != null ? l.getLongitude() : 0;
	}

	/**
	 * Fills the database with Norway's places and the world's places, unless
	 * it is already filled or being filled.
	 * 
	 * @param con  Context to use for inserting to database
	 * 
	 */
	public static synchronized void fillDatabaseWithPlaces(Context con) {
		// The method is synchronized on Util, so other threads wait for the whole fill and then
		// find the database filled. The flag only stops a re-entrant call from the same thread.
		if (!databaseIsBeingFilledWithPlaces
				&& !ForecastManager.isDatabaseFilled(con)) {
			databaseIsBeingFilledWithPlaces = true;
			// If either fill throws, the flag stays true and later calls in this process never
			// retry.
			ForecastManager.fillDatabaseWithNorwayPlaces(con);
			ForecastManager.fillDatabaseWithWorldPlaces(con);
			databaseIsBeingFilledWithPlaces = false;
		}
	}

	public static synchronized void setupApplication(final Context con) {
	}

	/*
	 * Location listener that ignores all events.
	 */
	static LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}
	};

	/**
	 * Shows a dialog whose buttons only dismiss it. A null negativeButton leaves just the positive button.
	 * The context must be able to host a window, such as an Activity.
	 */
	public static void alert(Context context, String title, String desc,
			String positiveButton, String negativeButton) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(title);
		alert.setMessage(desc);

		alert.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		if (negativeButton != null) {
			alert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}

		alert.show();
	}

	/**
	 * Returns the place closest to the last known location of user
	 * 
	 * @param con  Context used to get Locations from
	 */
	public static Place getLastKnownPlace(Context con) {
		LocationManager lm = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);

		Location l = null;
		// Only enabled providers are considered. When there are none, or none has a fix, the
		// result is null.
		List<String> providers = lm.getProviders(true);

		/* Pick the most recent location among all enabled providers */
		for (int i = 0; i<providers.size(); i++) {
			String provider = providers.get(i); // Get current provider
			Location loc = lm.getLastKnownLocation(provider);
			// Keeps the newest fix by timestamp; when times are equal, the earlier provider in the
			// list wins.
			if (loc != null && (l == null || l.getTime() < loc.getTime())) {
				l = loc;
			}
		}

		Log.d(con, TAG, CLASS_TAG, "Utils last known location: " + l);
		
		// Returns null when no provider has a known location, without querying the database.
		return (l != null) ? ForecastManager.getClosestPlace(con, l.getLatitude(), l.getLongitude()) : null;
	}
	
	/**
	 * Linear scan. An empty array gives false, and a null array throws NullPointerException.
	 */
	public static boolean contains(final int[] arr, final int key) {
		boolean containsBoolean = false;
		
	    for (int val : arr) {
	    	if (val == key) {
	    		containsBoolean = true;
	    		break;
	    	}
	    }
	    
	    return containsBoolean;
	}
}
