/*
 * A snapshot built by MapFragment.getMapStatus that never changes after construction. Its corners
 * come from unprojecting the view's left-bottom and right-top edges, so both equal the target
 * while the view has no size.
 */
package com.fw.map;

/**
 * The camera at one moment: target, zoom and the corners of the visible area.
 */
public class MapStatus {

	private final LatLng target, southwest, northeast;
	private final float zoom;

	MapStatus(LatLng target, float zoom, LatLng southwest, LatLng northeast) {
		this.target = target;
		this.zoom = zoom;
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getTarget() {
		return target;
	}

	public float getZoom() {
		return zoom;
	}

	public LatLng getSouthwest() {
		return southwest;
	}

	public LatLng getNortheast() {
		return northeast;
	}
}
