/*
 * Stand-in for the Google Maps v1 add-on (maps.jar, which a phone supplies and no registry serves):
 * only the members that the app calls. It keeps state and draws no map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
