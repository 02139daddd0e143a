/*
 * Collects build, identity, display and app facts into public static fields, which other code
 * reads after init has run. Until then, most fields are null or 0, while PLATFORM, APK_CHANNEL and
 * ROM_CHANNEL start with fixed values. Several steps set constants rather than query the system:
 * OS, MIUI_VERSION, PACKAGE, VERSION and ICCID. acquireCarrier assigns nothing, so CARRIER and
 * CARRIER_NAME keep their initial value. Language and country are read from the default Locale on
 * each call, not stored.
 */
package com.xiaomi.xmsf.payment.data;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;

public class Client {
	public static final String CHINA_MOBILE = "MOBILE";
	public static final String CHINA_UNICOM = "UNICOME";
	public static final String CHINA_TELECOM = "TELCOM";
	
	public static String MODEL;
	public static String CARRIER;
	public static String PACKAGE;
	public static String VERSION;
	
	public static String DEVICE;
	public static String PRODUCT;
	public static String MANUFACTURER;
	public static String BRAND;
	public static String BUILD_TYPE;
	
	public static String SYSTEM_VERSION;
	public static String SYSTEM_RELEASE;
	public static int    SDK_VERSION;
	public static String OS;
	public static String MIUI_VERSION;
	public static String CARRIER_NAME;
	
	public static String MAC;
	public static String IMEI;
	/**
	 * Coder.encodeMD5 of IMEI, or "" whenever IMEI is "".
	 */
	public static String MD5_IMEI;
	public static String IMSI;
	public static String ICCID;
	
	/**
	 * Only the screen-size bits of screenLayout, so one of Configuration's SCREENLAYOUT_SIZE_*
	 * values.
	 */
	public static int    SCREEN_SIZE;
	public static int DISPLAY_HEIGHT;
	public static int DISPLAY_WIDTH;
	/**
	 * Height first: a 1920x1080 landscape display gives "1080*1920".
	 */
	public static String DISPLAY_RESOLUTION;
	public static int DISPLAY_DENSITY;
	public static float DENSITY;
	
	public static String PLATFORM = "MIUI";
	public static String ANDROID_ID;
	public static String APK_CHANNEL = "";
	public static String ROM_CHANNEL = "";

	/**
	 * Each step writes its own fields. If one throws (for example, a SecurityException when the
	 * phone-state permission is missing), the later steps never run and their fields stay unset.
	 */
	public static void init(Context context) {
		acquireSystemInfo(context);
		acquireMIUIVersionInfo(context);
		acquireCarrier(context);
		acquireIdentity(context);
		acquireScreenAttr(context);
		acquireAppInfo(context);
		acquireICCID(context);
	}

	private static void acquireSystemInfo(Context context) {
		MODEL = android.os.Build.MODEL;
        DEVICE = android.os.Build.DEVICE;
        PRODUCT = android.os.Build.PRODUCT;
        MANUFACTURER = android.os.Build.MANUFACTURER;
        BRAND = android.os.Build.BRAND;
        BUILD_TYPE = android.os.Build.TYPE;
        SYSTEM_VERSION = android.os.Build.VERSION.INCREMENTAL;
        SYSTEM_RELEASE = android.os.Build.VERSION.RELEASE;
        SDK_VERSION = android.os.Build.VERSION.SDK_INT;
        
		OS = "MIUITV";
	}
	
	private static void acquireMIUIVersionInfo(Context context) {
	    MIUI_VERSION = ""; 
	}

	private static void acquireCarrier(Context context) {
	}
	
	private static void acquireIdentity(Context context) {
		// "phone" is the value of Context.TELEPHONY_SERVICE; the null checks below make IMEI and
		// IMSI "" on a device without that service.
		TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
		
		String imei = tm != null ? tm.getDeviceId() : null;
		// isEmpty covers both null and "", so IMEI and MD5_IMEI are never left null by this step.
		if (TextUtils.isEmpty(imei)) {
			IMEI = "";
			MD5_IMEI = "";
		} else {
			IMEI = imei;
			MD5_IMEI = Coder.encodeMD5(imei);
		}
		
		String imsi = tm != null ? tm.getSubscriberId() : null;
		if (TextUtils.isEmpty(imsi)) {
			IMSI = "";
		} else {
			IMSI = imsi;
		}
		
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		MAC = info.getMacAddress();
		
		ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),  
                Settings.Secure.ANDROID_ID);
	}
	
	private static void acquireScreenAttr(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(
		        Context.WINDOW_SERVICE);
		// getMetrics fills the DisplayMetrics object passed to it rather than returning a new one.
		wm.getDefaultDisplay().getMetrics(dm);
		DISPLAY_HEIGHT = dm.heightPixels;
        DISPLAY_WIDTH = dm.widthPixels;
        DISPLAY_RESOLUTION = DISPLAY_HEIGHT + "*" + DISPLAY_WIDTH;
        DISPLAY_DENSITY = dm.densityDpi;
        DENSITY = dm.density;
        
        Log.v("Client", "acquireScreenAttr, DISPLAY_HEIGHT = " + DISPLAY_HEIGHT 
                + ", DISPLAY_WIDTH = " + DISPLAY_WIDTH + ", DISPLAY_RESOLUTION = "
                + DISPLAY_RESOLUTION + ", DISPLAY_DENSITY = " + DISPLAY_DENSITY
                + ", DENSITY = " + DENSITY);
        
        Configuration configuration = context.getResources().getConfiguration();
        SCREEN_SIZE = configuration.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	
	private static void acquireAppInfo(Context context) {
	    PACKAGE = "com.xiaomi.mitv.payment";
        VERSION = "1.0";
	}

	private static void acquireICCID(Context context) {
	    ICCID = "";
	}
	
	/**
	 * Read at call time, so a later change of the default Locale shows up here, unlike the fields
	 * set by init.
	 */
	public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
    
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
	
}
