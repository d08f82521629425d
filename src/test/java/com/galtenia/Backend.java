/*
 * A JUnit rule whose before runs ahead of every test. It points Client's static URLs at the stub
 * host, starts the shared LeafletServer on first use and then clears it. Because server is static,
 * it lasts for the whole JVM, and port 80 must be free to bind. The static helpers let tests call
 * page-script bridges and wait on background work.
 */
package com.galtenia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.galtenia.client.Client;
import com.galtenia.util.GeneralConstants;
import com.galtenia.stub.LeafletServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: runs the stub server on port 80 (started once, so that threads a finished test left
 * behind still reach it), forgets its recorded requests and resets the app's server URLs before
 * each test, and waits for the app's background threads while the main looper runs.
 */
public class Backend extends ExternalResource {

	public static LeafletServer server;

	@Override
	protected void before() throws Throwable {
		// Reset before every test because tests may reassign these statics; the derived URLs are
		// rebuilt from MAIN_BASE_URL.
		Client.MAIN_BASE_URL = "http://mobile.leaflets.example";
		Client.FAVORITES_URL = Client.MAIN_BASE_URL + "/android_xl/favorites";
		Client.PROSPEKT_URL = Client.MAIN_BASE_URL + "/service/Content/getContentDetail";
		Client.TOP_URL = Client.MAIN_BASE_URL + "/service/Content/getContents?contentType=5";
		Client.XL_RES_URL = Client.MAIN_BASE_URL + "/service/Device/cacheList";
		if (server == null)
			server = new LeafletServer(80).start();
		server.clear();
	}

	/** This device's id, as the app sends it to the server. */
	public String device() {
		return GeneralConstants.getAndroidId(RuntimeEnvironment.getApplication());
	}

	/**
	 * Plays a page script's call of a bridge method: the JavaScript interface added under name,
	 * reached by reflection as the WebView engine reaches it.
	 */
	public static Object script(WebView view, String name, String method, Object... args) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface(name);
		for (Method m : bridge.getClass().getMethods()) {
			// Methods match by name and parameter count only. A type mismatch shows up as
			// IllegalArgumentException from invoke, and the loop then tries the next overload with
			// the same count; exceptions thrown by the method itself still propagate.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(bridge, args);
				} catch (IllegalArgumentException otherOverload) {
				}
			}
		}
		// Reached when no public method with that name and argument count accepted the arguments.
		throw new NoSuchMethodException(method);
	}

	/**
	 * Runs the main looper, its clock moving 20 ms a round, until the condition holds, for at most
	 * twenty seconds of real time.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Moves the looper's clock forward 20 ms and runs the messages that become due, so
			// posted and delayed callbacks fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached");
			// The real sleep gives background threads time to progress; idling the looper alone
			// would not wait for them.
			Thread.sleep(20);
		}
	}
}
