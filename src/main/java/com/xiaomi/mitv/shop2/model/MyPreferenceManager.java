/*
 * Enum singleton wrapping the app's default SharedPreferences with typed getters and putters. It
 * also has time helpers: setTime stores the current epoch second under a key, and checkTime later
 * tests whether more than a given number of seconds has passed. The preferences are fetched from
 * App on first use, so App.getInstance() must return a live instance before any call.
 */
package com.xiaomi.mitv.shop2.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.xiaomi.mitv.shop2.App;

public enum MyPreferenceManager {
    INSTANCE;

    /**
     * Cached after the first lookup and shared by every caller through the single enum constant.
     */
    private SharedPreferences preference = null;

    private MyPreferenceManager() {
    }

    /**
     * Looked up on first use rather than in the constructor; every later call returns the cached
     * object.
     */
    private SharedPreferences getPreference() {
        if (preference == null) {
            preference = PreferenceManager.getDefaultSharedPreferences(
                    App.getInstance().getApplicationContext());
        }
        return preference;
    }

    public String getString(final String key, final String defaultValue) {
        return getPreference().getString(key, defaultValue);
    }

    public long getLong(final String key, final long defaultValue) {
        return getPreference().getLong(key, defaultValue);
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        return getPreference().getBoolean(key, defaultValue);
    }

    public void putBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putBoolean(key, value);
        // apply makes the value visible to later reads at once but writes it to disk
        // asynchronously; every put and remove method here works the same way.
        editor.apply();
    }

    public void putString(final String key, final String value) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putLong(final String key, final long value) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public int getInt(final String key, final int defaultValue) {
        return getPreference().getInt(key, defaultValue);
    }

    public void putInt(final String key, final int value) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void remove(final String key) {
        SharedPreferences.Editor editor = getPreference().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * One day in seconds, 86400, matching the second-based values setTime stores.
     */
    public static final long ONE_DAY = 24 * 60 * 60;

    public boolean checkTime(final String timePref) {
        return checkTime(timePref, ONE_DAY);
    }

    public boolean checkTime(final String timePref, final long diff) {
        final long preTime = getLong(timePref, 0);
        // Both times are in seconds, and with nothing stored preTime is 0, so the check passes on
        // first use. E.g. a stored 1000 and a current 90000 give 89000 > 86400, true.
        final long curTime = System.currentTimeMillis() / 1000;
        return (curTime - preTime) > diff;
    }

    public void setTime(final String timePref) {
        long curTime = System.currentTimeMillis() / 1000;
        putLong(timePref, curTime);
    }
}
