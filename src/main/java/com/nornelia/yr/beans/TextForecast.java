/*
 * Holds one text forecast as five strings that are set and read independently. Nothing is parsed
 * or validated, and toString lists all five for logging, printing null for any field never set.
 */
package com.nornelia.yr.beans;

/**
 * One stored text forecast of a place: a title and body for the period from-to.
 */
public class TextForecast {
	/**
	 * The name is stored apart from the title, and each setter takes whatever it is given, null
	 * included.
	 */
	private String name;
	private String from;
	private String to;
	private String title;
	private String body;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toString() {
		return "TextForecast{" +
				"name='" + name + '\'' +
				", from='" + from + '\'' +
				", to='" + to + '\'' +
				", title='" + title + '\'' +
				", body='" + body + '\'' +
				'}';
	}
}
