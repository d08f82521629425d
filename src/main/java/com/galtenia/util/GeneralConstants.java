/*
 * App-wide constants, mutable process-wide statics and two helpers that return a device
 * identifier; LOGGING gates every call made through Log.
 */
package com.galtenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.galtenia.client.AGOF;

import java.util.UUID;

public class GeneralConstants {
	public static final boolean LOGGING = true;
	public static final boolean DEBUGGING = true;
	/**
	 * 1 * 30 * 60 * 1000 is 1,800,000 ms, thirty minutes.
	 */
	public static final long SESSION_TIME = 1 * 30 * 60 * 1000; // ms
	/**
	 * SECONDS is milliseconds per second while MINUTES and HOURS are plain multipliers of 60, so
	 * SECONDS * MINUTES is 60,000 ms.
	 */
	public static final long SECONDS = 1000;
	public static final long MINUTES = 60;
	public static final long HOURS = 60;
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	public static final boolean BUGSENSE = true;

	public static final String BUGSENSE_KEY = "YOUR_BUGSENSE_KEY";

	public static final double DEFAULT_LONG = 13.4127;
	public static final double DEFAULT_LAT = 52.5233;
	public static final String DEFAULT_ZIP = "10178";
	public static final String DEFAULT_CITY = "Berlin";

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public static AGOF AGOF;
	public static boolean LOADED = false;

	public static long LAST_TIME = 0L;

	private static final String ANDROID_ID = "preference.ANDROID_ID";
	
	public static String getAndroidId(Context context) {
		// The first call stores a random UUID in default shared preferences with a synchronous
		// commit, and later calls return that same string until app data is cleared.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String id = preferences.getString(ANDROID_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString(ANDROID_ID, id).commit();
		} 
		return id;
	}
	
	public static String getOldAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A null secure id becomes an empty string, so this never returns null.
		if (id == null) {
			id = "";
		}
		return id;
	}
}
