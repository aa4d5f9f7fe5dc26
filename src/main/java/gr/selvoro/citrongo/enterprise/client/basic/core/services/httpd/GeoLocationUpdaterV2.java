/*
 * Forwards Android location fixes to a GeoLocationUpdatesV2Listener as latitude, longitude,
 * accuracy, altitude, speed and time. The constructor stores the listener, interval, distance and
 * criteria and gets the LocationManager. requestGeoLocationUpdates registers this object for the
 * GPS and network providers, and unregisterGeoLocationUpdates removes it. Each fix passes through
 * onLocationChanged together with this updater, so one listener can serve several updaters.
 * Provider enable, disable and status events are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GeoLocationUpdaterV2 implements LocationListener {

	private Context mContext;

	private LocationManager _locationManager;

	private GeoLocationUpdatesV2Listener mGeoListener;
	private Criteria mCriteria;

	private float mMinimumDistance;
	private long mUpdateInterval;

	public GeoLocationUpdaterV2(Context pContext,
			GeoLocationUpdatesV2Listener pGeoListener, float pMinimumDistance,
			long pUpdateInterval, Criteria pCriteria) {

		mContext = pContext;
		mGeoListener = pGeoListener;
		mMinimumDistance = pMinimumDistance;
		mUpdateInterval = pUpdateInterval;
		mCriteria = pCriteria;
		// The caller's Criteria object is changed in place, so it also requires altitude and speed
		// afterwards.
		mCriteria.setAltitudeRequired(true);
		mCriteria.setSpeedRequired(true);

		// Get LocationManager object from System Service
		// LOCATION_SERVICE
		_locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		_locationManager.getBestProvider(mCriteria, true);
	}

	/**
	 * Each provider is registered only if getBestProvider finds an enabled provider meeting the
	 * criteria and that provider is itself enabled. Both may be registered, so fixes can arrive
	 * from either.
	 */
	public void requestGeoLocationUpdates() {
		if (_locationManager.getBestProvider(mCriteria, true) != null) {
			if (_locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				_locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, mUpdateInterval,
						mMinimumDistance, this);
			}
		}
		// The check is repeated so that network registration does not depend on the GPS branch.
		if (_locationManager.getBestProvider(mCriteria, true) != null) {
			if (_locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				_locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, mUpdateInterval,
						mMinimumDistance, this);
			}
		}
	}

	public void unregisterGeoLocationUpdates() {
		_locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		mGeoListener.onGeoLocationUpdate(this, location.getLatitude(),
				location.getLongitude(), location.getAccuracy(),
				location.getAltitude(), location.getSpeed(), location.getTime());
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public static interface GeoLocationUpdatesV2Listener {
		public void onGeoLocationUpdate(GeoLocationUpdaterV2 updater,
				double latitude, double longitude, float accuracy,
				double altitude, float currentSpeed, long timestamp);
	}

}
