/*
 * Callback through which LocationProvider reports each location change, possibly null.
 */
package com.fentalio.position;

import android.location.Location;

public interface LocationUpdateListener {
	public void onUpdateLocation(Location location);
}
