/*
 * Describes one notification as a parcelable value that travels to the system UI service inside an
 * intent. Builder collects the title, description, icons, intents and options, and build copies
 * them into a new item; MiTVNotificationManager.notify then fills in the key and id. The parcel
 * layout writes each nullable field behind an int flag, 1 when the field is present and 0 when it
 * is null. The Parcel constructor reads the same sequence, so the two must change together. An
 * existing item can take on a newer item's values through updateToItem and can fire its pending
 * intents.
 */
package mitv.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class NotificationItem implements Parcelable {
	
	/**
	 * Priority values; Builder defaults to PRIORITY_SHOW_WHEN_STATUS_BAR_VISIBLE.
	 */
	public static final int PRIORITY_NOT_SHOW = -1;
	public static final int PRIORITY_SHOW_ALWAYS = 0;
	public static final int PRIORITY_SHOW_WHEN_STATUS_BAR_VISIBLE = 1;
	
	/**
	 * A bit for the flags field; set it with setFlags or addFlag.
	 */
	public static final int FLAG_STAY_ALWAYS = 0x2;
	
	/**
	 * Keys under which the bundle may carry tick settings, each paired with a default below;
	 * TICK_DEFAULT_INTERVAL evaluates to 60000.
	 */
	public static final String TICK_BUNDLE_SHOW_TIME_KEY = "tick_showtime";
	public static final String TICK_BUNDLE_INTERVAL_KEY = "tick_interval";
	public static final String TICK_BUNDLE_COUNT_KEY = "tick_count";
	
	public static final int TICK_DEFAULT_SHOW_TIME = 10000;
	public static final int TICK_DEFAULT_INTERVAL = 1 * 1000 * 60;
	public static final int TICK_DEFAULT_COUNT = 1;

	/**
	 * Package-private; Builder.build is the caller shown here.
	 */
	NotificationItem(String key, int id, CharSequence title,
			CharSequence description, int priority, CharSequence pkg,
			int number, long when, int flags, CharSequence tag,
			PendingIntent contentIntent, PendingIntent deleteIntent,
			Bitmap smallIcon, Bitmap largeIcon, CharSequence tickerText,
			Uri sound, Bundle bundle) {
		this.key = key;
		this.id = id;
		this.title = title;
		this.description = description;
		this.priority = priority;
		this.pkg = pkg;
		this.number = number;
		this.when =	when;
		this.flags = flags;
		this.tag = tag;
		this.contentPendingIntent = contentIntent;
		this.deletePendingIntent = deleteIntent;
		this.smallIcon = smallIcon;
		this.largeIcon = largeIcon;
		this.tickerText = tickerText;
		this.sound = sound;
		this.bundle = bundle; 
	}
	
	/**
	 * Reads the fields in writeToParcel's order, and a 0 flag leaves the field null. Reading out
	 * of order would misplace every later field.
	 */
	public NotificationItem(Parcel parcel) {
		if (parcel.readInt() != 0){
			key = parcel.readString();
		}
		
		id = parcel.readInt();
		
		if (parcel.readInt() != 0) {
			title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
		}

		if (parcel.readInt() != 0) {
			description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
		}

		priority = parcel.readInt();

		if (parcel.readInt() != 0) {
			pkg = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
		}

		number = parcel.readInt();
		when = parcel.readLong();
		flags = parcel.readInt();

		if (parcel.readInt() != 0) {
			tag = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
		}
		
		if (parcel.readInt() != 0) {
			contentPendingIntent = PendingIntent.CREATOR.createFromParcel(parcel);
		}
		
		if (parcel.readInt() != 0) {
			deletePendingIntent = PendingIntent.CREATOR.createFromParcel(parcel);
		}

		if (parcel.readInt() != 0) {
			smallIcon = Bitmap.CREATOR.createFromParcel(parcel);
		}

		if (parcel.readInt() != 0) {
			largeIcon = Bitmap.CREATOR.createFromParcel(parcel);
		}
		
		if (parcel.readInt() != 0) {
			tickerText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
		}		

		if (parcel.readInt() != 0) {
			sound = Uri.CREATOR.createFromParcel(parcel);
		}
		
		// readBundle returns null when a null bundle was written, so the bundle needs no flag.
		bundle = parcel.readBundle();
	}
	
	/**
	 * Uses Util's pattern for the time.
	 */
	public CharSequence getTimeText() {
		return Util.formatTime(when);
	}
	
	private static final CharSequence TAG = NotificationItem.class.getSimpleName();
	
	/**
	 * Copies every field by reference, so afterwards both items share the same bitmaps, intents
	 * and bundle.
	 */
	public void updateToItem(NotificationItem toBe) {
		key = toBe.key;
		id = toBe.id;
		title = toBe.title;
		description = toBe.description;
		priority = toBe.priority;
		pkg = toBe.pkg;
		number = toBe.number;
		when = toBe.when;
		flags = toBe.flags;
		tag = toBe.tag;
		contentPendingIntent = toBe.contentPendingIntent;
		deletePendingIntent = toBe.deletePendingIntent;
		smallIcon = toBe.smallIcon;
		largeIcon = toBe.largeIcon;
		tickerText = toBe.tickerText;
		sound = toBe.sound;
		bundle = toBe.bundle;
	}
	
	public String getKey() {
		return key;
	}
	
	public int getID() {
		return id;
	}

	/**
	 * Does nothing when there is no intent; a cancelled PendingIntent is printed and not rethrown.
	 */
	public void fireContentPendingIntent() {
		try {
			if (contentPendingIntent != null)
				contentPendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	public void fireDeletePendingIntent() {
		try {
			if (deletePendingIntent != null)
				deletePendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * key and id are set by MiTVNotificationManager.notify.
	 */
	String key;
	int id;
	public CharSequence title;
	public CharSequence description;
	public int priority;
	public CharSequence pkg;
	public int number;
	public long when;
	public int flags;
	public CharSequence tag;
	public PendingIntent contentPendingIntent;
	public PendingIntent deletePendingIntent;
	public Bitmap smallIcon;
	public Bitmap largeIcon;
	public CharSequence tickerText;
	public Uri sound;
	public Bundle bundle;

	public static final Creator<NotificationItem> CREATOR =
            new Creator<NotificationItem>() {
		@Override
		public NotificationItem createFromParcel(Parcel in) {
		    return new NotificationItem(in);
		}
		
		@Override
		public NotificationItem[] newArray(int size) {
		    return new NotificationItem[size];
                }
	};
	
	@Override
	public String toString() {
		// flags is printed in hex, and number goes through %s.
		return String.format("NotificationItem {key:%s, id:%d, title:%s, description:%s, priority:%d, pkg:%s, number:%s, when:%d, flags:%x, tag:%s, contentPendingIntent:%s, deletePendingIntent:%s, tickerText%s, sound:%s, bundle:%s}", 
				this.key,
				this.id,
				this.title,
				this.description,
				this.priority,
				this.pkg,
				this.number,
				this.when,
				this.flags,
				this.tag,
				this.contentPendingIntent != null ? this.contentPendingIntent.toString() : "null",
				this.deletePendingIntent != null ? this.deletePendingIntent.toString() : "null",
				this.tickerText,
				this.sound != null ? this.sound.toString() : "null",
				this.bundle != null ? bundle.toString() : "null"
		);
	}
	
	public static class Builder {
		/**
		 * Loads both icons from resources; each resource must be a BitmapDrawable, or the cast
		 * throws ClassCastException.
		 */
		public Builder(Context context,
	    	CharSequence title,
	    	CharSequence description,
	    	int smallIconResID,
	    	int largeIconResID,
	    	PendingIntent contentPendingIntent
		) {
			this(context, 
				title, 
				description, 
				 ((BitmapDrawable)context.getResources().getDrawable(smallIconResID)).getBitmap(),
				 ((BitmapDrawable)context.getResources().getDrawable(largeIconResID)).getBitmap(),
				 contentPendingIntent
		    );
		}
		
		/**
		 * Stamps the caller's package name and the current time, and sets the default priority.
		 */
		public Builder(Context context,
			CharSequence title,
			CharSequence description,
			Bitmap smallIcon,
			Bitmap largeIcon,
			PendingIntent contentPendingIntent
		) {
			pkg = context.getPackageName();
			when = System.currentTimeMillis();
			priority = PRIORITY_SHOW_WHEN_STATUS_BAR_VISIBLE;
			this.title = title;
			this.description = description;
			this.smallIcon = smallIcon;
			this.largeIcon = largeIcon;
			this.contentPendingIntent = contentPendingIntent;
		}
		
		public Builder setContentPendingIntent(PendingIntent pi) {
			contentPendingIntent = pi;
			return this;			
		}
		
		public Builder setDeletePendingIntent(PendingIntent pi) {
			deletePendingIntent = pi;
			return this;			
		}

		public Builder setTickerText(CharSequence tt) {
			tickerText = tt;
			return this;			
		}
		
		public Builder setSound(Uri soundUri) {
			sound = soundUri;
			return this;			
		}
		
		public Builder setTag(CharSequence tag) {
			this.tag = tag;
			return this;
		}
		
		/**
		 * Sets or clears only the mask bits. For example, flags 0 with setFlags(FLAG_STAY_ALWAYS,
		 * true) gives 0x2, and setFlags(0x2, false) then gives 0 again; other bits are left
		 * untouched.
		 */
		public Builder setFlags(int mask, boolean on) {
    		if (on) {
                this.flags |= mask;
            } else {
                this.flags &= ~mask;
            }

        	return this;		
        }
        
		/**
		 * Same as setFlags(flag, true).
		 */
		public Builder addFlag(int flag) {
            setFlags(flag, true);
        	return this;		
        }
		
		public Builder setNumber(int num) {
			this.number = num;
			return this;		
		}
		
		public Builder setPriority(int pri) {
			this.priority = pri;
			return this;		
		}

		public Builder setBundle(Bundle bd) {
			this.bundle = bd;
			return this;
		}
		
		/**
		 * Each call creates a new item from the builder's current fields, so the builder can be
		 * reused.
		 */
		public NotificationItem build () {
			return new NotificationItem(key, id, 
					title, description, priority, pkg, 
					number, when, flags, tag,
					contentPendingIntent, deletePendingIntent, 
					smallIcon, largeIcon,
                    tickerText, sound, bundle);
		}

		
    	/**
    	 * key and id have no setters, so built items carry null and 0 until notify fills them in.
    	 */
    	private String key;
    	private int id;
    	private CharSequence title;
    	private CharSequence description;
    	private int priority;
    	private CharSequence pkg;
    	private int number;
    	private long when;
    	private int flags;
    	private Bitmap smallIcon;
    	private Bitmap largeIcon;
    	private CharSequence tag;
    	private PendingIntent contentPendingIntent;
    	private PendingIntent deletePendingIntent;
    	private CharSequence tickerText;
    	private Uri sound;
    	private Bundle bundle;
	}

	@Override
	public void writeToParcel(Parcel parcel, int pFlags) {
		// The 1 or 0 before each nullable field tells the Parcel constructor whether a value
		// follows.
		if (key != null) {
			parcel.writeInt(1);
			parcel.writeString(key);
		} else {
			parcel.writeInt(0);
		}

		parcel.writeInt(id);
		if (title != null) {
			parcel.writeInt(1);
			TextUtils.writeToParcel(title, parcel, pFlags);
		} else {
			parcel.writeInt(0);
		}

		if (description != null) {
			parcel.writeInt(1);
			TextUtils.writeToParcel(description, parcel, pFlags);
		} else {
			parcel.writeInt(0);
		}

		parcel.writeInt(priority);

		if (pkg != null) {
			parcel.writeInt(1);
			TextUtils.writeToParcel(pkg, parcel, pFlags);
		} else {
			parcel.writeInt(0);
		}

		parcel.writeInt(number);

		parcel.writeLong(when);
		parcel.writeInt(flags);

		if (tag != null) {
			parcel.writeInt(1);
			TextUtils.writeToParcel(tag, parcel, pFlags);
		} else {
			parcel.writeInt(0);
		}
		
		if (contentPendingIntent != null) {
			parcel.writeInt(1);
			contentPendingIntent.writeToParcel(parcel, 0);
		} else {
			parcel.writeInt(0);
		}

		if (deletePendingIntent != null) {
			parcel.writeInt(1);
			deletePendingIntent.writeToParcel(parcel, 0);
		} else {
			parcel.writeInt(0);
		}
		
		if (smallIcon != null) {
			parcel.writeInt(1);
			smallIcon.writeToParcel(parcel, 0);
		} else {
			parcel.writeInt(0);
		}
		
		if (largeIcon != null) {
			parcel.writeInt(1);
			largeIcon.writeToParcel(parcel, 0);
		} else {
			parcel.writeInt(0);
		}
		
		if (tickerText != null) {
			parcel.writeInt(1);
			TextUtils.writeToParcel(tickerText, parcel, pFlags);
		} else {
			parcel.writeInt(0);
		}

		if (sound != null) {
			parcel.writeInt(1);
			sound.writeToParcel(parcel, 0);
		} else {
			parcel.writeInt(0);
		}

		// writeBundle handles a null bundle itself.
		parcel.writeBundle(bundle);
	}
}
