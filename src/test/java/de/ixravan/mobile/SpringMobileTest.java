package de.ixravan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import com.galtenia.Backend;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpringMobileTest {

	@Rule
	public Backend backend = new Backend();

	static String md5(String value) throws Exception {
		return new BigInteger(MessageDigest.getInstance("MD5").digest(value.getBytes())).abs().toString(16).substring(0, 16);
	}

	/** The one beacon the site's host received: its path after "/j0=" up to the time stamp. */
	static String sent() {
		String request = Backend.server.requests("leaflets.2cnt.net/j0=").get(0);
		return request.substring("leaflets.2cnt.net/j0=".length(), request.indexOf("?lt="));
	}

	@Test
	public void commitSendsTheRequestItBuilds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
		SpringMobile spring = new SpringMobile("leaflets", "leafletapp", app);
		Map<String, Object> vars = new LinkedHashMap<String, Object>();
		vars.put(SpringMobile.VAR_ACTION, SpringMobile.APP_STARTED);
		spring.commit(vars);
		assertEquals(",,,;+,ac=spring.STARTED+app=leafletapp+did=+aid=" + md5("android-7") + "+v=A%2B1.0.4;;;", sent());
	}

	@Test
	public void valuesAreEscapedAndRepeatedStringsCompressed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SpringMobile spring = new SpringMobile("leaflets", "leafletapp", app);
		Map<String, Object> vars = new LinkedHashMap<String, Object>();
		vars.put("q", "a,b;c=d+e~f g");
		vars.put("list", new Object[] { "x", "y", "x", Integer.valueOf(3), Boolean.TRUE });
		spring.commit(vars);
		String sent = sent();
		assertTrue(sent, sent.startsWith(",,,;+,q=a%2Cb%3Bc%3Dd%2Be%7Ef%2Bg+list=,x+y+~0+3+true;+app=leafletapp+did="));
		// without a device or android id the empty ids are sent unhashed
		assertTrue(sent, sent.contains("+did=+aid=+v="));
	}

	@Test
	public void aBeaconMadeWithoutAContextSendsEmptyIds() throws Exception {
		Map<String, Object> vars = new LinkedHashMap<String, Object>();
		vars.put(SpringMobile.VAR_ACTION, SpringMobile.APP_STARTED);
		new SpringMobile("leaflets", "leafletapp", null).commit(vars);
		assertTrue(sent(), sent().endsWith("+did=+aid=+v=A%2B1.0.4;;;"));
	}

	@Test
	public void noRequestWhenTrackingIsOff() {
		SpringMobile spring = new SpringMobile("leaflets", "leafletapp", RuntimeEnvironment.getApplication());
		spring.setTracking(false);
		spring.commit(new LinkedHashMap<String, Object>());
		assertTrue(Backend.server.requests("leaflets.2cnt.net").isEmpty());
	}
}
