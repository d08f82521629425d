/*
 * Walks a throwable's cause chain, starting with the throwable itself, and reports whether any
 * link is an UnknownHostException or, in the second method, a SocketException; the walk stops at
 * the first match or at a null cause.
 */
package com.galtenia.client;

import java.net.SocketException;
import java.net.UnknownHostException;

public class ExceptionUtil {

	public static boolean isUnknownHostException(Throwable t) {
		boolean result = false;
		while(true) {
			if (t instanceof UnknownHostException) {
				result = true;
				break;
			}
			Throwable cause = t.getCause();
			if (cause == null) break;
			t = cause;
		}
		return result;
	}
	
	public static boolean isSocketException(Throwable t) {
		boolean result = false;
		while(true) {
			if (t instanceof SocketException) {
				result = true;
				break;
			}
			Throwable cause = t.getCause();
			if (cause == null) break;
			t = cause;
		}
		return result;
	}
}
