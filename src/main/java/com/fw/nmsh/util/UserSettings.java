/*
 * Reads and writes the app's settings in one private SharedPreferences file named "settings": the
 * selected device, the login type, the server address and some display choices. getInstance builds
 * a new wrapper on each call over the application context, so all instances see the same values.
 * Writes use apply, which updates memory at once and the disk later.
 */
package com.fw.nmsh.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login's choices, kept in SharedPreferences: the selected device, the login type and the
 * address of the tracking server.
 */
public class UserSettings {
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8087";

	private SharedPreferences preferences;

	private UserSettings(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static UserSettings getInstance(Context context) {
		return new UserSettings(context);
	}

	public int getSelectedDeviceId() {
		// 0 when no device has been selected yet.
		return preferences.getInt("deviceId", 0);
	}

	public String getSelectedDeviceName() {
		return preferences.getString("deviceName", "");
	}

	public int getSelectedDeviceModel() {
		return preferences.getInt("deviceModel", 0);
	}

	public int getSelectedDeviceIcon() {
		return preferences.getInt("deviceIcon", 0);
	}

	/** Selects a device of the login's list: {"id", "name", "model", "icon"}. */
	public void selectDevice(JSONObject device) throws JSONException {
		// Every getInt and getString runs before apply, so a device missing any of the four fields
		// throws and leaves the stored selection whole.
		preferences.edit().putInt("deviceId", device.getInt("id")).putString("deviceName", device.getString("name"))
				.putInt("deviceModel", device.getInt("model")).putInt("deviceIcon", device.getInt("icon")).apply();
	}

	/** 0 logged in by account, 1 by device. */
	public int getLoginType() {
		return preferences.getInt("loginType", 0);
	}

	public void setLoginType(int type) {
		preferences.edit().putInt("loginType", type).apply();
	}

	/** The phone's offset from UTC, for example "+08:00" or "-05:30". */
	public String getTimeZone() {
		// getOffset at the current time includes daylight saving. For -330 minutes the sign is
		// "-", 330 / 60 = 5 and 330 % 60 = 30, giving "-05:30".
		int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
	}

	/** Alarm types the user filtered out; none by default. */
	public String getFilterWarn() {
		return preferences.getString("filterWarn", "");
	}

	/** The map provider; 2 offers the panorama view. */
	public int getMapType() {
		// 1 until a value is stored.
		return preferences.getInt("mapType", 1);
	}

	/** The device whose screen is in front, 0 when none. */
	public void setActiveDeviceId(int id) {
		preferences.edit().putInt("activeDeviceId", id).apply();
	}

	public String getServerUrl() {
		// DEFAULT_SERVER until setServerUrl stores another address; ApiRequest reads this on every
		// request.
		return preferences.getString("serverUrl", DEFAULT_SERVER);
	}

	public void setServerUrl(String url) {
		preferences.edit().putString("serverUrl", url).apply();
	}
}
