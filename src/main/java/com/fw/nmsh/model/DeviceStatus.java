/*
 * Public fields and no logic; status, locationType and pointType hold the integer codes listed at
 * each field, and the other fields are plain values set and read elsewhere.
 */
package com.fw.nmsh.model;

/**
 * One position report of a device, live or from its history.
 */
public class DeviceStatus {
	public int deviceId;
	public String deviceName;
	public double latitude;
	public double longitude;
	public int course;
	public String courseText;
	public double speed;
	public boolean stopped;
	/** 0 not enabled, 1 moving, 2 stopped, 3 offline, 4 in arrears. */
	public int status;
	/** 0 LBS, 1 GPS, 2 WIFI. */
	public int locationType;
	public String positionTime;
	public String stopMinutes;
	/** History only: 1 start, 2 end, 3 stop over 10 minutes, 0 other. */
	public int pointType;
	public String statusText;
	public String address;
	public int offlineMinutes;
	public int battery;
	public String work;
}
