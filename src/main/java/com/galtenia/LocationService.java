/*
 * Gets one location fix while the service runs and saves it to the default shared preferences.
 * onCreate registers a listener on the network provider, or on GPS when network is disabled and
 * GPS is enabled; if neither is enabled, nothing is requested and nothing is stored. The listener
 * that fires writes longitude, latitude, a wall-clock timestamp and its source tag in one commit,
 * then unregisters itself, so later fixes are ignored. onDestroy unregisters both listeners in
 * case no fix arrived.
 */
package com.galtenia;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.galtenia.util.Log;

public class LocationService extends Service {
    static final String T = "LocationService";
    /**
     * Appended to every stored key; changing it leaves values saved under the old keys unread.
     */
    static final String version_postfix = "_22";
    private LocationManager locationManager;

    public static final String PREFERENCE_LAT = "PREFERENCE_LAT" + version_postfix;
    public static final String PREFERENCE_LONG = "PREFERENCE_LONG" + version_postfix;
    public static final String PREFERENCE_TIME = "PREFERENCE_TIME" + version_postfix;
    public static final String PREFERENCE_SOURCE = "PREFERENCE_SOURCE" + version_postfix;
    /**
     * These are values, not keys: stored under PREFERENCE_SOURCE to tell which listener wrote the
     * current fix.
     */
    public static final String PREFERENCE_SOURCE_GPS = "GPS";
    public static final String PREFERENCE_SOURCE_COARSE = "COARSE";
    public static final String PREFERENCE_AGOF = "PREFERENCE_AGOF" + version_postfix;
    public static final String PREFERENCE_FIRST_START = "PREFERENCE_FIRST_START" + version_postfix;
    public static final String PREFERENCE_AUTO_LOCATE_ON_STARTUP = "PREFERENCE_AUTO_LOCATE_ON_STARTUP" + version_postfix;
    public static final String PREFERENCE_CITY_CONFIRMED = "PREFERENCE_CITY_CONFIRMED" + version_postfix;


    private SharedPreferences preferences;

    /**
     * One-shot GPS listener; only onLocationChanged does anything.
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(T, "Location changed (" + location.getLongitude() + ", " + location.getLatitude() + ")");
            // Coordinates are saved as strings built from the doubles (13.4 becomes "13.4"), and
            // time as epoch milliseconds; commit writes synchronously.
            preferences.edit()
                    .putString(PREFERENCE_LONG, "" + location.getLongitude())
                    .putString(PREFERENCE_LAT, "" + location.getLatitude())
                    .putLong(PREFERENCE_TIME, System.currentTimeMillis())
                    .putString(PREFERENCE_SOURCE, PREFERENCE_SOURCE_GPS)
                    .commit();
            // Unregistering after the first fix turns the hourly request into a single fix.
            locationManager.removeUpdates(gpsLocationListener);
        }
    };

    private LocationListener coarseLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(T, "Location changed (" + location.getLongitude() + ", " + location.getLatitude() + ")");

            // Same record as the GPS listener, tagged COARSE instead of GPS.
            preferences.edit()
                    .putString(PREFERENCE_LONG, "" + location.getLongitude())
                    .putString(PREFERENCE_LAT, "" + location.getLatitude())
                    .putLong(PREFERENCE_TIME, System.currentTimeMillis())
                    .putString(PREFERENCE_SOURCE, PREFERENCE_SOURCE_COARSE)
                    .commit();
            locationManager.removeUpdates(coarseLocationListener);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Network wins when enabled; GPS is tried only otherwise.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Asks for updates at most hourly and after 100 m of movement, though only the first
            // fix is used. With no Looper given, callbacks go through this thread's looper, so
            // they run after onCreate returns and preferences is set.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, AlarmManager.INTERVAL_HOUR,
                    100.0f, coarseLocationListener);
        } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, AlarmManager.INTERVAL_HOUR,
                    100.0f, gpsLocationListener);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(coarseLocationListener);
        locationManager.removeUpdates(gpsLocationListener);
    }


}
