/*
 * Lazily builds one DefaultHttpClient and returns that same instance on every later call; the
 * synchronized methods keep the check and the creation atomic.
 */
package com.galtenia.client;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
    public static final String T = "HttpClientFactory";

    private static DefaultHttpClient client;

    public static synchronized DefaultHttpClient getThreadSafeClient() {

        if (client != null)
            return client;
        // This first client only supplies default params and a scheme registry, then it is
        // replaced by one on a ThreadSafeClientConnManager so several threads can share its
        // connections.
        client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();

        HttpParams params = client.getParams();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                mgr.getSchemeRegistry()), params);
        return client;
    }

    public static synchronized boolean isInitiated() {
        return client != null;
    }

}
