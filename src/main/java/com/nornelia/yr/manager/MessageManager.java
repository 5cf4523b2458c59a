/*
 * Fetches the text messages for this app version from a web server, stores them through
 * ForecastManager and picks which stored message is due to be shown. downloadMessages reads the
 * stored messages before deleting them, because the last-shown times of daily and weekly messages
 * carry over to the new ones. It then records the download time in the default shared preferences.
 * getMessageToShow compares those shown times with the clock and updates them through
 * ForecastManager when it returns a daily or weekly message.
 */
package com.nornelia.yr.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.nornelia.yr.Util;
import com.nornelia.yr.beans.Message;
import com.nornelia.yr.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

public class MessageManager {
	/**
	 * Preference key holding the time in milliseconds of the last completed download.
	 */
	public static final String LAST_DOWNLOADED = "messagesDownloaded";

	private static final String TAG = "Vaervarsel";
	private static final String TAG_CLASS = "MessageManager";
	/**
	 * Part of the message file name, next to the app version.
	 */
	private static final String messageKind = "free";

	public static void downloadMessages(Context context) {
		//downloads the messages
		// 1. Get last shown message, so that we remember when daily and weekly was shown
		long lastShownWeekly = 0;
		long lastShownDaily = 0;
		Log.d(context, TAG, TAG_CLASS, "Downloading messages");

		Message[] lastMessage = ForecastManager.getMessages(context);
		if (lastMessage != null && lastMessage.length > 0) {
			for (int i = 0; i < lastMessage.length; i++) {
				Message thisMessage = lastMessage[i];
				// If several stored messages share a type, the last one in the array sets the
				// carried-over time; a type with no stored message keeps 0.
				switch (thisMessage.messagetype) {
					case Message.MESSAGE_TYPE_DAILY:
						lastShownDaily = thisMessage.shown;
						break;
					case Message.MESSAGE_TYPE_WEEKLY:
						lastShownWeekly = thisMessage.shown;
						break;
				}
			}
		}

		//2. Download the new messages. A failed download returns before step 3, keeping the old
		// messages and the old download time, so the next update tries again.
		String currentVersion = "0";
		// Without a context the version 0 goes into the file name.
		if (context != null) {
			currentVersion = Util.getVersionName(context);
		}
		String message = "";
		// Taken once before the download, so every message saved in this run gets the same
		// downloaded time.
		long mess_downloaded = System.currentTimeMillis();
		String URLs = "http://www.mirror.example/yr/msg_" + messageKind + "_" + currentVersion + ".txt";
		URL url;
		try {
			url = new URL(URLs);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			try {
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					message += inputLine + "\n";
				}
			}
			finally {
				in.close();
			}
		}
		catch (UnknownHostException uhe) {
			// Fall back to the server's IP address when the host name can't be resolved
			URLs = "http://203.0.113.10/yr/msg_" + messageKind + "_" + currentVersion + ".txt";
			try {
				url = new URL(URLs);
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				try {
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						message += inputLine + "\n";
					}
				}
				finally {
					in.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Log.d(context, TAG, TAG_CLASS, "downloaded: "+message);

		//3. Delete existing messages
		ForecastManager.deleteMessages(context);

		//4. Save them in the database
		try {
			// The text is read as pairs of lines: a type line starting with d, w or a, then the
			// message. For "d\nHello\nw\nTip\n" the split gives four parts and two messages, daily
			// Hello and weekly Tip. With an odd count, splitMessage[i + 1] throws on the last
			// pair, and the inner catch logs it and moves on. Text of one character or less is not
			// parsed.
			if (message.length() > 1) {
				String splitMessage[] = message.split("\n");
				int i = 0;
				for (i = 0; i < splitMessage.length; i += 2) {
					try {
						Message newMessage = new Message();
						newMessage.downloaded = mess_downloaded;
						newMessage.message = splitMessage[i + 1];
						if (splitMessage[i].startsWith("d")) {
							newMessage.messagetype = Message.MESSAGE_TYPE_DAILY;
							newMessage.shown = lastShownDaily;
						}
						else if (splitMessage[i].startsWith("w")) {
							newMessage.messagetype = Message.MESSAGE_TYPE_WEEKLY;
							newMessage.shown = lastShownWeekly;
						}
						else if (splitMessage[i].startsWith("a")) {
							// Always messages get no carried-over time because they are returned
							// without a time check; a type line starting with any other letter
							// still saves the message, with messagetype not set here.
							newMessage.messagetype = Message.MESSAGE_TYPE_ALWAYS;
						}
						ForecastManager.saveMessage(context, newMessage);
					}
					catch (Exception e) {
					    Log.d(context, TAG, TAG_CLASS, "failed: "+splitMessage[i]);
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Written even when no message was parsed, but not after a failed download, since those
		// paths return earlier.
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = myPrefs.edit();
		editor.putLong(LAST_DOWNLOADED, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Returns the first due message in stored order, so an always message ahead of others hides
	 * them. A weekly message is due when shown is 0 or older than a week: shown 8 days ago is
	 * before now minus 7 days, so it is returned and its shown time updated. Daily works the same
	 * with one day. Null means nothing is due.
	 */
	public static Message getMessageToShow(Context context) {
		Log.d(context, TAG, TAG_CLASS, "getMessageToShow");
		Message[] messages = ForecastManager.getMessages(context);
		if (messages != null)
			Log.d(context, TAG, TAG_CLASS, "Messages-length: "+messages.length);

		if (messages != null && messages.length > 0) {
			long oneWeekAgo = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
			long oneDayAgo = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
			for (int i = 0; i < messages.length; i++) {
				Message thisMessage = messages[i];
				Log.d(context, TAG, TAG_CLASS, "Message:"+thisMessage);
				if (thisMessage.messagetype == Message.MESSAGE_TYPE_WEEKLY) {
					Log.d(context, TAG, TAG_CLASS, "Weekly ble vist sist: "+new Date(thisMessage.shown));
					Log.d(context, TAG, TAG_CLASS, "Weekly skal vises neste gang: "+new Date(thisMessage.shown+DateUtils.WEEK_IN_MILLIS));
				}
				else if (thisMessage.messagetype == Message.MESSAGE_TYPE_DAILY) {
					Log.d(context, TAG, TAG_CLASS, "Daily ble vist sist: "+new Date(thisMessage.shown));
					Log.d(context, TAG, TAG_CLASS, "Daily skal vises neste gang: "+new Date(thisMessage.shown+DateUtils.DAY_IN_MILLIS));
				}

				if (thisMessage.messagetype == Message.MESSAGE_TYPE_WEEKLY && (thisMessage.shown == 0 || thisMessage.shown < oneWeekAgo)) { //show
					ForecastManager.updateMessageShown(context, thisMessage.id);
					return thisMessage;
				}
				else if (thisMessage.messagetype == Message.MESSAGE_TYPE_DAILY && (thisMessage.shown == 0 || thisMessage.shown < oneDayAgo)) { //show
					ForecastManager.updateMessageShown(context, thisMessage.id);
					return thisMessage;
				}
				else if (thisMessage.messagetype == Message.MESSAGE_TYPE_ALWAYS) { //show
					return thisMessage;
				}
			}
		}
		return null;
	}

	public static void main(String[] args) {
		MessageManager.downloadMessages(null);
	}
}
