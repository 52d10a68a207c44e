package com.fentalio.position;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Listener to the network location provider.
 */
public final class NetworkLocationListener implements LocationListener {
	/**
	 * Minimum distance in meters between network updates; updates also come at most once every
	 * 60000 ms.
	 */
	protected static final float NETWORK_ACCURACY = 50f; // meter
	protected boolean initialLocalization = false;
	protected LocationProvider listener = null;
	protected LocationManager locationManager = null;

	
	/**
	 * Registers for network updates at once; creating a second instance for the same provider adds
	 * a second registration.
	 */
	public NetworkLocationListener(LocationProvider listener) {
		this.listener = listener;
		this.locationManager = listener.locationManager;
		
		// A disabled network provider is left unregistered until onProviderEnabled or an AVAILABLE
		// status arrives.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			listener.registerProvider(LocationManager.NETWORK_PROVIDER);
		
		initialLocalization = true;
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 60000/* millisec. */,
				NETWORK_ACCURACY/* meters */, this);
	}

	/**
	 * Each time the location changes this will be called and the location
	 * passed to the location provider.
	 * 
	 * @param location
	 *            Location of type Location (see Android API doc).
	 */
	public void onLocationChanged(Location location) {
        synchronized (this) {
    		// The provider may reject this fix if a manual location is set or a higher-priority
    		// provider updated within the last minute.
    		listener.setCurrentLocation(LocationManager.NETWORK_PROVIDER, location);
    		
            // Re-registers once, after the first fix that leaves a current location, with the same
            // interval and distance as before.
            if (initialLocalization) {
            	if (listener.getCurrentLocation() != null) {
            		initialLocalization = false;
            		
                	locationManager.removeUpdates(this);
                	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
                			60000/*millisec.*/, 
                			NETWORK_ACCURACY/*meters*/, this);
            	}
            }
        }
	}

	/**
	 * Calls when location service is disabled.
	 * 
	 * @param provider
	 *            Location provider name (String).
	 */
	public void onProviderDisabled(String provider) {
		// If this was the preferred provider, its stored fix is dropped and listeners are
		// notified.
		listener.unregisterProvider(provider);
	}

	/**
	 * Calls when location service is enabled.
	 * 
	 * @param provider
	 *            Location provider name (String).
	 */
	public void onProviderEnabled(String provider) {
		listener.registerProvider(provider);
	}

	/**
	 * Calls when the status of the location service changes. See Android API
	 * doc.
	 * 
	 * @param provider
	 *            Location provider name (String).
	 * @param status
	 *            Location provider status (int).
	 *            @see AVAILABLE, TEMPORARILY_UNAVAILABLE, OUT_OF_SERVICE
	 * @param extras
	 *            Bundle of values (see Android API doc).
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// TEMPORARILY_UNAVAILABLE only logs; the provider stays registered and its last fix is
		// kept.
		switch (status) {
		case android.location.LocationProvider.AVAILABLE:
			Log.i("PosProv", "network provider AVAILABLE");
			listener.registerProvider(provider);
			break;
		case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.i("PosProv", "network provider TEMP. UNAVAILABLE");
			break;
		case android.location.LocationProvider.OUT_OF_SERVICE:
			Log.i("PosProv", "network provider OUT OF SERVICE");
			listener.unregisterProvider(provider);
			break;
		}
	}
}
