/*
 * Plain stand-in for the old Facebook SDK's DialogError (a sign-in service that cannot be had
 * here).
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
