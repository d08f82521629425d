/*
 * Plain stand-in for the BugSense crash-report service, which cannot be had here: starting a
 * session only logs it.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSense", "session started for " + context.getPackageName());
	}
}
