package com.nornelia.yr.beans.yr;

/**
 * One downloaded tabular forecast period, with the units the temperature and pressure came in.
 */
public class YrTabularForecast {
	private String from;
	private String to;
	private int period;

	private int symbol;
	private String symbolName;

	private float precipitation;

	private float windDirectionDeg;
	private String windDirectionCode;
	private String windDirectionName;
	private float windSpeed;
	private String windSpeedName;

	private float temperature;
	private String temperatureUnit;
	private float pressure;
	private String pressureUnit;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public int getSymbol() {
		return symbol;
	}

	public void setSymbol(int symbol) {
		this.symbol = symbol;
	}

	public String getSymbolName() {
		return symbolName;
	}

	public void setSymbolName(String symbolName) {
		this.symbolName = symbolName;
	}

	public float getPrecipitation() {
		return precipitation;
	}

	public void setPrecipitation(float precipitation) {
		this.precipitation = precipitation;
	}

	public float getWindDirectionDeg() {
		return windDirectionDeg;
	}

	public void setWindDirectionDeg(float windDirectionDeg) {
		this.windDirectionDeg = windDirectionDeg;
	}

	public String getWindDirectionCode() {
		return windDirectionCode;
	}

	public void setWindDirectionCode(String windDirectionCode) {
		this.windDirectionCode = windDirectionCode;
	}

	public String getWindDirectionName() {
		return windDirectionName;
	}

	public void setWindDirectionName(String windDirectionName) {
		this.windDirectionName = windDirectionName;
	}

	public float getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}

	public String getWindSpeedName() {
		return windSpeedName;
	}

	public void setWindSpeedName(String windSpeedName) {
		this.windSpeedName = windSpeedName;
	}

	public float getTemperature() {
		return temperature;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public void setTemperatureUnit(String temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}

	public float getPressure() {
		return pressure;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public void setPressureUnit(String pressureUnit) {
		this.pressureUnit = pressureUnit;
	}

	@Override
	public String toString() {
		return "YrTabularForecast{" +
				"from='" + from + '\'' +
				", to='" + to + '\'' +
				", period=" + period +
				", symbol=" + symbol +
				", symbolName='" + symbolName + '\'' +
				", precipitation=" + precipitation +
				", windDirectionDeg=" + windDirectionDeg +
				", windDirectionCode='" + windDirectionCode + '\'' +
				", windDirectionName='" + windDirectionName + '\'' +
				", windSpeed=" + windSpeed +
				", windSpeedName='" + windSpeedName + '\'' +
				", temperature=" + temperature + " " + temperatureUnit +
				", pressure=" + pressure + " " + pressureUnit +
				'}';
	}
}
