/*
 * Plain holder for one message: its text, an id, an int type code with three named constant values
 * 0, 1 and 2, and two long fields named downloaded and shown.
 */
package com.nornelia.yr.beans;

public class Message {
	public static final int MESSAGE_TYPE_DAILY=0;
	public static final int MESSAGE_TYPE_WEEKLY=1;
	public static final int MESSAGE_TYPE_ALWAYS=2;
	public long downloaded;
	public long id;
	public long shown;
	public int messagetype;
	public String message;


	@Override
	public String toString() {
		return "Message{" +
				"downloaded=" + downloaded +
				", id=" + id +
				", shown=" + shown +
				", messagetype=" + messagetype +
				", message='" + message + '\'' +
				'}';
	}
}
