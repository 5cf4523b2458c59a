/*
 * Pairs a display label with package and class names. Sorting orders entries by the label's text,
 * and the two static helpers turn one array into index-aligned label and value arrays.
 */
package com.nornelia.yr.beans;

public class ApplicationBean implements Comparable<ApplicationBean>{
	public CharSequence label;
	public String packageName,className;

	@Override
	public int compareTo(ApplicationBean another) {
		return label.toString().compareTo(another.label.toString());
	}

	public static CharSequence[] getLabels(ApplicationBean[] ab) {
		CharSequence[] list=new CharSequence[ab.length];
		for(int i=0;i<ab.length;i++)
			list[i]=ab[i].label;
		return list;
	}

	public static CharSequence[] getValues(ApplicationBean[] ab) {
		CharSequence[] list=new CharSequence[ab.length];
		for(int i=0;i<ab.length;i++)
			list[i]=ab[i].packageName+"|"+ab[i].className;
		return list;
	}

}
