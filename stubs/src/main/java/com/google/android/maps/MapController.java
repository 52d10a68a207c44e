/*
 * Stand-in for the Google Maps v1 add-on (maps.jar, which a phone supplies and no registry serves):
 * only the members that the app calls. It keeps state and draws no map.
 */
package com.google.android.maps;

public class MapController {
	private GeoPoint center;
	private int latitudeSpanE6;
	private int longitudeSpanE6;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		latitudeSpanE6 = latSpanE6;
		longitudeSpanE6 = lonSpanE6;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return latitudeSpanE6;
	}

	public int getLongitudeSpan() {
		return longitudeSpanE6;
	}
}
