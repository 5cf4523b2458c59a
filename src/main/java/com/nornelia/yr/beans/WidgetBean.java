/*
 * Plain holder of three public int fields with no behaviour.
 */
package com.nornelia.yr.beans;

public class WidgetBean {
	public int id;
	public int type;
	public int forecast;
}
