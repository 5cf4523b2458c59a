/*
 * Adds two unit strings to a downloaded period. They can only be set, and because convert passes
 * the object itself to addTabularForecasts, they stay with it.
 */
package com.nornelia.yr.beans.yr;

import com.nornelia.yr.beans.TabularForecast;

/**
 * One downloaded tabular forecast period, with the units the temperature and pressure came in.
 * The rest is what a stored period holds, so convert keeps it as it is.
 */
public class YrTabularForecast extends TabularForecast {
	private String temperatureUnit;
	private String pressureUnit;

	public void setTemperatureUnit(String temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}

	public void setPressureUnit(String pressureUnit) {
		this.pressureUnit = pressureUnit;
	}
}
