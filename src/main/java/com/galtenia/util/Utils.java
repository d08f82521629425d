/*
 * Static helpers for sampled bitmap decoding, stream reading and copying, recursive file size and
 * deletion, WebView pausing, picking a recent last-known location, and small int and string
 * utilities. The two loadBitmap overloads chain: the first measures the image and picks a sample
 * size, the second decodes with retries on OutOfMemoryError.
 */
package com.galtenia.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Utils {
	private static String T = "Utils";
	public static String GALLERY_DETAILS = "gallery";
	public static String REGISTER_LOCATION = "register_location";
	public static final int MIN_TIME_AGO = 1000 * 60 * 60 * 3; // 3 hours
	public static final int MIN_DISTANCE = 200; // 200m
	public static final String PREFERENCE_SOURCE = "PREFERENCE_SOURCE_22";
	public static final int DEFAULT_BUFFER_SIZE = 200 * 1024; // 200kb
	final static String version_postfix = "_22";

	public static <T> T cast(Object o) {
		// The cast is unchecked because of erasure, so a wrong type shows up as ClassCastException
		// where the caller uses the result, not here.
		@SuppressWarnings("unchecked")
		T t = (T) o;

		return t;
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static Bitmap loadBitmap(String path, float width, float heigth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inTempStorage = new byte[128];
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// An unreadable file reports -1, which halves to 0 and breaks at once with sampleSize 1
		// when both limits are positive.
		int imageWidth = options.outWidth;
		int imageHeigth = options.outHeight;

		// 4000x3000 with limits 1000x800 halves to 2000x1500 and 1000x750, both too big, then
		// 500x375 fits, so sampleSize ends at 4.
		while (true) {
			try {
				imageWidth = imageWidth / 2;
				imageHeigth = imageHeigth / 2;
				if (imageHeigth < heigth & imageWidth < width) {
					break;
				}
				sampleSize *= 2;
			} catch (Exception e) {
				sampleSize *= 2;
			}
		}
		return loadBitmap(path, sampleSize);
	}

	public static Bitmap loadBitmap(String zoomedPath, int sSize) {
		int sampleSize = sSize;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Each OutOfMemoryError raises inSampleSize by one and decodes again; a file that cannot
		// be decoded returns null.
		while (true) {
			options.inSampleSize = sampleSize;
			try {
				return BitmapFactory.decodeFile(zoomedPath, options);
			} catch (OutOfMemoryError e) {
				sampleSize++;
			}
		}
	}

	/**
	 * The whole stream is decoded at once with the platform default charset, so a character split
	 * between two reads stays whole; the stream is closed even if reading fails.
	 */
	public static String streamToString(InputStream stream) throws IOException {
		try {
			ByteArrayOutputStream builder = new ByteArrayOutputStream();
			byte[] buffer = new byte[100 * 1024];
			int readed;
			while (true) {
				readed = stream.read(buffer, 0, buffer.length);
				if (readed == -1) {
					break;
				}

				builder.write(buffer, 0, readed);
			}
			return builder.toString();
		} finally {
			stream.close();
		}
	}

	public static boolean isSDCardAvailabel() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static boolean isWebViewProbablyCorrupt(Context context) {
		// Starts true and turns false only when the database opens and closes; any Throwable,
		// errors included, leaves it true.
		boolean corrupted = true;
		try {
			SQLiteDatabase cacheDb = context.openOrCreateDatabase(
					"webviewCache.db", Context.MODE_PRIVATE, null);
			if (cacheDb != null) {
				cacheDb.close();
				corrupted = false;
			}
		} catch (Throwable t) {
			Log.w(T, t.getMessage());
		}
		return corrupted;
	}

	public static boolean deleteFolder(File file) {
		// Children go first and a failure does not stop the rest, but the directory itself is
		// deleted only if all children were, and an unlistable directory returns false untouched.
		if (file.isDirectory()) {
			boolean result = true;
			File[] files = file.listFiles();
			if (files == null)
				return false;
			for (File f : files) {
				result &= deleteFolder(f);
			}
			return result && file.delete();
		} else {
			return file.delete();
		}
	}

	public static void fillStream(InputStream is, OutputStream os, int filesize)
			throws IOException {
		fillStream(is, os, DEFAULT_BUFFER_SIZE, filesize);
	}

	/**
	 * Copies until end of stream, then flushes; both streams are closed, even when copying fails,
	 * and callers must not reuse them.
	 */
	public static void fillStream(InputStream is, OutputStream os,
			int bufferSize, int filesize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		try {
			while (true) {
				int count = is.read(buffer);
				if (count == -1) {
					break;
				}
				os.write(buffer, 0, count);
			}
			os.flush();
		} finally {
			os.close();
			is.close();
		}
	}

	/**
	 * Sums file lengths recursively; a plain file passed in gives 0, not its own length.
	 */
	public static long getDirSize(File dir) {
		long result = 0;
		if (dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					result += getDirSize(f);
				} else {
					result += f.length();
				}
			}
		}
		return result;
	}

	/**
	 * Needs at least one value; an empty call throws ArrayIndexOutOfBoundsException at ints[0],
	 * and min keeps the same rule.
	 */
	public static int max(int... ints) {
		int max = ints[0];
		for (int i : ints) {
			if (i > max) {
				max = i;
			}
		}
		return max;
	}

	public static int min(int... ints) {
		int min = ints[0];
		for (int i : ints) {
			if (i < min) {
				min = i;
			}
		}
		return min;
	}

	public static void pauseWebView(WebView webview) {
		// pause rendering thread
		try {
			// onPause is looked up by reflection and any failure is ignored, so pauseTimers still
			// runs.
			Class.forName("android.webkit.WebView")
					.getMethod("onPause").invoke(webview);
		} catch (Exception e) {

		}
		// pauseTimers acts on every WebView in the process, not only this one, and resumeTimers
		// likewise.
		webview.pauseTimers();
	}

	public static void resumeWebView(WebView webview) {
		// resume rendering thread
		try {
			Class.forName("android.webkit.WebView")
					.getMethod("onResume").invoke(webview);
		} catch (Exception e) {

		}
		webview.resumeTimers();
	}

	public static Coords getLastBestLocation(Context context) {
		final long minTime = System.currentTimeMillis() - Utils.MIN_TIME_AGO;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		long bestTime = Long.MIN_VALUE;
		float bestAccuracy = Float.MAX_VALUE;
		Location bestResult = null;
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {

				float location_accuracy = location.getAccuracy();
				long location_time = location.getTime();

				// A fix under three hours old replaces the best if more accurate; an older one is
				// taken only while no recent fix was found, the latest winning.
				if (location_time > minTime
						&& location_accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = location_accuracy;
					bestTime = location_time;
				} else if (location_time < minTime
						&& bestAccuracy == Float.MAX_VALUE
						&& location_time > bestTime) {
					bestResult = location;
					bestTime = location_time;
				}
			}
		}
		Log.e(T, "----------getLastBestLocation------------");
		Log.e(T, "Desired difference: " + Utils.MIN_TIME_AGO);
		Log.e(T, "Last location time: " + bestTime + "");
		Log.e(T, "Current location time: " + System.currentTimeMillis() + ";");
		Log.e(T, "Current difference: "
				+ (System.currentTimeMillis() - bestTime));
		// With no location bestTime is Long.MIN_VALUE and now minus it overflows to a negative
		// number, so this returns null, as a fix timestamped in the future does.
		if (System.currentTimeMillis() - bestTime < 0) {
			return null;
		}
		// Only a fix under three hours old is returned; city, zip and id stay unset.
		if (bestResult != null
				&& System.currentTimeMillis() - bestTime < Utils.MIN_TIME_AGO) {
			Log.e(T, "LastBestLocation OK");
			Coords coords = new Coords();
			coords.lat = bestResult.getLatitude();
			coords.lng = bestResult.getLongitude();
			coords.time = bestTime;
			return coords;
		} else {
			return null;
		}
	}

	public static int getLineNumber() {
		// Reads the frame at index 3 of the current stack, so wrapping this call in another method
		// shifts which caller's line comes back.
		return Thread.currentThread().getStackTrace()[3].getLineNumber();
	}

	public static String capitalizeFirst(String line) {
		StringBuffer result = new StringBuffer();
		// Splits on single spaces, so "hello WORLD" becomes "Hello World " with a trailing space,
		// and an empty word from "" or a double space makes substring throw.
		String[] words = line.split(" ");
		for (int i = 0; i < words.length; i++) {
			result
					.append(words[i].substring(0, 1).toUpperCase()
							+ words[i].substring(1).toLowerCase());
			result.append(" ");
		}
		return result.toString();
	}

	public interface ProgressListener {
		public void onFileLoading(int progress);
	}
}
