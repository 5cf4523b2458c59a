/*
 * Holds one forecast behind private fields, each with a getter and a setter. It has the same shape
 * as Forecast, plus two geobase strings and an XML source link. Nothing is derived here: sunrise,
 * sunset and the two update times stay as raw strings, and the sun getters return null unchanged.
 * The YrTextForecast and YrTabularForecast lists are created on their first add and exposed only
 * as array copies, so building an instance means calling the setters and add methods one at a
 * time.
 */
package com.nornelia.yr.beans.yr;

import java.util.ArrayList;
import java.util.Arrays;

public class YrForecast {
	private String sunrise;
	private String sunset;
	/**
	 * Both flags default to false and change only through their setters.
	 */
	private boolean sun_never_rise;
	private boolean sun_never_set;

	private String name;
	private String type;
	private String country;

	private String timezoneId;
	private int timezoneOffsetMinutes;

	private int locationAltitude;
	private float locationLat;
	private float locationLon;

	/**
	 * These are free-form strings that are only stored by their setters and printed by toString.
	 */
	private String locationGeobase;
	private String locationGeobaseId;

	private String creditText;
	private String creditUrl;

	private String linksXmlSource;
	private String linksOverview;
	private String linksHourByHour;
	private String linksWeekend;
	private String linksLongTermForecast;
	private String linksRadar;

	/**
	 * Kept as given text; unlike in Forecast, no millisecond value is derived from them here.
	 */
	private String lastUpdated;
	private String nextUpdate;

	/**
	 * Null until the first addTextForecasts call. There is no clear method, so once created the
	 * list only grows.
	 */
	private ArrayList<YrTextForecast> textForecasts;

	private ArrayList<YrTabularForecast> tabularForecasts;


	public boolean isSun_never_rise() {
		return sun_never_rise;
	}


	public void setSun_never_rise(boolean sun_never_rise) {
		this.sun_never_rise = sun_never_rise;
	}


	public boolean isSun_never_set() {
		return sun_never_set;
	}


	public void setSun_never_set(boolean sun_never_set) {
		this.sun_never_set = sun_never_set;
	}


	/**
	 * Returns null when unset, whereas Forecast.getSunrise maps null to the empty string; code
	 * copying between the two types must allow for that.
	 */
	public String getSunrise() {
		return sunrise;
	}


	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}


	public String getSunset() {
		return sunset;
	}


	public void setSunset(String sunset) {
		this.sunset = sunset;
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


	public String getLocationGeobase() {
		return locationGeobase;
	}


	public void setLocationGeobase(String locationGeobase) {
		this.locationGeobase = locationGeobase;
	}


	public String getLocationGeobaseId() {
		return locationGeobaseId;
	}


	public void setLocationGeobaseId(String locationGeobaseId) {
		this.locationGeobaseId = locationGeobaseId;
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


	public String getLinksXmlSource() {
		return linksXmlSource;
	}


	public void setLinksXmlSource(String linksXmlSource) {
		this.linksXmlSource = linksXmlSource;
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


	public String getLastUpdated() {
		return lastUpdated;
	}


	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}


	public String getNextUpdate() {
		return nextUpdate;
	}


	public void setNextUpdate(String nextUpdate) {
		this.nextUpdate = nextUpdate;
	}


	/**
	 * Returns null if nothing was added, otherwise a new array of the current entries in insertion
	 * order. Replacing slots in that array does not change the stored list, though the entries
	 * themselves are shared.
	 */
	public YrTextForecast[] getTextForecasts() {
		YrTextForecast[] tf=null;
		if(textForecasts!=null){
			tf=new YrTextForecast[textForecasts.size()];
			textForecasts.toArray(tf);
		}

		return tf;
	}


	/**
	 * The list is created on first use, so a null result from the getter means no entry was ever
	 * added rather than an empty list.
	 */
	public void addTextForecasts(YrTextForecast textForecast) {
		if(textForecasts==null){
			textForecasts=new ArrayList<YrTextForecast>();
		}
		textForecasts.add(textForecast);
	}


	public YrTabularForecast[] getTabularForecasts() {
		YrTabularForecast[] tf=null;
		if(tabularForecasts!=null){
			tf=new YrTabularForecast[tabularForecasts.size()];
			tabularForecasts.toArray(tf);
		}

		return tf;
	}


	/**
	 * Uses the same lazy creation as addTextForecasts for the tabular entries; duplicates and
	 * nulls are appended as given.
	 */
	public void addTabularForecasts(YrTabularForecast tabularForecast) {
		if(tabularForecasts==null){
			tabularForecasts=new ArrayList<YrTabularForecast>();
		}
		tabularForecasts.add(tabularForecast);;
	}

	/**
	 * Uses Forecast{ as the prefix, the same text Forecast.toString uses, so log lines from the
	 * two types are told apart only by fields such as locationGeobase.
	 */
	@Override
	public String toString() {
		return "Forecast{" +
				"sunrise=" + sunrise +
				", sunset=" + sunset +
				", name='" + name + '\'' +
				", type='" + type + '\'' +
				", country='" + country + '\'' +
				", timezoneId='" + timezoneId + '\'' +
				", timezoneOffsetMinutes=" + timezoneOffsetMinutes +
				", locationAltitude=" + locationAltitude +
				", locationLat=" + locationLat +
				", locationLon=" + locationLon +
				", locationGeobase='" + locationGeobase + '\'' +
				", locationGeobaseId=" + locationGeobaseId +
				", creditText='" + creditText + '\'' +
				", creditUrl='" + creditUrl + '\'' +
				", linksXmlSource='" + linksXmlSource + '\'' +
				", linksOverview='" + linksOverview + '\'' +
				", linksHourByHour='" + linksHourByHour + '\'' +
				", linksWeekend='" + linksWeekend + '\'' +
				", linksLongTermForecast='" + linksLongTermForecast + '\'' +
				", linksRadar='" + linksRadar + '\'' +
				", lastUpdated=" + lastUpdated +
				", nextUpdate=" + nextUpdate +
				", textForecasts=" + (textForecasts == null ? null : Arrays.asList(textForecasts)) +
				", tabularForecasts=" + (tabularForecasts == null ? null : Arrays.asList(tabularForecasts)) +
				'}';
	}
}
