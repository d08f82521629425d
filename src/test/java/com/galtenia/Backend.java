package com.galtenia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtenia.client.Client;
import com.galtenia.stub.LeafletServer;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/**
 * Test helper: runs the stub server on port 80 for one test, resets the app's server URLs, and
 * waits for the app's background threads while the main looper runs.
 */
public class Backend extends ExternalResource {

	public LeafletServer server;

	@Override
	protected void before() throws Throwable {
		Client.MAIN_BASE_URL = "http://mobile.leaflets.example";
		Client.FAVORITES_URL = Client.MAIN_BASE_URL + "/android_xl/favorites";
		Client.PROSPEKT_URL = Client.MAIN_BASE_URL + "/service/Content/getContentDetail";
		Client.TOP_URL = Client.MAIN_BASE_URL + "/service/Content/getContents?contentType=5";
		Client.XL_RES_URL = Client.MAIN_BASE_URL + "/service/Device/cacheList";
		server = new LeafletServer(80).start();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached");
			Thread.sleep(20);
		}
	}
}
