/*
 * Plain stand-in for the old Facebook SDK's Facebook class, a sign-in service that cannot be had
 * here. It keeps an access token and its expiry; signing in and dialogs are not possible, so
 * authorize and dialog tell their listener onCancel().
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		this.accessExpires = accessExpires;
	}

	/**
	 * Valid only with a token that has not expired; an expiry of 0 never expires.
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onCancel();
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onCancel();
	}

	public String logout(Context context) {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
