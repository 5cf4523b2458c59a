/*
 * Holds one location's forecast record as public mutable fields with matching getters and setters,
 * plus lists of TextForecast and TabularForecast entries. The two update-time setters also parse
 * their text through a shared formatter into epoch milliseconds, so the string and long forms stay
 * paired only when values go through those setters and not through the public fields. Each list is
 * created on its first add and reset to null by its clear method, and the array getters hand out
 * copies. There are two string forms: toString uses ArrayList formatting for the lists, while
 * toStringComplete builds its own.
 */
package com.nornelia.yr.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Forecast {
	/**
	 * Both update-time setters share this formatter. It has no zone set, so times are read in the
	 * JVM default time zone. DateFormat.parse(String) stops once the pattern is matched, so text
	 * after the seconds is ignored rather than rejected.
	 */
	private static final SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public int id;
	/**
	 * No setter touches these two flags, so they stay false unless callers assign the public
	 * fields directly.
	 */
	public boolean sun_never_rise=false;
	public boolean sun_never_set=false;
	public int norwayId;
	public int prioritet;

	public String sunrise;
	public String sunset;
	public String name;
	public String type;
	public String country;

	public String timezoneId;
	public int timezoneOffsetMinutes;

	public int locationAltitude;
	public float locationLat;
	public float locationLon;

	public String creditText;
	public String creditUrl;

	public String bokmal;
	public String engelsk;

	public String linksOverview;
	public String linksHourByHour;
	public String linksWeekend;
	public String linksLongTermForecast;
	public String linksRadar;

	public String lastUpdated;
	public String nextUpdate;

	/**
	 * These hold epoch milliseconds derived by the setters from lastUpdated and nextUpdate. Each
	 * stays 0 until a parse succeeds, and keeps its old value when a later parse fails or the
	 * string is set to null.
	 */
	public long lastUpdatedObject;
	public long nextUpdateObject;

	public boolean gpsForecast;

	/**
	 * This list is null until the first add and again after clear. The add methods never leave it
	 * empty.
	 */
	public ArrayList<TextForecast> textForecasts;

	public ArrayList<TabularForecast> tabularForecasts;

	public boolean isGpsForecast() {
		return gpsForecast;
	}

	public void setGpsForecast(boolean gpsForecast) {
		this.gpsForecast = gpsForecast;
	}

	/**
	 * Only 0 gives false, so 1, -1 or any other value gives true.
	 */
	public void setGpsForecast(int gps) {
		if(gps==0){
			setGpsForecast(false);
		}else{
			setGpsForecast(true);
		}
	}

	public int getNorwayId() {
		return norwayId;
	}


	public void setNorwayId(int norwayId) {
		this.norwayId = norwayId;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public String getCountry() {
		return country;
	}


	public void setCountry(String country) {
		this.country = country;
	}


	public String getTimezoneId() {
		return timezoneId;
	}


	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}


	public int getTimezoneOffsetMinutes() {
		return timezoneOffsetMinutes;
	}


	public void setTimezoneOffsetMinutes(int timezoneOffsetMinutes) {
		this.timezoneOffsetMinutes = timezoneOffsetMinutes;
	}


	public int getLocationAltitude() {
		return locationAltitude;
	}


	public void setLocationAltitude(int locationAltitude) {
		this.locationAltitude = locationAltitude;
	}


	public float getLocationLat() {
		return locationLat;
	}


	public void setLocationLat(float locationLat) {
		this.locationLat = locationLat;
	}


	public float getLocationLon() {
		return locationLon;
	}


	public void setLocationLon(float locationLon) {
		this.locationLon = locationLon;
	}


	public int getPrioritet() {
		return prioritet;
	}

	public void setPrioritet(int prioritet) {
		this.prioritet = prioritet;
	}

	public String getCreditText() {
		return creditText;
	}


	public void setCreditText(String creditText) {
		this.creditText = creditText;
	}


	public String getCreditUrl() {
		return creditUrl;
	}


	public void setCreditUrl(String creditUrl) {
		this.creditUrl = creditUrl;
	}

	public String getBokmal() {
		return bokmal;
	}


	public void setBokmal(String bokmal) {
		this.bokmal = bokmal;
	}


	public String getEngelsk() {
		return engelsk;
	}


	public void setEngelsk(String engelsk) {
		this.engelsk = engelsk;
	}


	public String getLinksOverview() {
		return linksOverview;
	}


	public void setLinksOverview(String linksOverview) {
		this.linksOverview = linksOverview;
	}


	public String getLinksHourByHour() {
		return linksHourByHour;
	}


	public void setLinksHourByHour(String linksHourByHour) {
		this.linksHourByHour = linksHourByHour;
	}


	public String getLinksWeekend() {
		return linksWeekend;
	}


	public void setLinksWeekend(String linksWeekend) {
		this.linksWeekend = linksWeekend;
	}


	public String getLinksLongTermForecast() {
		return linksLongTermForecast;
	}


	public void setLinksLongTermForecast(String linksLongTermForecast) {
		this.linksLongTermForecast = linksLongTermForecast;
	}


	public String getLinksRadar() {
		return linksRadar;
	}


	public void setLinksRadar(String linksRadar) {
		this.linksRadar = linksRadar;
	}


	/**
	 * Returns null when nothing was added since construction or the last clear. Otherwise it
	 * returns a new array copied from the list, so replacing slots in that array leaves the stored
	 * list unchanged.
	 */
	public TextForecast[] getTextForecasts() {
		TextForecast[] tf=null;
		if(textForecasts!=null){
			tf=new TextForecast[textForecasts.size()];
			textForecasts.toArray(tf);
		}

		return tf;
	}


	/**
	 * The list is created lazily, so a forecast with no entries keeps a null list and the getter
	 * returns null rather than an empty array.
	 */
	public void addTextForecasts(TextForecast textForecast) {
		if(textForecasts==null){
			textForecasts=new ArrayList<TextForecast>();
		}
		textForecasts.add(textForecast);
	}


	public TabularForecast[] getTabularForecasts() {
		TabularForecast[] tf=null;
		if(tabularForecasts!=null){
			tf=new TabularForecast[tabularForecasts.size()];
			tabularForecasts.toArray(tf);
		}

		return tf;
	}


	public void addTabularForecasts(TabularForecast tabularForecast) {
		if(tabularForecasts==null){
			tabularForecasts=new ArrayList<TabularForecast>();
		}
		tabularForecasts.add(tabularForecast);;
	}


	/**
	 * Unlike the other getters, this maps a null sunrise to the empty string, so callers can print
	 * or compare it without a null check; getSunset does the same.
	 */
	public String getSunrise() {
		return sunrise==null?"":sunrise;
	}


	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}


	public String getSunset() {
		return sunset==null?"":sunset;
	}


	public void setSunset(String sunset) {
		this.sunset = sunset;
	}


	public String getLastUpdated() {
		return lastUpdated;
	}


	/**
	 * Stores the text first, then parses it into lastUpdatedObject. A null argument clears the
	 * string but leaves the old millisecond value. An unparsable one only prints a stack trace, so
	 * the string and the number can then disagree.
	 */
	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
		if(lastUpdated!=null){
			try {
				lastUpdatedObject=sdf.parse(lastUpdated).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}


	public String getNextUpdate() {
		return nextUpdate;
	}


	/**
	 * Follows the same two steps as setLastUpdated, filling nextUpdateObject from nextUpdate.
	 */
	public void setNextUpdate(String nextUpdate) {
		this.nextUpdate = nextUpdate;
		if(nextUpdate!=null){
			try {
				nextUpdateObject=sdf.parse(nextUpdate).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Sets the list to null instead of emptying it, so the next add starts a new list and
	 * getTextForecasts returns null until then.
	 */
	public void clearTextForecasts() {
		textForecasts=null;
	}


	public void clearTabularForecasts() {
		tabularForecasts=null;
	}


	/**
	 * Lists print through ArrayList.toString, for example textForecasts=[a, b], or
	 * textForecasts=null when no list exists.
	 */
	public String toString(){
		return "Forecast{" +
				"id=" + id +
				", sun_never_rise=" + sun_never_rise +
				", sun_never_set=" + sun_never_set +
				", norwayId=" + norwayId +
				", prioritet=" + prioritet +
				", sunrise='" + sunrise + '\'' +
				", sunset='" + sunset + '\'' +
				", name='" + name + '\'' +
				", type='" + type + '\'' +
				", country='" + country + '\'' +
				", timezoneId='" + timezoneId + '\'' +
				", timezoneOffsetMinutes=" + timezoneOffsetMinutes +
				", locationAltitude=" + locationAltitude +
				", locationLat=" + locationLat +
				", locationLon=" + locationLon +
				", creditText='" + creditText + '\'' +
				", creditUrl='" + creditUrl + '\'' +
				", bokmal='" + bokmal + '\'' +
				", engelsk='" + engelsk + '\'' +
				", linksOverview='" + linksOverview + '\'' +
				", linksHourByHour='" + linksHourByHour + '\'' +
				", linksWeekend='" + linksWeekend + '\'' +
				", linksLongTermForecast='" + linksLongTermForecast + '\'' +
				", linksRadar='" + linksRadar + '\'' +
				", lastUpdated='" + lastUpdated + '\'' +
				", nextUpdate='" + nextUpdate + '\'' +
				", lastUpdatedObject=" + lastUpdatedObject +
				", nextUpdateObject=" + nextUpdateObject +
				", gpsForecast=" + gpsForecast +
				", textForecasts=" + textForecasts+
				", tabularForecasts=" + tabularForecasts +
				'}';
	}
	/**
	 * Builds each list's text by hand rather than with ArrayList formatting; a null list yields
	 * the word null.
	 */
	public String toStringComplete(){
		String textForecastsString=null;
		if(textForecasts!=null){
			textForecastsString="(";
			for(int i=0;i<textForecasts.size();i++){
				TextForecast tf=textForecasts.get(i);
				// Every element is prefixed with a comma, including the first, so elements a and b
				// give (,a,b) and an empty list gives ().
				textForecastsString+=","+tf;
			}
			textForecastsString+=")";
		}
		String tabularForecastsString=null;
		if(tabularForecasts!=null){
			tabularForecastsString="(";
			for(int i=0;i<tabularForecasts.size();i++){
				TabularForecast tf=tabularForecasts.get(i);
				tabularForecastsString+=","+tf;
			}
			tabularForecastsString+=")";
		}
		return "Forecast{" +
				"id=" + id +
				", sun_never_rise=" + sun_never_rise +
				", sun_never_set=" + sun_never_set +
				", norwayId=" + norwayId +
				", prioritet=" + prioritet +
				", sunrise='" + sunrise + '\'' +
				", sunset='" + sunset + '\'' +
				", name='" + name + '\'' +
				", type='" + type + '\'' +
				", country='" + country + '\'' +
				", timezoneId='" + timezoneId + '\'' +
				", timezoneOffsetMinutes=" + timezoneOffsetMinutes +
				", locationAltitude=" + locationAltitude +
				", locationLat=" + locationLat +
				", locationLon=" + locationLon +
				", creditText='" + creditText + '\'' +
				", creditUrl='" + creditUrl + '\'' +
				", bokmal='" + bokmal + '\'' +
				", engelsk='" + engelsk + '\'' +
				", linksOverview='" + linksOverview + '\'' +
				", linksHourByHour='" + linksHourByHour + '\'' +
				", linksWeekend='" + linksWeekend + '\'' +
				", linksLongTermForecast='" + linksLongTermForecast + '\'' +
				", linksRadar='" + linksRadar + '\'' +
				", lastUpdated='" + lastUpdated + '\'' +
				", nextUpdate='" + nextUpdate + '\'' +
				", lastUpdatedObject=" + lastUpdatedObject +
				", nextUpdateObject=" + nextUpdateObject +
				", gpsForecast=" + gpsForecast +
				", textForecasts=" + textForecastsString+
				", tabularForecasts=" + tabularForecastsString +
				'}';
	}


	/**
	 * Requires at least one text forecast added since construction or the last clear; otherwise
	 * the null list makes this throw NullPointerException. tabularForecastsToString has the same
	 * rule.
	 */
	public String textForecastsToString() {
		return textForecasts.toString();
	}


	public String tabularForecastsToString() {
		return tabularForecasts.toString();
	}

	/**
	 * Returns the value parsed by setLastUpdated, or 0 if no parse has succeeded yet.
	 */
	public long getLastUpdatedObject() {
		return lastUpdatedObject;
	}
	public long getNextUpdateObject() {
		return nextUpdateObject;
	}

}
