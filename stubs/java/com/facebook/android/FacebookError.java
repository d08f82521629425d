/*
 * Plain stand-in for the old Facebook SDK's FacebookError (a sign-in service that cannot be had
 * here).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
