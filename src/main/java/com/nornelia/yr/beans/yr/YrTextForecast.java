package com.nornelia.yr.beans.yr;

import com.nornelia.yr.beans.TextForecast;

/**
 * One downloaded text forecast. It holds what a stored one holds, so convert keeps it as it is.
 */
public class YrTextForecast extends TextForecast {
}
