/*
 * Builds a details screen for one saved place. onCreate loads the place by the index in the intent
 * and fills header fields: type label, update times, sunrise, sunset and day length, altitude and
 * time zone. It then wires two link buttons, groups the tabular forecasts by calendar day into a
 * TreeMap and inflates one table per day, followed by text forecasts when the language is
 * Norwegian. The refresh menu item shows a progress dialog and downloads the matching place on a
 * background thread, converts it and saves it. The thread then messages the handler, which
 * relaunches the activity so onCreate reads the saved data.
 */
package com.nornelia.yr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nornelia.yr.beans.Forecast;
import com.nornelia.yr.beans.TabularForecast;
import com.nornelia.yr.beans.TextForecast;
import com.nornelia.yr.beans.yr.YrForecast;
import com.nornelia.yr.manager.ForecastManager;
import com.nornelia.yr.manager.Yr;
import com.nornelia.yr.util.DateTimeUtility;
import com.nornelia.yr.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Show a place and its forecasts
 */
public class ShowDetailsActivity2 extends Activity {

	/**
	 * TAG and CLASS_TAG are passed together to Log.d, so messages from this screen can be told
	 * apart.
	 */
	private final static String TAG = "Vaervarsel";
	private final static String CLASS_TAG = "ShowDetailsActivity2";

	/**
	 * Application context set in onCreate; it is used to create views and format values, and the
	 * refresh thread relies on onCreate having set it.
	 */
	Context context;
	/**
	 * The place being shown. The refresh thread matches stored forecasts against its id, and the
	 * overview button reads its link at click time.
	 */
	Forecast forecast;

	final static Integer TABULAR_VIEW = 1;

	/**
	 * Created only when refresh is chosen; the handler dismisses it, so the handler relies on a
	 * refresh having set it first.
	 */
	ProgressDialog dialog;

	/**
	 * One calendar day's group of tabular forecasts, keyed in onCreate by its yyyyMMdd string.
	 * date holds the from-time of the first forecast seen for that day and is used for the day
	 * heading.
	 */
	private class TabularDayForecast {
		Date date;
		ArrayList<TabularForecast> tabulars;

		/**
		 * The list is created on first use, so tabulars is null until the first add. onCreate
		 * always adds one forecast when it creates a group, so each stored group has at least one
		 * entry.
		 */
		void addTabular(TabularForecast tabForecast) {
			if (tabulars == null) {
				tabulars = new ArrayList<TabularForecast>();
			}
			tabulars.add(tabForecast);
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * dialog. It runs once the refresh thread finishes, whether or not the download succeeded.
	 * onCreate builds the details from stored data, so the screen starts again with the same
	 * intent to show what the refresh saved.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			startActivity(getIntent());
			finish();
		}
	};

	/**
	 * Static, so it is shared by every instance; each onCreate rewrites it from string resources.
	 */
	static String[] weekdayStrings = null;

	/**
	 * Static calendar shared by every instance. It is reset with setTime before each read and is
	 * only used on the main thread in onCreate.
	 */
	final static GregorianCalendar gregorianCalendar = new GregorianCalendar();

	@Override
	public void onCreate(Bundle icicle) {

		// Any exception while building the screen falls to the catch at the end and is logged,
		// leaving whatever views were filled so far.
		try {

			// Load weekday strings
			{
				// Index 0 is Sunday because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY
				// = 7 and the day loop subtracts one.
				weekdayStrings = new String[] { getResources().getText(R.string.sunday).toString(),
						getResources().getText(R.string.monday).toString(),
						getResources().getText(R.string.tuesday).toString(),
						getResources().getText(R.string.wednesday).toString(),
						getResources().getText(R.string.thursday).toString(),
						getResources().getText(R.string.friday).toString(),
						getResources().getText(R.string.saturday).toString() };
			}

			super.onCreate(icicle);

			context = this.getApplicationContext();

			// Index of the selected place from the intent
			long selectedIndex = getIntent().getLongExtra("selectedIndex", 0l);
			// The intent extra is a long narrowed to int; a missing extra gives index 0.
			forecast = ForecastManager.getForecastsForUserAsObjects(this, (int) selectedIndex);
			setTitle(getResources().getText(R.string.details_for) + " " + forecast.getName());
			setContentView(R.layout.details2);
			// The pattern has no zone, so text is read as local time in the device's default zone.
			// The same formatter parses sunrise, sunset and every forecast's from and to.
			final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			// Extracts the two-digit start hour of a forecast to choose between the day and night
			// symbol variants.
			final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
			// yyyyMMdd keys are fixed-width digit strings, so their string order equals date
			// order, which the TreeMap below relies on.
			final SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd");

			TextView navn = (TextView) findViewById(R.id.details_navn);
			TextView utstedt = (TextView) findViewById(R.id.details_utsted);
			TextView neste = (TextView) findViewById(R.id.details_neste);
			TextView soloppgang = (TextView) findViewById(R.id.details_soloppgang);
			TextView solnedgang = (TextView) findViewById(R.id.details_solnedgang);
			TextView dagen = (TextView) findViewById(R.id.details_dagen);
			TextView type = (TextView) findViewById(R.id.details_type);
			TextView moh = (TextView) findViewById(R.id.details_moh);
			TextView tidssone = (TextView) findViewById(R.id.details_tidssone);

			Button hourByhour = (Button) findViewById(R.id.details_button_hourByhour);
			Button overview = (Button) findViewById(R.id.details_button_overview);

			LinearLayout ll = (LinearLayout) findViewById(R.id.ooo);

			navn.setText(forecast.getName());

			int typeInt;
			// Exact, case-sensitive match of the stored type text. Several names share one label,
			// e.g. "Holme" and "Holme i sjø", and any text not listed gets the unknown label.
			if (forecast.getType().equals("Adressenamn")) {
				typeInt = R.string.layout_details_type_address;
			} else if (forecast.getType().equals("Annen kulturdetalj")) {
				typeInt = R.string.layout_details_type_culture;
			} else if (forecast.getType().equals("Bekk")) {
				typeInt = R.string.layout_details_type_bekk;
			} else if (forecast.getType().equals("Boligfelt")) {
				typeInt = R.string.layout_details_type_boligfelt;
			} else if (forecast.getType().equals("Bru")) {
				typeInt = R.string.layout_details_type_bridge;
			} else if (forecast.getType().equals("Bustadhus")) {
				typeInt = R.string.layout_details_type_bosted;
			} else if (forecast.getType().equals("By")) {
				typeInt = R.string.layout_details_type_city;
			} else if (forecast.getType().equals("Bygd")) {
				typeInt = R.string.layout_details_type_bygd;
			} else if (forecast.getType().equals("Bygg for jordbruk, fiske og fangst")) {
				typeInt = R.string.layout_details_type_bygg;
			} else if (forecast.getType().equals("Byområde")) {
				typeInt = R.string.layout_details_type_byomrade;
			} else if (forecast.getType().equals("Dal")) {
				typeInt = R.string.layout_details_type_dal;
			} else if (forecast.getType().equals("Dam")) {
				typeInt = R.string.layout_details_type_dam;
			} else if (forecast.getType().equals("Elv")) {
				typeInt = R.string.layout_details_type_elv;
			} else if (forecast.getType().equals("Ferjelem")) {
				typeInt = R.string.layout_details_type_ferje;
			} else if (forecast.getType().equals("Fjell")) {
				typeInt = R.string.layout_details_type_fjell;
			} else if (forecast.getType().equals("Fjellområde")) {
				typeInt = R.string.layout_details_type_fjell2;
			} else if (forecast.getType().equals("Fjord")) {
				typeInt = R.string.layout_details_type_fjord;
			} else if (forecast.getType().equals("Flyplass")) {
				typeInt = R.string.layout_details_type_airport;
			} else if (forecast.getType().equals("Forsamlingshus")) {
				typeInt = R.string.layout_details_type_house;
			} else if (forecast.getType().equals("Forskingsstasjon")) {
				typeInt = R.string.layout_details_type_station;
			} else if (forecast.getType().equals("Foss")) {
				typeInt = R.string.layout_details_type_foss;
			} else if (forecast.getType().equals("Fritidshus - hytte")) {
				typeInt = R.string.layout_details_type_hytte;
			} else if (forecast.getType().equals("Fyr")) {
				typeInt = R.string.layout_details_type_fyr;
			} else if (forecast.getType().equals("Fyrlykt")) {
				typeInt = R.string.layout_details_type_fyrlykt;
			} else if (forecast.getType().equals("Gamal busetjingsplass")) {
				typeInt = R.string.layout_details_type_bosettingsplass;
			} else if (forecast.getType().equals("Gard")) {
				typeInt = R.string.layout_details_type_gard;
			} else if (forecast.getType().equals("Gardsbruk")) {
				typeInt = R.string.layout_details_type_gardsbruk;
			} else if (forecast.getType().equals("Grend")) {
				typeInt = R.string.layout_details_type_grend;
			} else if (forecast.getType().equals("Holdeplass")) {
				typeInt = R.string.layout_details_type_holdeplass;
			} else if (forecast.getType().equals("Halvøy i sjø")) {
				typeInt = R.string.layout_details_type_halvoy;
			} else if (forecast.getType().equals("Haug")) {
				typeInt = R.string.layout_details_type_haug;
			} else if (forecast.getType().equals("Hei")) {
				typeInt = R.string.layout_details_type_hei;
			} else if (forecast.getType().equals("Holme")) {
				typeInt = R.string.layout_details_type_holme;
			} else if (forecast.getType().equals("Holme i sjø")) {
				typeInt = R.string.layout_details_type_holme;
			} else if (forecast.getType().equals("Hotell")) {
				typeInt = R.string.layout_details_type_hotell;
			} else if (forecast.getType().equals("Hyttefelt")) {
				typeInt = R.string.layout_details_type_hyttefelt;
			} else if (forecast.getType().equals("Innsjø")) {
				typeInt = R.string.layout_details_type_innsjo;
			} else if (forecast.getType().equals("Kommune")) {
				typeInt = R.string.layout_details_type_kommune;
			} else if (forecast.getType().equals("Kraftstasjon")) {
				typeInt = R.string.layout_details_type_kraftstasjon;
			} else if (forecast.getType().equals("Kyrkje")) {
				typeInt = R.string.layout_details_type_kirke;
			} else if (forecast.getType().equals("Landskapsområde")) {
				typeInt = R.string.layout_details_type_landskap;
			} else if (forecast.getType().equals("Li")) {
				typeInt = R.string.layout_details_type_li;
			} else if (forecast.getType().equals("Militært anlegg")) {
				typeInt = R.string.layout_details_type_militar;
			} else if (forecast.getType().equals("Nes")) {
				typeInt = R.string.layout_details_type_nes;
			} else if (forecast.getType().equals("Nes i sjø")) {
				typeInt = R.string.layout_details_type_nes;
			} else if (forecast.getType().equals("Pensjonat")) {
				typeInt = R.string.layout_details_type_pensjonat;
			} else if (forecast.getType().equals("Poststad")) {
				typeInt = R.string.layout_details_type_poststed;
			} else if (forecast.getType().equals("Religiøst bygg")) {
				typeInt = R.string.layout_details_type_religion;
			} else if (forecast.getType().equals("Serveringsstad")) {
				typeInt = R.string.layout_details_type_serveringssted;
			} else if (forecast.getType().equals("Seter (sel, støl)")) {
				typeInt = R.string.layout_details_type_seter;
			} else if (forecast.getType().equals("Setervoll")) {
				typeInt = R.string.layout_details_type_setervoll;
			} else if (forecast.getType().equals("Severdighet")) {
				typeInt = R.string.layout_details_type_severdighet;
			} else if (forecast.getType().equals("Skar")) {
				typeInt = R.string.layout_details_type_skar;
			} else if (forecast.getType().equals("Skog")) {
				typeInt = R.string.layout_details_type_skog;
			} else if (forecast.getType().equals("Skogområde")) {
				typeInt = R.string.layout_details_type_skogsomrade;
			} else if (forecast.getType().equals("Skule")) {
				typeInt = R.string.layout_details_type_skole;
			} else if (forecast.getType().equals("Slalåm- og utforbakke")) {
				typeInt = R.string.layout_details_type_alpin;
			} else if (forecast.getType().equals("Sluse")) {
				typeInt = R.string.layout_details_type_watergate;
			} else if (forecast.getType().equals("Stasjon")) {
				typeInt = R.string.layout_details_type_station2;
			} else if (forecast.getType().equals("Strand")) {
				typeInt = R.string.layout_details_type_beach;
			} else if (forecast.getType().equals("Strand i sjø")) {
				typeInt = R.string.layout_details_type_beach;
			} else if (forecast.getType().equals("Sund i sjø")) {
				typeInt = R.string.layout_details_type_sund;
			} else if (forecast.getType().equals("Tettbebyggelse")) {
				typeInt = R.string.layout_details_type_tettsted;
			} else if (forecast.getType().equals("Tettsted")) {
				typeInt = R.string.layout_details_type_tettsted;
			} else if (forecast.getType().equals("Tettstad")) {
				typeInt = R.string.layout_details_type_tettsted;
			} else if (forecast.getType().equals("Tjærn")) {
				typeInt = R.string.layout_details_type_tjern;
			} else if (forecast.getType().equals("Vatn")) {
				typeInt = R.string.layout_details_type_water;
			} else if (forecast.getType().equals("Turisthytte")) {
				typeInt = R.string.layout_details_type_turisthytte;
			} else if (forecast.getType().equals("Veg")) {
				typeInt = R.string.layout_details_type_vei;
			} else if (forecast.getType().equals("Vik")) {
				typeInt = R.string.layout_details_type_vik;
			} else if (forecast.getType().equals("Vik i sjø")) {
				typeInt = R.string.layout_details_type_vik;
			} else if (forecast.getType().equals("Våg")) {
				typeInt = R.string.layout_details_type_vag;
			} else if (forecast.getType().equals("Øy")) {
				typeInt = R.string.layout_details_type_oy;
			} else if (forecast.getType().equals("Øy i sjø")) {
				typeInt = R.string.layout_details_type_oy;
			} else if (forecast.getType().equals("Øygruppe i sjø")) {
				typeInt = R.string.layout_details_type_oygruppe;
			} else if (forecast.getType().equals("Ås")) {
				typeInt = R.string.layout_details_type_as;
			} else {
				typeInt = R.string.layout_details_type_unknown;
			}
			type.setText(getResources().getString(typeInt));

			try {
				// Both times are parsed before any text is set. A parse failure anywhere in this
				// block skips its remaining steps, so a bad sunrise leaves the update times shown
				// but the sun fields empty.
				long last = DateTimeUtility.parseIsoDate(forecast.getLastUpdated()).getTime();
				long next = DateTimeUtility.parseIsoDate(forecast.getNextUpdate()).getTime();

				// Shifts each time by minus the zone offset plus one hour. An offset of 60 minutes
				// gives -3,600,000 + 3,600,000, which is no change, while 120 minutes moves the
				// time back one hour.
				last += forecast.getTimezoneOffsetMinutes() * 60 * 1000 * -1 + 3600000;
				next += forecast.getTimezoneOffsetMinutes() * 60 * 1000 * -1 + 3600000;

				// The date part comes from the unshifted update object, and the clock part comes
				// from the shifted milliseconds above.
				utstedt.setText(DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_DAYMONTHYEAR, forecast.getLastUpdatedObject()) + " "
						+ DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, new Date(last)));
				neste.setText(DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_DAYMONTHYEAR, forecast.getNextUpdateObject()) + " "
						+ DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, new Date(next)));

				// Sunrise and sunset are parsed with the local formatter and shown without the
				// shift applied to the update times.
				Date up = isoDateFormat.parse(forecast.getSunrise());
				Date down = isoDateFormat.parse(forecast.getSunset());

				// Day length is sunset minus sunrise in milliseconds. For example, 06:30 to 18:45
				// is 44,100,000 ms, so hours = 12 and the remaining 900,000 ms becomes 15 minutes.
				long day = down.getTime() - up.getTime();
				int hours = (int) (day / 1000 / 3600);
				// Removes the whole hours so only the leftover milliseconds remain; the next line
				// turns them into minutes, dropping seconds.
				int minutes = (int) (day - hours * 3600 * 1000);
				minutes = minutes / 1000 / 60;

				soloppgang.setText(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, up));
				solnedgang.setText(DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOURMINUTES, down));
				dagen.setText(hours + " " + getResources().getText(R.string.hours_and) + " " + minutes + " " + getResources().getText(R.string.minutes));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Altitude is converted to the user's unit, and the unit label is appended directly
			// after the number.
			moh.setText(Util.convertMeter(context, forecast.getLocationAltitude()) + Util.getHeightUnit(context));

			tidssone.setText(forecast.getTimezoneId() + " UTC " + String.valueOf(forecast.getTimezoneOffsetMinutes() / 60));

			// Setup buttons
			if (forecast.getLinksOverview() != null) {
				// Both buttons depend on the same overview link. The hour-by-hour button opens a
				// copy with its host text replaced through replaceAll, whose first argument is a
				// regular expression. A null link disables both buttons.
				final String link = forecast.getLinksOverview().replaceAll("www.yr.no", "m.yr.no");
				hourByhour.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						startActivity(myIntent);
					}
				});
			} else {
				hourByhour.setEnabled(false);
			}

			if (forecast.getLinksOverview() != null) {
				overview.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Reads the link from the field at click time, unchanged, not the
						// rewritten copy.
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forecast.getLinksOverview()));
						startActivity(myIntent);
					}
				});
			} else {
				overview.setEnabled(false);
			}

			// Segment into days here
			if (forecast.getTabularForecasts() != null && forecast.getTabularForecasts().length > 0) {

				// Keyed by day string, so iterating the values later yields days in ascending date
				// order, whatever order the forecasts arrive in.
				TreeMap<String, TabularDayForecast> dayMap = new TreeMap<String, TabularDayForecast>();

				TabularForecast[] tabularForecasts = forecast.getTabularForecasts();

				// Group the forecasts by day
				for (int i = 0; i < tabularForecasts.length; i++) {
					TabularForecast tabularForecast = tabularForecasts[i];

					try {
						// A forecast whose from-time fails to parse is logged and left out; the
						// others still group.
						Date tabularDate = isoDateFormat.parse(tabularForecast.getFrom());
						String tabularDateString = dayKeyFormat.format(tabularDate);

						if (dayMap.get(tabularDateString) == null) {
							TabularDayForecast tabularDayForecast = new TabularDayForecast();
							tabularDayForecast.date = tabularDate;
							tabularDayForecast.addTabular(tabularForecast);
							dayMap.put(tabularDateString, tabularDayForecast);
						} else {
							TabularDayForecast tabularDayForecast = dayMap.get(tabularDateString);
							tabularDayForecast.addTabular(tabularForecast);
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// Can be empty if every from-time failed to parse, in which case no day tables are
				// added.
				if (dayMap.size() > 0) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					Iterator<TabularDayForecast> tabularDayForecastIterator = dayMap.values().iterator();

					while (tabularDayForecastIterator.hasNext()) {
						TabularDayForecast day = tabularDayForecastIterator.next();

						// Inflates one item per day, holding the heading and an empty table that
						// the loop below fills.
						View itemView = vi.inflate(R.layout.details_item_tab, null);
						TextView when = (TextView) itemView.findViewById(R.id.details_item_when);

						gregorianCalendar.setTime(day.date);
						// A Wednesday gives DAY_OF_WEEK 4, which is index 3, the wednesday string.
						String weekday = weekdayStrings[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1];
						when.setText(weekday + " " + DateTimeUtility.getDateFormat(context, DateTimeUtility.DATEFORMAT_DAYMONTHYEAR, day.date.getTime()));

						TableLayout table = (TableLayout) itemView.findViewById(R.id.details_item_tab_table);

						ArrayList<TabularForecast> tabulars = day.tabulars;
						// Each forecast adds three rows: time, temperature, symbol and name; then
						// wind; then precipitation and pressure. The blank first cell in the later
						// rows keeps them clear of the time column.
						for (int i = 0; i < tabulars.size(); i++) {

							TabularForecast tabularForecast = tabulars.get(i);

							// Line for time range, temp, icon and symbol name
							TableRow row = new TableRow(context);

							TextView column1 = new TextView(context);
							TextView column2 = new TextView(context);
							ImageView column13 = new ImageView(context);
							TextView column3 = new TextView(context);
							TextView column4 = new TextView(context);

							// Column1
							String timerange = null;
							// If either time fails to parse, timerange stays null and the first
							// cell shows no text.
							try {
								String fromTime = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, isoDateFormat.parse(tabularForecast.getFrom()));
								String toTime = DateTimeUtility.getTimeFormat(context, DateTimeUtility.TIMEFORMAT_HOUR, isoDateFormat.parse(tabularForecast.getTo()));
								timerange = fromTime + "-" + toTime + ":";
							} catch (ParseException e) {
								e.printStackTrace();
							}

							TableRow.LayoutParams timerangeLayout = new TableRow.LayoutParams();
							timerangeLayout.rightMargin = 10;
							timerangeLayout.gravity = Gravity.CENTER_VERTICAL;

							TableRow.LayoutParams symbolLayout = new TableRow.LayoutParams();
							// Fixed 29 by 29 size; LayoutParams sizes are in pixels.
							symbolLayout.width = 29;
							symbolLayout.height = 29;
							symbolLayout.gravity = Gravity.CENTER_VERTICAL;

							TableRow.LayoutParams txtLayout = new TableRow.LayoutParams();
							txtLayout.gravity = Gravity.CENTER_VERTICAL;

							// Symbol, day or night variant picked from the start hour
							int symbolInt = 0;
							{
								int symbol_number = ForecastManager.getSymbolNumber(context);
								try {
									// Defaults to 15, a day hour, if the from-time cannot be
									// parsed. Hours 0 to 5 and 18 to 23 pick the night suffix "n",
									// and 6 to 17 pick "d". For example, 05 gives "n", 12 gives
									// "d" and 18 gives "n".
									int hour = 15;
									try {
										hour = Integer.parseInt(hourFormat.format(isoDateFormat.parse(tabularForecast.getFrom())));
									} catch (ParseException e) {
										e.printStackTrace();
									}

									String dn;
									if (hour < 6) {
										dn = "n";
									} else if (hour > 17) {
										dn = "n";
									} else {
										dn = "d";
									}

									// Finds the drawable id by building a resource field name from
									// the symbol set number, the forecast's symbol and the suffix.
									// If no such field exists, symbolInt stays 0.
									symbolInt = R.drawable.class.getField("small_symbol_" + symbol_number + "_" + tabularForecast.getSymbol() + dn).getInt(null);
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (NoSuchFieldException e) {
									e.printStackTrace();
								}
							}

							column1.setLayoutParams(timerangeLayout);
							column2.setLayoutParams(txtLayout);
							column4.setLayoutParams(txtLayout);

							column1.setText(timerange);
							column2.setText(Util.getDegrees(context, tabularForecast.getTemperature()));
							column13.setImageDrawable(getResources().getDrawable(symbolInt));
							column13.setLayoutParams(symbolLayout);
							column4.setText(tabularForecast.getSymbolName());

							row.addView(column1);
							row.addView(column2);
							row.addView(column13);
							row.addView(column4);

							table.addView(row);

							// Line for wind
							row = new TableRow(context);

							column1 = new TextView(context);
							column2 = new TextView(context);
							// Span 3 lets the wind text cover the temperature, symbol and name
							// columns after the blank first cell.
							TableRow.LayoutParams windLayout = new TableRow.LayoutParams();
							windLayout.gravity = Gravity.CENTER_VERTICAL;
							windLayout.span = 3;

							// Wind speed is converted to the user's unit and printed as a float,
							// between the speed name and the direction name.
							column2.setText(tabularForecast.getWindSpeedName() + " (" + Float.toString(Util.convertMeterPerSecond(context, tabularForecast.getWindSpeed())) + Util.getWindUnit(context)
									+ ") " + getResources().getString(R.string.from) + " " + tabularForecast.getWindDirectionName());
							column2.setLayoutParams(windLayout);

							row.addView(column1);
							row.addView(column2);

							table.addView(row);

							// Line for precipitation and pressure
							row = new TableRow(context);

							column1 = new TextView(context);
							column2 = new TextView(context);
							column3 = new TextView(context);

							column2.setText(Util.convertMillimeter(context, tabularForecast.getPrecipitation()) + Util.getPercipitationUnit(context));
							// Pressure is rounded to a whole number before the unit is appended.
							column3.setText(Integer.toString(Math.round(tabularForecast.getPressure())) + " hPa");

							TableRow.LayoutParams perLayout = new TableRow.LayoutParams();
							perLayout.gravity = Gravity.CENTER_VERTICAL;
							// Precipitation spans the temperature and symbol columns, which leaves
							// pressure in the name column.
							perLayout.span = 2;
							column2.setLayoutParams(perLayout);
							column3.setLayoutParams(txtLayout);

							row.addView(column1);
							row.addView(column2);
							row.addView(column3);

							table.addView(row);
						}

						// Each finished day item is appended to the container, so days appear in
						// date order before any text forecasts.
						ll.addView(itemView);
					}
				}
			}

			// Text forecasts are only shown in Norwegian
			if (Util.getLang(this) == Util.LANGUAGE_NO) {
				TextForecast[] textForecasts = forecast.getTextForecasts();
				if (textForecasts != null && textForecasts.length > 0) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Each text forecast gets its own item, appended after the day tables in array
					// order, with a heading built from its name and title.
					for (int i = 0; i < textForecasts.length; i++) {
						TextForecast textForecast = textForecasts[i];

						View itemView = vi.inflate(R.layout.details_item_text, null);
						TextView tv = (TextView) itemView.findViewById(R.id.details_item_when);
						TextView tv2 = (TextView) itemView.findViewById(R.id.details_item_text);

						tv.setText(getResources().getText(R.string.forecast_for).toString() + " " + textForecast.getName() + " "
								+ getResources().getText(R.string.forecast_for_for).toString() + " " + textForecast.getTitle() + ":");

						tv2.setText(textForecast.getBody());
						ll.addView(itemView);
					}

				} else {
					// A null or empty array only logs a message; nothing is added to the screen.
					Log.d(context, TAG, CLASS_TAG, "No textforecast for details");
				}
			}

		} catch (Exception e) {
			// Catches everything from the build above; the screen keeps whatever was already set.
			Log.d(this, TAG, CLASS_TAG, e);
		}
	}

	// No menu is inflated
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	// Reaction to menu selection
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the refresh id is handled here. Every selection, refresh included, is also passed
		// on to the superclass.
		switch (item.getItemId()) {
		case R.id.refresh:
			// Indeterminate progress dialog that stays up until the handler dismisses it.
			dialog = ProgressDialog.show(ShowDetailsActivity2.this, "", getResources().getText(R.string.getting_last_forecast).toString(), true);
			dialog.show();

			// The download runs off the main thread. Its result reaches the screen only through
			// the database and the relaunch that the handler triggers.
			Thread refreshThread = new Thread() {
				public void run() {
					try {
						// Reloads all stored forecasts and refreshes only the first one whose id
						// matches the shown place; break ends the search there.
						Forecast forecasts[] = ForecastManager.getForecastsForUserAsObjects(context);
						long installationId = ForecastManager.getInstallationId(context);

						for (int j = 0; j < forecasts.length; ++j) {
							Forecast candidate = forecasts[j];

							if (candidate.getId() == forecast.getId()) {
								String url = Util.getUrl(context, candidate);

								// Download
								YrForecast yrForecast = Yr.getForecast(url, // Place in url form
										installationId, // Instance id
										Yr.UPDATE_TYPE_MANUAL,
										Util.getVersionName(context), // App version
										ForecastManager.getSymbolNumber(context), // Symbol version to use
										Util.getLastLat(context), Util.getLastLon(context), null);

								// A null download saves nothing, yet the handler still fires and
								// the screen reloads with the old data.
								if (yrForecast != null) {
									// Convert to our internal representation type
									ForecastManager.convert(yrForecast, candidate);
									ForecastManager.saveExistingForecastToDatabase(context, candidate);
								}
								break;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent after the try, so it runs on success, failure or no match alike, and
					// the dialog is always dismissed.
					handler.sendEmptyMessage(0);
				}
			};
			refreshThread.start();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * The shown activity becomes invisible
	 */
	@Override
	protected void onPause() {
		// Because every pause finishes the screen, opening a link from either button ends it too,
		// as does the handler's relaunch.
		super.onPause();

		// Do not go back to this activity from history
		finish();
	}
}
