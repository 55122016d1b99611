/*
 * Callbacks that MapFragment delivers on the main thread: geocode results posted through its main
 * handler, and location fixes from the main looper.
 */
package com.fw.map;

/**
 * Listeners of MapFragment.
 */
public class MapListeners {

	/** The first address line of a reverse geocode, or "" when none was found. */
	public interface GeocodeListener {
		void onGeocode(String address);
	}

	/** Each location fix of the phone. */
	public interface MyLocationListener {
		void onMyLocationChanged(LatLng location);
	}
}
