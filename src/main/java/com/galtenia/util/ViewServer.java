/*
 * get creates one shared instance. In a debuggable build it also starts a daemon thread running
 * run, which listens on localhost port 4939. For each connection it writes one line per registered
 * window, marks the focused one with "* ", then writes "DONE." and closes the connection.
 * addWindow, removeWindow, setFocusedWindow and the listing all hold the instance lock, so a
 * client never sees a half-updated list.
 */
package com.galtenia.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The view-hierarchy server for debugging. It keeps the app's windows and the focused one and,
 * only in a debuggable build, answers their list on a localhost port.
 */
public class ViewServer implements Runnable {

	private static final int PORT = 4939;
	private static ViewServer server;

	private final Map<Activity, String> windows = new LinkedHashMap<Activity, String>();
	private Activity focusedWindow;

	public static synchronized ViewServer get(Context context) {
		if (server == null) {
			server = new ViewServer();
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				Thread thread = new Thread(server, "ViewServer");
				thread.setDaemon(true);
				thread.start();
			}
		}
		return server;
	}

	public synchronized void addWindow(Activity activity) {
		// The label is taken now, so a later title change shows only after another addWindow;
		// re-adding a window keeps its place in the LinkedHashMap order.
		windows.put(activity, activity.getTitle() + "/" + activity.getClass().getName());
	}

	public synchronized void removeWindow(Activity activity) {
		windows.remove(activity);
		// Clears the focus, so the listing never marks a window that is no longer in the map.
		if (focusedWindow == activity)
			focusedWindow = null;
	}

	public synchronized void setFocusedWindow(Activity activity) {
		focusedWindow = activity;
	}

	public void run() {
		try {
			ServerSocket socket = new ServerSocket(PORT, 10, InetAddress.getByName("localhost"));
			while (true) {
				Socket client = socket.accept();
				Writer out = new OutputStreamWriter(client.getOutputStream());
				synchronized (this) {
					for (Map.Entry<Activity, String> window : windows.entrySet()) {
						out.write((window.getKey() == focusedWindow ? "* " : "  ") + window.getValue() + "\n");
					}
				}
				out.write("DONE.\n");
				out.close();
				client.close();
			}
		} catch (IOException e) {
			// Any I/O failure, including one caused by a single client, ends the loop and the
			// thread for good; the instance and its window bookkeeping stay usable.
			Log.e("ViewServer", "stopped: " + e);
		}
	}
}
