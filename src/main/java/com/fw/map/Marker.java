/*
 * A plain holder that MapFragment reads on every draw, tap and info-window refresh, using the
 * package-private listener fields directly. The fragment keeps no copy, so setters change what
 * later redraws show. A null position keeps the marker off the map and out of hit tests. Defaults
 * are the centred POINT kind, rotation 0, an allowed info window and battery -1.
 */
package com.fw.map;

import android.view.View;

/**
 * A marker: an icon on a point, with an info window that shows the snippet (split at "##" into
 * title and text), the battery and the buttons whose listeners are set. Changes show when it is
 * added to the map again.
 */
public class Marker {

	public interface OnMarkerClickListener {
		void onMarkerClick(Marker marker);
	}

	private String id;
	private Object tag;
	private String title, snippet;
	private LatLng position;
	private int icon;
	private IconKind iconKind = IconKind.POINT;
	/**
	 * Applied about the marker's point when the icon is drawn.
	 */
	private float rotation;
	/**
	 * Starts at -1, so a new marker shows no battery line.
	 */
	private int battery = -1;
	private boolean infoWindowVisible = true;
	/**
	 * Called by MapFragment after a tap has already opened the info window.
	 */
	OnMarkerClickListener onMarkerClickListener;
	/**
	 * Each non-null listener shows its button in the info window; a null one hides that button.
	 */
	View.OnClickListener btnHistoryOCL, btnInfoOCL, btnNaviOCL;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	/** The info window's title when the snippet has no "##". */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	/** A drawable resource id; 0 draws a dot. */
	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public void setIconKind(IconKind iconKind) {
		this.iconKind = iconKind;
	}

	public IconKind getIconKind() {
		return iconKind;
	}

	/** Degrees clockwise from north. */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public float getRotation() {
		return rotation;
	}

	/** Battery percent shown in the info window; negative shows none. */
	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getBattery() {
		return battery;
	}

	/** Whether the info window may open (on a tap or showInfoWindow). */
	public void setInfoWindowVisible(boolean infoWindowVisible) {
		this.infoWindowVisible = infoWindowVisible;
	}

	public boolean isInfoWindowVisible() {
		return infoWindowVisible;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public void setBtnHistoryOCL(View.OnClickListener listener) {
		this.btnHistoryOCL = listener;
	}

	public void setBtnInfoOCL(View.OnClickListener listener) {
		this.btnInfoOCL = listener;
	}

	public void setBtnNaviOCL(View.OnClickListener listener) {
		this.btnNaviOCL = listener;
	}
}
