/*
 * Plain stand-in for the Flurry analytics service, whose served versions lack
 * onStartSession(Context, String): sessions and events are written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String T = "Flurry";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(T, "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(T, "end session " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(T, "event " + eventId + " " + parameters);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(T, (timed ? "timed event " : "event ") + eventId + " " + parameters);
	}

	public static void endTimedEvent(String eventId) {
		Log.i(T, "end timed event " + eventId);
	}
}
