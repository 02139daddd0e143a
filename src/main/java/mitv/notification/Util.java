/*
 * Defines the command codes and extra keys shared by the notification intents, and formats
 * notification times as text.
 */
package mitv.notification;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
	
	/**
	 * Command codes placed under COMMAND_KEY_IN_EXTRA to tell the service which action to take.
	 */
	public static final int MITV_ADD_NOTIFICATION_COMMAND_ID = 14;
	public static final int MITV_UPDATE_NOTIFICATION_COMMAND_ID = 15;
	public static final int MITV_REMOVE_NOTIFICATION_COMMAND_ID = 16;

	public static final String COMMAND_KEY_IN_EXTRA = "command";
	public static final String COMMAND_NOTIFICATION_KEY_IN_EXTRA = "notification";
	public static final String COMMAND_NOTIFICATION_REMOVE_KEY_IN_EXTRA = "notification_remove_key";
	
	public static String getCurrentFormattedTime() {
		return formatTime(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * The pattern gives 24-hour time followed by month/day/year, in the default time zone. A new
	 * formatter on each call means no SimpleDateFormat, which is not thread-safe, is shared.
	 */
	public static String formatTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MM/dd/yyyy");
		return sdf.format(date);
	}
	
	public static String formatTime(long when) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm MM/dd/yyyy");
		return sdf.format(new Date(when));
	}

}
