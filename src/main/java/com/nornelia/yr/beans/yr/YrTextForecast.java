package com.nornelia.yr.beans.yr;

/**
 * One downloaded text forecast: the location name it is for, the period from-to, title and body.
 */
public class YrTextForecast {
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
		return "YrTextForecast{" +
				"name='" + name + '\'' +
				", from='" + from + '\'' +
				", to='" + to + '\'' +
				", title='" + title + '\'' +
				", body='" + body + '\'' +
				'}';
	}
}
