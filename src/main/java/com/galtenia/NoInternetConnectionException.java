/*
 * Checked exception with no message or cause of its own.
 */
package com.galtenia;

public class NoInternetConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoInternetConnectionException() {
	}

}
