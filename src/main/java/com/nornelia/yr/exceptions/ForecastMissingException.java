/*
 * A checked exception whose message names the widget and the forecast it has lost.
 */
package com.nornelia.yr.exceptions;

import com.nornelia.yr.beans.WidgetBean;

/**
 * Thrown by the widget layout builders when the forecast a widget shows is no longer stored. The
 * providers answer it with their missing-forecast layout.
 */
public class ForecastMissingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ForecastMissingException(WidgetBean widget) {
		// With widget.forecast 7 and widget.id 12 the message reads "Forecast 7 missing for widget
		// 12".
		super("Forecast " + widget.forecast + " missing for widget " + widget.id);
	}
}
