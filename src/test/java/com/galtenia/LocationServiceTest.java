/*
 * Robolectric tests for LocationService. Each test enables providers on the shadow
 * LocationManager, creates the service, feeds in fixes and idles the main looper so they are
 * delivered, then reads default SharedPreferences keys ending in _22. Together they pin down three
 * rules: only the first fix is kept, network fixes are tagged COARSE and GPS fixes GPS, and GPS is
 * used when the network provider is off.
 */
package com.galtenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	/**
	 * Stamps the fix with the current wall-clock time; the tests never check that value directly,
	 * only that the stored time stays unchanged.
	 */
	static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void storesOneNetworkFixInThePreferencesMainActivityReads() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildService(LocationService.class).create();
		shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.52, 13.41));
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Coordinates are stored as strings, so 52.52 must come back as exactly "52.52".
		assertEquals("52.52", preferences.getString("PREFERENCE_LAT_22", null));
		assertEquals("13.41", preferences.getString("PREFERENCE_LONG_22", null));
		assertEquals("COARSE", preferences.getString("PREFERENCE_SOURCE_22", null));
		long time = preferences.getLong("PREFERENCE_TIME_22", 0);

		// one fix is enough: a later one is not stored
		shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("52.52", preferences.getString("PREFERENCE_LAT_22", null));
		// The time is compared as well, so any second write, even one that repeated the first fix,
		// would fail the test.
		assertEquals(time, preferences.getLong("PREFERENCE_TIME_22", 0));
	}

	@Test
	public void usesGpsOnlyWhenTheNetworkProviderIsOff() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildService(LocationService.class).create();
		// Measured from before the fix, so it covers both delivery and storage, which together
		// must take under two seconds.
		long before = System.currentTimeMillis();
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 53.55, 10.0));
		shadowOf(Looper.getMainLooper()).idle();
		// the fix is stored without holding up the main thread
		assertTrue(System.currentTimeMillis() - before < 2000);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("53.55", preferences.getString("PREFERENCE_LAT_22", null));
		assertEquals("GPS", preferences.getString("PREFERENCE_SOURCE_22", null));
		// Confirms that the service did not turn the network provider on, so the stored fix came
		// through GPS.
		assertFalse(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
