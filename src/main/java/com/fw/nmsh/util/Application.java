/*
 * Holds the current login's device list for every screen. instance is set in onCreate, so
 * getInstance returns null before that. The list is an empty array until setDeviceList replaces
 * it.
 */
package com.fw.nmsh.util;

import org.json.JSONArray;

/**
 * The application object: holds the device list of the current login.
 */
public class Application extends android.app.Application {
	private static Application instance;
	private JSONArray deviceList = new JSONArray();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Application getInstance() {
		return instance;
	}

	public JSONArray getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(JSONArray devices) {
		deviceList = devices;
	}
}
