/*
 * Holds a line's style and points for MapFragment.onDraw, which skips the line when it is
 * invisible or has fewer than two points. setPoints copies the list, so later edits to the
 * caller's list do not move the line, while getPoints returns the held list itself.
 */
package com.fw.map;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through points. Changes show when it is added to the map again.
 */
public class Polyline {

	private int color = Color.BLUE;
	private int width = 5;
	private boolean visible = true;
	private List<LatLng> points = new ArrayList<LatLng>();

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	/** Width in pixels. */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
