/*
 * Wraps the default SharedPreferences of the given context. Each setter opens its own editor and
 * calls commit, which writes synchronously, so the value is stored before the setter returns and a
 * later getter sees it.
 */
package com.galtenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps settings from the server (main_url, gal_stat, gal_delay, controled_tab) in the app's
 * shared preferences.
 */
public class SavePref {

	private final SharedPreferences preferences;

	public SavePref(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	/**
	 * defaultValue comes back only when the key is absent; a stored string wins, even an empty
	 * one.
	 */
	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void setInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	/**
	 * Returns 0 when the key is unset.
	 */
	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}
}
