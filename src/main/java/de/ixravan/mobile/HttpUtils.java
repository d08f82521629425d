/*
 * Builds a new Apache DefaultHttpClient on each call and gives it the same timeout for connecting
 * and for waiting on data; under HttpConnectionParams, 0 means no timeout.
 */
package de.ixravan.mobile;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP client that SpringMobile sends its beacons with.
 */
public class HttpUtils {

	/**
	 * A client whose connection and socket timeouts are timeoutMillis.
	 */
	public static DefaultHttpClient getClient(int timeoutMillis) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
		HttpConnectionParams.setSoTimeout(params, timeoutMillis);
		return client;
	}
}
