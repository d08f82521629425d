/*
 * Robolectric tests of small library calls, run under the Backend rule. They cover CustomVector's
 * bounded size, ExceptionUtil's search along the cause chain, HttpClientFactory's shared client,
 * and the URLs Client builds from the service base and the device id. They also cover the stored
 * main_url override, building a client without network info, and SessionHelper's background and
 * foreground reports. Network results are read back from Backend.server's recorded requests,
 * filtered by host and path.
 */
package com.galtenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.galtenia.AGOFWripper;
import com.galtenia.Backend;
import com.galtenia.CustomVector;
import com.galtenia.SavePref;
import com.galtenia.SessionHelper;
import com.galtenia.client.AGOF;
import com.galtenia.client.Client;
import com.galtenia.client.ExceptionUtil;
import com.galtenia.client.HttpClientFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The small library calls: CustomVector, ExceptionUtil, HttpClientFactory, Client's URLs, ids, sessions. */
@RunWith(RobolectricTestRunner.class)
public class UtilityCallsTest {

	@Rule
	public Backend backend = new Backend();

	@Test
	public void customVectorEvictsFromTheOppositeEnd() {
		// With a capacity of 3, adding 1 to 4 at the end drops 1 from the front. addFirst(0) then
		// drops 4 from the back, so eviction always happens at the end opposite the insertion.
		CustomVector<Integer> vector = new CustomVector<Integer>(3);
		for (int i = 1; i <= 4; i++)
			vector.addLast(i);
		assertEquals(Arrays.asList(2, 3, 4), vector);
		vector.addFirst(0);
		assertEquals(Arrays.asList(0, 2, 3), vector);
	}

	@Test
	public void exceptionUtilFindsTheCauseAnywhereInTheChain() {
		// The UnknownHostException sits two causes deep and is still found, but it does not count
		// as a socket exception. A ConnectException one level deep does count, and an IOException
		// with no cause matches neither check.
		IOException wrapped = new IOException("outer", new RuntimeException(new UnknownHostException("x")));
		assertTrue(ExceptionUtil.isUnknownHostException(wrapped));
		assertFalse(ExceptionUtil.isSocketException(wrapped));
		assertTrue(ExceptionUtil.isSocketException(new RuntimeException(new ConnectException())));
		assertFalse(ExceptionUtil.isUnknownHostException(new IOException()));
	}

	@Test
	public void httpClientFactoryHandsOutOneThreadSafeClient() {
		// Two calls return the same instance, the factory then reports itself initiated, and its
		// connection manager is the thread-safe kind.
		assertSame(HttpClientFactory.getThreadSafeClient(), HttpClientFactory.getThreadSafeClient());
		assertTrue(HttpClientFactory.isInitiated());
		assertTrue(HttpClientFactory.getThreadSafeClient().getConnectionManager() instanceof ThreadSafeClientConnManager);
	}

	@Test
	public void clientBuildsItsUrlsFromTheServiceBaseAndTheDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Every query embeds the android id, so it must come back the same on repeated calls.
		String device = GeneralConstants.getAndroidId(app);
		assertEquals(device, GeneralConstants.getAndroidId(app));
		Client client = new Client(app);
		// Query shared by the main pages. getProspektUrl uses its own parameters, without
		// subVersion, and its 320 and 480 arguments do not appear in the URL.
		String query = "?appVersion=AndroidXT_5.01&subVersion=0001&deviceId=" + device + "&version=1.1";
		assertEquals("http://mobile.leaflets.example/" + query, client.getMainNewUrl());
		assertEquals("http://mobile.leaflets.example/highlights.php" + query, client.getMainAllUrl());
		assertEquals("http://mobile.leaflets.example/search.php" + query, client.getMainSearchUrl());
		assertEquals("http://mobile.leaflets.example/mehr.php" + query, client.getMainMoreUrl());
		assertEquals("http://mobile.leaflets.example/service/Content/getContentDetail?id=5&dimensions=overlays,imageDimensions&appVersion=AndroidXT_5.01&deviceId="
				+ device + "&version=1.1", client.getProspektUrl(5, 320, 480));
		// generateURL("7", "12") puts the second argument first in the path.
		assertEquals("http://static.leaflets.example/Data/12/7/02/001.jpeg", client.generateURL("7", "12"));
		assertNotEquals(device, GeneralConstants.getOldAndroidId(app));

		// an address with its own query is shortened whole
		String shortUrl = client.getShortenUrl("http://m.flyers.example/shop?id=5&page=2");
		HttpURLConnection redirect = (HttpURLConnection) new URL(shortUrl).openConnection();
		redirect.setInstanceFollowRedirects(false);
		assertEquals("http://m.flyers.example/shop?id=5&page=2", redirect.getHeaderField("Location"));
	}

	@Test
	public void aStoredServiceUrlAlsoTakesTheRegisterAndMenuCalls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A main_url stored in SavePref redirects the register call made by getMenu to that host,
		// and the default host receives none.
		new SavePref(app).setString("main_url", "http://api.flyers.example");
		new Client(app).getMenu();
		assertEquals(1, Backend.server.requests("api.flyers.example/service/Device/register").size());
		assertTrue(Backend.server.requests("mobile.leaflets.example/service/Device/register").isEmpty());
	}

	/** A device that has no active network info, but whose route to the server is there. */
	@Implements(ConnectivityManager.class)
	public static class RoutedConnectivityManager extends ShadowConnectivityManager {
		@Implementation
		protected boolean requestRouteToHost(int networkType, int hostAddress) {
			return true;
		}
	}

	@Test
	@Config(shadows = RoutedConnectivityManager.class)
	public void aClientIsMadeWithoutNetworkInfoWhenTheRouteIsThere() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without active network info the client must still be built, and getMenu must return all
		// 6 items.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(6, new Client(app).getMenu().getItems().size());
	}

	@Test
	public void sessionHelperReportsBackgroundOnlyWhenEveryScreenPaused() throws Exception {
		// The singleton is reset through reflection so that resume counts from other tests do not
		// carry over. TIMEOUT is lowered to 100 ms so that the 300 ms sleeps outlast it.
		Field instance = SessionHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SessionHelper.TIMEOUT = 100;
		AGOF agof = new AGOF();
		agof.setSite("leaflets");
		agof.setApplication("leafletapp");
		SessionHelper session = SessionHelper.getInstance();
		session.setAgofWripper(new AGOFWripper(RuntimeEnvironment.getApplication(), agof));

		// Two resumes and one pause leave one screen still resumed, so no background report is
		// sent even after the timeout.
		session.onResume();
		session.onResume();
		session.onPause();
		Thread.sleep(300);
		assertTrue(Backend.server.requests("leaflets.2cnt.net").isEmpty());
		// The second pause leaves every screen paused, so exactly one request carrying
		// ac=spring.BACKGROUND follows.
		session.onPause();
		Backend.waitFor(() -> Backend.server.requests("leaflets.2cnt.net").size() == 1);
		assertTrue(Backend.server.requests("leaflets.2cnt.net").get(0).contains("ac=spring.BACKGROUND"));
		// A resume after the background report sends FOREGROUND.
		session.onResume();
		Backend.waitFor(() -> Backend.server.requests("leaflets.2cnt.net").size() == 2);
		assertTrue(Backend.server.requests("leaflets.2cnt.net").get(1).contains("ac=spring.FOREGROUND"));
		// a pause and a resume within TIMEOUT is screen switching, not leaving
		session.onPause();
		session.onResume();
		// Sleeping longer than TIMEOUT confirms that neither a pause nor a resume sent anything.
		Thread.sleep(300);
		assertEquals(2, Backend.server.requests("leaflets.2cnt.net").size());
	}
}
