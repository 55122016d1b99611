/*
 * MapFragment.iconRect reads the kind to decide whether the icon's bottom edge or its centre sits
 * on the point.
 */
package com.fw.map;

/**
 * How a marker's icon sits on its point: a PIN stands on it, the others are centred on it.
 */
public enum IconKind {
	POINT, PIN, FLAT, VEHICLE, DEVICE
}
