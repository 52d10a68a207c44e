/*
 * Feeds GPS fixes into the shared LocationProvider and turns GPS status changes into register and
 * unregister calls on it. Construction registers GPS if it is enabled, then asks for updates at
 * most every 60 s or 50 m. Once a fix leaves the provider with a current location, updates are
 * removed and requested again with the same values.
 */
package com.fentalio.position;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public final class GpsLocationListener implements LocationListener {
	/**
	 * Passed to requestLocationUpdates as the minimum distance between updates.
	 */
	protected static final float GPS_ACCURACY = 50f; // meter
	/**
	 * Stays true until the provider first reports a current location after a GPS fix.
	 */
	private boolean initialLocalization = false;
	private LocationProvider listener = null;
	private LocationManager locationManager = null;

	public GpsLocationListener(LocationProvider listener) {
		this.listener = listener;
		// Borrowed from the provider, so it must be set before this listener is built.
		this.locationManager = listener.locationManager;

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			listener.registerProvider(LocationManager.GPS_PROVIDER);

		initialLocalization = true;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				60000/* millisec. */, GPS_ACCURACY/* meters */, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Locks this listener, while setCurrentLocation takes the provider's own lock.
		synchronized (this) {
			listener.setCurrentLocation(LocationManager.GPS_PROVIDER, location);

			if (initialLocalization) {
				// Can stay null: with no user location and no registered provider (GPS disabled at
				// start), the flag stays true.
				if (listener.getCurrentLocation() != null) {
					initialLocalization = false;

					locationManager.removeUpdates(this);
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 60000/* millisec. */,
							GPS_ACCURACY/* meters */, this);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		listener.unregisterProvider(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		listener.registerProvider(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case android.location.LocationProvider.AVAILABLE:
			Log.i("PosProv", "GPS provider AVAILABLE");
			listener.registerProvider(provider);
			break;

		case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.i("PosProv", "GPS provider TEMP. UNAVAILABLE");
			// Only logs, so GPS stays registered and its last location is kept.
			break;

		case android.location.LocationProvider.OUT_OF_SERVICE:
			Log.i("PosProv", "GPS provider OUT OF SERVICE");
			// Also clears the current location if GPS was the priority provider.
			listener.unregisterProvider(provider);
			break;
		}
	}

}
