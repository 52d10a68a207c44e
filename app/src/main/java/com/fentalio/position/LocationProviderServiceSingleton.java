/*
 * Holds one process-wide LocationProvider and ties it to a Service lifecycle: onCreate builds it
 * from the system location service, onStart re-enables its listeners and onDestroy disables them.
 * Binding is not offered, and getInstance returns null until createInstance has run.
 */
package com.fentalio.position;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

public final class LocationProviderServiceSingleton extends Service {

	private static LocationProvider instance = null;

	public static void createInstance(LocationManager locationManager) {
		if (instance == null) {
			synchronized (LocationProviderServiceSingleton.class) {
				if (instance == null)
					instance = new LocationProvider(locationManager);
			}
		}
	}

	public static LocationProvider getInstance() {
		synchronized (LocationProviderServiceSingleton.class) {
			return instance;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		createInstance((LocationManager) getSystemService(Context.LOCATION_SERVICE));

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (instance != null) {
			// The instance is kept, so a later onStart re-enables the same provider.
			instance.disableProvider();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (instance != null) {
			instance.enableProvider();
		}
		super.onStart(intent, startId);
	}

}
