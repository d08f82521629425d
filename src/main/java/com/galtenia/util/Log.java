/*
 * Forwards tag and message unchanged to android.util.Log at the matching level, but only while
 * GeneralConstants.LOGGING is true.
 */
package com.galtenia.util;

/**
 * Условный логгер<br>.
 * 
 * Log - <br>
 * Условно-логгируемый объект. в зависимости от GeneralConstants.LOGGING -
 * условный: логгируется или нет.
 * 
 */
public class Log {
	public static void d(String T, String line) {
		if (GeneralConstants.LOGGING) {
			android.util.Log.d(T, line);
		}
	}

	public static void e(String T, String line) {
		if (GeneralConstants.LOGGING) {
			android.util.Log.e(T, line);
		}
	}

	public static void w(String T, String line) {
		if (GeneralConstants.LOGGING) {
			android.util.Log.w(T, line);
		}
	}

	public static void v(String T, String line) {
		if (GeneralConstants.LOGGING) {
			android.util.Log.v(T, line);
		}
	}

	public static void i(String T, String line) {
		if (GeneralConstants.LOGGING) {
			android.util.Log.i(T, line);
		}
	}

	/**
	 * j logs at warning level, exactly as w does.
	 */
	public static void j(String T, String line) {
		if (GeneralConstants.LOGGING) {
			android.util.Log.w(T, line);
		}
	}
}
