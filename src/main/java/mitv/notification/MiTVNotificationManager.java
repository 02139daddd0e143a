/*
 * Posts and removes notifications by sending command intents to a system UI service. Each
 * notification is identified by a key built from the caller's package name and an id.
 */
package mitv.notification;

import android.content.Context;
import android.content.Intent;

public class MiTVNotificationManager {
	
	private static final String TAG = "MiTVNotificationManager";
	
	private Context mContext;
	
	public MiTVNotificationManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Overwrites the item's key and id, so a later cancel with the same id produces the same key.
	 */
	public void notify(int id, NotificationItem notification) {
		notification.key = getKey(mContext.getPackageName(), id);
		notification.id = id;
		Intent intent = new Intent();
		intent.putExtra(Util.COMMAND_KEY_IN_EXTRA, Util.MITV_ADD_NOTIFICATION_COMMAND_ID);
		intent.putExtra(Util.COMMAND_NOTIFICATION_KEY_IN_EXTRA, notification);
		sendCommand(intent);
	}
	
	public void cancel(int id) {
		Intent intent = new Intent();
		intent.putExtra(Util.COMMAND_KEY_IN_EXTRA, Util.MITV_REMOVE_NOTIFICATION_COMMAND_ID);
		intent.putExtra(Util.COMMAND_NOTIFICATION_REMOVE_KEY_IN_EXTRA, getKey(mContext.getPackageName(), id));
		sendCommand(intent);
	}
	
	/**
	 * Names an explicit component, so only that service receives the command.
	 */
	private void sendCommand(Intent intent) {
		intent.setAction("com.xiaomi.mitv.systemui.MiTVSystemUIService");
		intent.setClassName("com.xiaomi.mitv.systemui", "com.xiaomi.mitv.systemui.MiTVSystemUIService");
		mContext.startService(intent);
	}
	
	/**
	 * For example, package "com.example.app" with id 3 gives "{pkg:com.example.app}{id:3}".
	 */
	private String getKey(String pkg, int id) {
		return "{pkg:" + pkg + "}{id:" + id + "}";
	}
}
