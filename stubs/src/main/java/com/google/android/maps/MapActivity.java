/*
 * Stand-in for the Google Maps v1 add-on (maps.jar, which a phone supplies and no registry serves):
 * only the members that the app calls. It keeps state and draws no map.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
