/*
 * Keeps one signed-in user's payment session: the account, its auth tokens and a device id, all
 * identified by a random UUID so screens can find the session again later. newSession and
 * onRestoreInstanceState put each session in a weakly referenced cache keyed by that UUID, and get
 * looks it up there. Callers run load, or reload after an auth failure, before getServiceToken and
 * getSecurity hold values. Both load and reload first check that the session still belongs to the
 * device's current account, which is shared in sSystemUid and refreshed by AccountChangedReceiver.
 * uploadDevice then goes through ConnectionAccount to obtain a device id once.
 */
package com.xiaomi.xmsf.payment.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.api.miui.net.ExtendedAuthToken;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.xmsf.payment.UserStorage;
import com.xiaomi.xmsf.payment.data.Client;
import com.xiaomi.xmsf.payment.data.Connection.NetworkError;
import com.xiaomi.xmsf.payment.data.Connection.Parameter;
import com.xiaomi.xmsf.payment.data.ConnectionAccount;
import com.xiaomi.xmsf.payment.data.PaymentUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mitv.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Parcelable {
	private static final String TAG = "Session";
	
	/**
	 * Account type used both to find the system account and to invalidate auth tokens.
	 */
	public static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

	/**
	 * Name of the first account of that type; null means it has not been looked up yet, and an
	 * empty string means the device has none. It is volatile so a value written by
	 * loadSystemAccount on one thread is seen by load on another.
	 */
	private static volatile String sSystemUid = null;
	
	/**
	 * Maps each UUID to its session through weak references, so the cache alone never keeps a
	 * session alive; once no caller holds the session, get returns null.
	 */
	private static class SessionCache {
		private static Map<String, WeakReference<Session>> sSessionCache = new HashMap<String, WeakReference<Session>>();
		
		/**
		 * Returns null for a null or empty uuid, for an unknown uuid, or for a session that has
		 * already been collected.
		 */
		public Session get(String uuid) {
			synchronized (this) {
				Session session = null;
				if (!TextUtils.isEmpty(uuid)) {
					WeakReference<Session> sessionCached = sSessionCache.get(uuid);
					if (sessionCached != null)
						session = sessionCached.get();
				}
				return session;
			}
		}
		
		/**
		 * A null session is ignored, and a session whose UUID is already present replaces the
		 * earlier entry.
		 */
		public void put(Session session) {
			synchronized (this) {
				if (session != null)
					sSessionCache.put(session.mUuid, new WeakReference<Session>(session));
			}
		}
	}
	
	private static SessionCache sSessionCache = new SessionCache();
	
	public static final Creator<Session> CREATOR = new Creator<Session>() {

		@Override
		public Session[] newArray(int size) {
			return new Session[size];
		}

		// Reads the fields in the order writeToParcel writes them. The tokens and the device id
		// are not carried, so a restored session has null tokens until load runs.
		@Override
		public Session createFromParcel(Parcel source) {
			Session session = new Session();
			session.mAccount = source.readParcelable(null);
			session.mUid = source.readString();
			session.mUuid = source.readString();
			session.mUserStorage = source.readParcelable(UserStorage.class.getClassLoader());
			return session;
		}
	};
	
	private Account mAccount;
	private String mUid;
	private String mAuthToken;
	private String mServiceToken;
	private String mSecurity;
	private String mUuid;
	private UserStorage mUserStorage;
	
	private String mDeviceId;

	/**
	 * Taken once, when the class loads; every AccountManager call and Client.init use it.
	 */
	private final static Context sApplicationContext = App.getInstance().getApplicationContext();
	
	/**
	 * Called from load, from reload and from AccountChangedReceiver. Only the first account
	 * returned is used; for example, accounts "a" and "b" give sSystemUid "a".
	 */
	static void loadSystemAccount() {
		AccountManager accountManager = AccountManager.get(sApplicationContext);
		Account[] accounts = accountManager.getAccountsByType(XIAOMI_ACCOUNT_TYPE);
		// Stored as an empty string rather than null, so later load calls skip the lookup.
		if (accounts.length == 0) {
			sSystemUid = "";
		}
		else {
			sSystemUid = accounts[0].name;
		}
	}

	/**
	 * Creates a fresh session with a new random UUID; the uid is the account name, and the user
	 * storage is keyed by that uid.
	 */
	private Session(Account account) {
		mAccount = account;
		mUid = account.name;
		mUuid = UUID.randomUUID().toString();
		mUserStorage = UserStorage.newUserStorage(mUid);

		Client.init(sApplicationContext);
	}
	
	/**
	 * Used on restore when nothing was parcelled; it keeps the caller's UUID, so lookups made with
	 * the old UUID still find this session.
	 */
	private Session(Account account, String uuid) {
		mAccount = account;
		mUid = account.name;
		mUuid = uuid;
		mUserStorage = UserStorage.newUserStorage(mUid);
		
		Client.init(sApplicationContext);
	}
	
	/**
	 * Only for the parcel creator, which fills in the fields afterwards.
	 */
	private Session() {
		Client.init(sApplicationContext);
	}
	
	/**
	 * Rejects a null account. The new session is cached before it is returned, so get(getUuid())
	 * finds it for as long as someone holds it.
	 */
	public static Session newSession(final Account account) {
		if (account == null)
			throw new IllegalArgumentException();
		Session session = new Session(account);
		sSessionCache.put(session);
		return session;
	}
	
	public static Session get(String uuid) {
		return sSessionCache.get(uuid);
	}

	private final static String SESSION_KEY = "payment_session";
	
	/**
	 * Writes nothing when the session is no longer in the cache, for example after it has been
	 * collected.
	 */
	public static void onSaveInstanceState(Bundle outState, String sessionUUID) {
		Session session = sSessionCache.get(sessionUUID);
		if (session != null)
			outState.putParcelable(SESSION_KEY, session);
	}
	
	/**
	 * Prefers the parcelled session; otherwise it builds one from account and sessionUUID, and in
	 * that case account must not be null. Either way the session is put back into the cache.
	 */
	public static Session onRestoreInstanceState(Bundle savedInstanceState, Account account, String sessionUUID) {
		Session session = null;
		if (savedInstanceState != null)
			session = savedInstanceState.getParcelable(SESSION_KEY);
		
		if (session == null)
			session = new Session(account, sessionUUID);
		sSessionCache.put(session);
		return session;
	}
	
	/**
	 * Returns ACCOUNT_CHANGED_ERROR without contacting the authenticator when the system account
	 * differs; for example, sSystemUid "" (no account) against mUid "123" fails here. Otherwise it
	 * returns the result of loadAccountInfo.
	 */
	public NetworkError load() {
		if (sSystemUid == null) {
			loadSystemAccount();
		}
		if (!TextUtils.equals(sSystemUid, mUid)) {
			return NetworkError.ACCOUNT_CHANGED_ERROR;
		}
		
		return loadAccountInfo();
	}

	/**
	 * Runs the same account check as load, then invalidates the current auth token so that
	 * AccountManager hands out a fresh one instead of its cached copy.
	 */
	public NetworkError reload() {
		if (sSystemUid == null) {
			loadSystemAccount();
		}
		if (!TextUtils.equals(sSystemUid, mUid)) {
			return NetworkError.ACCOUNT_CHANGED_ERROR;
		}
		
		if (!TextUtils.isEmpty(mAuthToken)) {
			AccountManager accountManager = AccountManager.get(sApplicationContext);
			// invalidate authToken
			accountManager.invalidateAuthToken(XIAOMI_ACCOUNT_TYPE, mAuthToken);
		}
		
		// reload authToken
		return loadAccountInfo();
	}
	
	/**
	 * Clears all three tokens first, so a failed call leaves empty strings rather than tokens from
	 * an earlier load. future.getResult blocks until the authenticator answers, so this must not
	 * run on the main thread.
	 */
	private NetworkError loadAccountInfo() {
		mAuthToken = "";
		mServiceToken = "";
		mSecurity = "";

		AccountManager accountManager = AccountManager.get(sApplicationContext);
		AccountManagerFuture<Bundle> future = 
			accountManager.getAuthToken(mAccount, PaymentUtils.SERVICE_ID, null, true, null, null);
		try {
			Bundle result = future.getResult();
			if (future.isDone() && result != null) {
				String uid = result.getString(AccountManager.KEY_ACCOUNT_NAME);
				String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
				// An answer for a different account name means the user has switched accounts.
				if (!TextUtils.equals(uid, mAccount.name))
					return NetworkError.ACCOUNT_CHANGED_ERROR;
				mAuthToken = authToken;
				if (TextUtils.isEmpty(authToken))
					return NetworkError.AUTH_ERROR;
				// The auth token carries both the service token and the security value; a null
				// parse result is reported as AUTH_ERROR.
				ExtendedAuthToken extToken = ExtendedAuthToken.parse(authToken);
				if (extToken == null) {
					Log.w(TAG,"Cannot parse ext token.");
					return NetworkError.AUTH_ERROR;
				} else {
					mServiceToken = extToken.authToken;
					mSecurity = extToken.security;
					return NetworkError.OK;
				}
			}
		} catch (OperationCanceledException e) {
			// A cancelled request maps to CLIENT_ERROR, an authenticator failure to AUTH_ERROR,
			// and an I/O failure to NETWORK_ERROR.
			return NetworkError.CLIENT_ERROR;
		} catch (AuthenticatorException e) {
			return NetworkError.AUTH_ERROR;
		} catch (IOException e) {
			return NetworkError.NETWORK_ERROR;
		}
		// Reached when the future returned no bundle.
		return NetworkError.AUTH_ERROR;
	}
	
	public Account getAccount() {
		return mAccount;
	}
	
	public String getUserId() {
		return mUid;
	}
	
	public String getServiceToken() {
		return mServiceToken;
	}
	
	public String getSecurity() {
		return mSecurity;
	}

	public String getUuid() {
		return mUuid;
	}
	
	
	/**
	 * Sends the locale and device properties to the device URL and stores the "deviceId" it
	 * returns; once that is set, later calls do nothing. A non-OK response, a missing key or an
	 * empty value leaves mDeviceId unset, so the next call tries again.
	 */
	public synchronized void uploadDevice() {
		Log.d(TAG, "uploadDevice");
		if (TextUtils.isEmpty(mDeviceId)) {
			ConnectionAccount conn = new ConnectionAccount(this, PaymentUtils.getDeviceUrl());
				
			Parameter parameter = conn.new Parameter();
			parameter.add("la", Locale.getDefault().getLanguage());
			parameter.add("co", Locale.getDefault().getCountry());
			
			parameter.add("carrier", Client.CARRIER);
			parameter.add("iccid", Client.ICCID);
			parameter.add("uuid", mitv.os.System.getDeviceID());
			parameter.add("capability", "");
			parameter.add("model", Client.MODEL);
			parameter.add("device", Client.DEVICE);
			parameter.add("product", Client.PRODUCT);
			parameter.add("manufacturer", Client.MANUFACTURER);
			parameter.add("brand", Client.BRAND);
			parameter.add("buildType", Client.BUILD_TYPE);
			parameter.add("sdk", String.valueOf(Client.SDK_VERSION));
			parameter.add("systemVersion", Client.SYSTEM_VERSION);
			parameter.add("systemRelease", Client.SYSTEM_RELEASE);
			parameter.add("os", Client.OS);
			parameter.add("miuiVersion", Client.MIUI_VERSION);
			parameter.add("platform", (Build.isBoxProduct() ? "mibox"
					: "mitv"));
			parameter.add("displayResolution", Client.DISPLAY_RESOLUTION);
			parameter.add("displayDensity",
					String.valueOf(Client.DISPLAY_DENSITY));
			parameter.add("screenSize",
					String.valueOf(Client.SCREEN_SIZE));
			parameter.add("version", Client.VERSION);
			parameter.add("package", Client.PACKAGE);
			parameter.add("apkChannel", Client.APK_CHANNEL);
			parameter.add("romChannel", Client.ROM_CHANNEL);
			parameter.add("imei", Client.IMEI);
			parameter.add("imsi", Client.IMSI);
			parameter.add("mac", Client.MAC);
			parameter.add("androidId", Client.ANDROID_ID);
			
			NetworkError error = conn.requestJSON();
			if (error == NetworkError.OK) {
				JSONObject json = conn.getResponse();
				Log.d(TAG, "json = " + json.toString());
				String deviceId = null;
				try {
					// getString throws when the key is absent; that path returns without storing
					// anything.
					deviceId = json.getString("deviceId");
				} catch (JSONException e) {
					Log.d(TAG, "json exception");
					return;
				}
				if (TextUtils.isEmpty(deviceId)) {
					Log.d(TAG, "result has error");
				} else {
					mDeviceId = deviceId;
				}
				
			}
		}
	}
	
	/**
	 * Stays null until uploadDevice succeeds.
	 */
	public String getDeviceId() {
		Log.d(TAG, "get device id " + mDeviceId);
		return mDeviceId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The order must match CREATOR.createFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mAccount, flags);
		dest.writeString(mUid);
		dest.writeString(mUuid);
		dest.writeParcelable(mUserStorage, flags);
	}
}
