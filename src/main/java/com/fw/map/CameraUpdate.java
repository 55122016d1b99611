/*
 * Holds one camera move for MapFragment.moveCamera: a null target keeps the current centre, and
 * only a call to setZoom sets the flag that hasZoom reports.
 */
package com.fw.map;

/**
 * A camera move: a target and, optionally, a zoom level (unset keeps the current zoom).
 */
public class CameraUpdate {

	private LatLng target;
	private float zoom;
	private boolean zoomSet = false;

	public void setTarget(LatLng target) {
		this.target = target;
	}

	public LatLng getTarget() {
		return target;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
		zoomSet = true;
	}

	public float getZoom() {
		return zoom;
	}

	public boolean hasZoom() {
		return zoomSet;
	}
}
