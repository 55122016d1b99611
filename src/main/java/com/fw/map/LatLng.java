/*
 * Holds an immutable latitude and longitude pair in degrees, with no range check. MapFragment
 * projects it with Web Mercator and MovingMarker interpolates between pairs, and every getter pair
 * returns the same two stored numbers.
 */
package com.fw.map;

/**
 * A point on the map. The plain map draws in the server's coordinates, so the source, map and
 * Google coordinates are the same numbers.
 */
public class LatLng {

	private final double latitude;
	private final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The coordinates the server sent. */
	public double getSourceLat() {
		return latitude;
	}

	public double getSourceLng() {
		return longitude;
	}

	/** The coordinates for Google maps and geo: links. */
	public double getGoogleLat() {
		return latitude;
	}

	public double getGoogleLng() {
		return longitude;
	}
}
