package com.fentalio.position;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides the current location of the user querying the
 * different sensors forecasted by Android API in background.
 */
public final class LocationProvider {
	private static final String LOG_TAG = LocationProvider.class.getName();
	/**
	 * Provider name stamped on every manual location, so it can be told apart from the GPS and
	 * network fixes.
	 */
	public static final String USER_PROVIDER = "USER";
	private Set<String> availableProviders = null;
	private Location currentLocation = null;
	/**
	 * Empty when neither GPS nor network is registered; setProvider always keeps it non-null so
	 * equals calls on it are safe.
	 */
	private String currentProvider = ""; // high priority provider
	protected LocationManager locationManager = null;
	private LocationListener networkListener = null, gpsListener = null;
	/**
	 * Starts at epoch 0, so the first fix from any provider is older than a minute by the age rule
	 * and is accepted.
	 */
	private Timestamp lastUpdate = new Timestamp(0);
	/**
	 * Starts true so the constructor's enableProvider call actually creates the listeners.
	 */
	private boolean listenersDisabled = true;
	private ArrayList<LocationUpdateListener> locationUpdateListeners = 
			new ArrayList<LocationUpdateListener>();
	private Location userLocation = null; 

	public LocationProvider(LocationManager locationManager) {
		availableProviders = new HashSet<String>();
		this.locationManager = locationManager;
		enableProvider();
	}

	/** 
	 * Add a new listener to be notified about the location updates.
	 * 
	 * @param listener
	 */
	public void addLocationUpdateListener(LocationUpdateListener listener) {
		synchronized (this) {
			if (!locationUpdateListeners.contains(listener)) {
				Log.d(LOG_TAG, "adding listener " + listener);
				locationUpdateListeners.add(listener);
			}
			
			// If the provider is disabled, we enable yet
			if (locationUpdateListeners.size() > 0) {
				enableProvider();
			}
		}
	}

	/**
	 * Unregisters the provider listeners.
	 */
	protected void disableProvider() {
		synchronized (this) {
			// If the provider is enabled, we disable it
			if (!listenersDisabled && locationManager != null) {
				Log.d(LOG_TAG, "disable provider");
				if (gpsListener != null)
					locationManager.removeUpdates(gpsListener);
				if (networkListener != null)
					locationManager.removeUpdates(networkListener);
				gpsListener = null;
				networkListener = null;
				listenersDisabled = true;
				
				// Notifies the listeners about the state change
				notifyLocationUpdateListener();
			}
		}
	}

	/**
	 * Register the provider listeners for the location updates.
	 */
	protected void enableProvider() {
		synchronized (this) {
			// If the provider is disabled, we enable it
			if (listenersDisabled && locationManager != null) {
				Log.d(LOG_TAG, "enable provider");
				// Only providers present on the device get a listener; the registered set is
				// cleared because each new listener registers its provider again if enabled.
				List<String> providers = locationManager.getAllProviders();
				availableProviders.clear();
				if (providers.contains(LocationManager.NETWORK_PROVIDER))
					networkListener = new NetworkLocationListener(this);
				if (providers.contains(LocationManager.GPS_PROVIDER))
					gpsListener = new GpsLocationListener(this);
				listenersDisabled = false;
			}
		}
	}

	@Override
	public void finalize() throws Throwable {
		disableProvider();
		super.finalize();
	}

	/**
	 * Gets the user or GPS location provided (by priority).
	 *  
	 * @return
	 */
	public Location getCurrentLocation() {
		synchronized (this) {
			// A manual location always wins; a sensor location is only returned while at least one
			// provider is registered, even if one is stored.
			Location location = (userLocation != null) ? userLocation :
					((!availableProviders.isEmpty()) ? currentLocation : null);
			
			return location;
		}
	}

	/**
	 * Gets the location of the most priority provider.
	 * 
	 * @return
	 */
	public Location getRealLocation() {
		synchronized (this) {
			return (!availableProviders.isEmpty()) ? currentLocation : null;
		}
	}

	/**
	 * Gets the user location provided manually by the user.
	 * 
	 * @return
	 */
	public Location getUserLocation() {
		synchronized (this) {
			return userLocation;
		}
	}

	/**
	 * Check if there is a provider location available
	 * 
	 * @return
	 */
	public boolean hasRealLocation() {
		synchronized (this) {
			return (!availableProviders.isEmpty() && currentLocation != null);
		}
	}

	/**
	 * Check if there is a manually requested location available
	 * 
	 * @return
	 */
	public boolean hasUserLocation() {
		synchronized (this) {
			return (userLocation != null);
		}
	}

	/**
	 * Adds a provider to the available ones
	 * 
	 * @param provider
	 */
	protected void registerProvider(String provider) {
		synchronized (this) {
			// Called from the listeners' callbacks; the set ignores duplicates, so repeated
			// AVAILABLE statuses are harmless.
			availableProviders.add(provider);
			setProvider();
		}
		
		Log.d(LOG_TAG, "register: " + provider);
		Log.d(LOG_TAG, "current: " + currentProvider);
		Log.d(LOG_TAG, "registered: " + availableProviders.size());
	}

	/** 
	 * Removes a location update listener
	 * 
	 * @param listener
	 */
	public void removeLocationUpdateListener(LocationUpdateListener listener) {
		synchronized (this) {
			if (locationUpdateListeners.remove(listener))
				Log.d(LOG_TAG, "removed listener " + listener);
			
			// If there are no listeners to be notified, we disable the provider
			if (locationUpdateListeners.size() <= 0) {
				disableProvider();
			}
		}
	}

	/**
	 * Sets the current location
	 * 
	 * @param provider
	 * @param location
	 */
	protected void setCurrentLocation(String provider, Location location) {
		synchronized (this) {
			long time = System.currentTimeMillis();
			
			// Sensor fixes are ignored while a manual location is set. A fix from a lower-priority
			// provider replaces the current one only if the last accepted update is at least a
			// minute old: with integer division, 59 s gives 0 and is rejected, 60 s gives 1 and is
			// accepted.
			if (// There is no a manual location fixed
					userLocation == null &&
					// It's from the current prioritary provider
					(currentProvider.equals(provider) ||
					// or there is no current location yet
					currentLocation == null ||
					// or it's for a second provider it will be accepted if
					// it's older than 1 minute from the current one
					(((time - lastUpdate.getTime()) / 1000 / 60) >= 1 )
					)) {//TODO: check, tune this delta or to be parameterized
				currentLocation = location;
				lastUpdate.setTime(time);
				notifyLocationUpdateListener();
			}

			Log.d(LOG_TAG, "new loc from " + provider + ": " + location);
			Log.d(LOG_TAG, "current loc: " + currentLocation);
			Log.d(LOG_TAG, "current: " + currentProvider);
		}
	}
	
	/**
	 * Builds a Location with only latitude and longitude; other fields stay at their defaults.
	 */
	public void setUserLocation(double lat, double lng) {
		Location loc = new Location(USER_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		setUserLocation(loc);
	}

	public void setUserLocation(Location location) {
		synchronized(this) {
			// A null argument clears the manual location, so sensor fixes are accepted again.
			if (location != null && !location.getProvider().equals(USER_PROVIDER))
				location.setProvider(USER_PROVIDER);
			
			userLocation = location;
			
			notifyLocationUpdateListener();
		}
	}

	/**
	 * Priority is GPS, then network. Callers hold the lock on this object.
	 */
	private void setProvider() {
		if (availableProviders.contains(LocationManager.GPS_PROVIDER)) {
			currentProvider = LocationManager.GPS_PROVIDER;
		} else if (availableProviders.contains(LocationManager.NETWORK_PROVIDER)) {
			currentProvider = LocationManager.NETWORK_PROVIDER;
		} else {
			currentProvider = "";
		}
	}

	/**
	 * Removes a provider to the available ones
	 * 
	 * @param provider
	 */
	protected void unregisterProvider(String provider) {
		synchronized (this) {
			synchronized (this) {
				// Dropping the preferred provider discards its last fix, so listeners get null or
				// the next provider's fix rather than a stale one.
				if (provider.equals(currentProvider))
					currentLocation = null;
				availableProviders.remove(provider);
				setProvider();
			}
			// Notify an update in order to know the status of this provider
			notifyLocationUpdateListener();
			
			Log.d(LOG_TAG, "unregister: " + provider);
			Log.d(LOG_TAG, "current: " + currentProvider);
			Log.d(LOG_TAG, "registered: " + availableProviders.size());
		}
	}
	
	/**
	 * Callers hold the lock on this object. The list is copied so a listener can add or remove
	 * listeners during the callback, and one failing listener does not stop the rest.
	 */
	private void notifyLocationUpdateListener() {
		if (locationUpdateListeners != null) {
			Location location = (userLocation != null) ? userLocation :
					((!availableProviders.isEmpty()) ? currentLocation  : null);

			Log.d(LOG_TAG, "notifying location update listeners");
			ArrayList<LocationUpdateListener> listeners = 
					new ArrayList<LocationUpdateListener>(locationUpdateListeners);
			for (LocationUpdateListener listener : listeners) {
				try {
					listener.onUpdateLocation(location);
				} catch (Exception e) {
					Log.d(LOG_TAG, e.toString());
				}
			}
		}
	}
}
