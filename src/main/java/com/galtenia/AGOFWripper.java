/*
 * Builds one SpringMobile from the server's AGOF site and application. background and foreground
 * each commit a map whose only entry is the action variable, set to the matching transition
 * constant.
 */
package com.galtenia;

import android.content.Context;

import com.galtenia.client.AGOF;

import de.ixravan.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;

/**
 * SessionHelper's link to the session beacon: sends the background and foreground beacons for
 * the AGOF site and application that the server named.
 */
public class AGOFWripper {

	private final SpringMobile springMobile;

	public AGOFWripper(Context context, AGOF agof) {
		springMobile = new SpringMobile(agof.getSite(), agof.getApplication(), context);
	}

	public void background() {
		commit(SpringMobile.APP_BACKGROUND);
	}

	public void foreground() {
		commit(SpringMobile.APP_FOREGROUND);
	}

	private void commit(String action) {
		// A fresh map is built on each call, so no variable from an earlier beacon is carried into
		// the next one.
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put(SpringMobile.VAR_ACTION, action);
		springMobile.commit(vars);
	}
}
