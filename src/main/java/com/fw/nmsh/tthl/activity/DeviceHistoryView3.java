/*
 * Replays a tracked device's route for a time span passed in the starting intent. onCreate wires
 * the controls and the map fragment, then loadHistory asks the server for the points. onResult
 * parses them, drops fixes too close to the last kept one and tags each with a point type. It then
 * draws the route and the start, end and long-gap markers, and sizes the play seek bar to the
 * point count. Every change of that seek bar goes through showPosition, which moves the vehicle
 * marker and rewrites the status text, while a background thread ticks playHandler to advance
 * playback whenever the play box is checked.
 */
package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.map.CameraUpdate;
import com.fw.map.IconKind;
import com.fw.map.LatLng;
import com.fw.map.MapFragment;
import com.fw.map.MapListeners;
import com.fw.map.Marker;
import com.fw.map.Polyline;
import com.fw.map.util.DistanceUtil;
import com.fw.nmsh.R;
import com.fw.nmsh.model.DeviceStatus;
import com.fw.nmsh.util.ApiRequest;
import com.fw.nmsh.util.CourseUtil;
import com.fw.nmsh.util.UserSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @info 设备行驶历史
 * 
 *       需要传入3个参数：起始时间，结束时间，是否显示基站位置
 */

public class DeviceHistoryView3 extends Activity implements Marker.OnMarkerClickListener, ApiRequest.Callback {

	/** 数据请求开始时间 */
	private String startTime;

	/** 数据请求结束时间 */
	private String endTime;





	/** 获取的点 */
	private List<DeviceStatus> points;

	/**
	 * Shows the time, the location type and either speed and course or stop duration of the
	 * current point; it is rebuilt only when the current point changes.
	 */
	private TextView statusText;
	//设备地址
	private TextView addressText;
	//回退
	private ImageButton backButton;
	//播放
	private CheckBox playCheckBox;
	//速度
	private SeekBar playSeekBar, speedSeekBar;
	/**
	 * Created in onCreate and attached with a fragment transaction; markers, the route and camera
	 * moves all go through it.
	 */
	private MapFragment mapView = null;
	//标注
	private List<Marker> markers;
	/**
	 * True until showPosition first runs with data, so only the first shown point centres the
	 * camera at zoom 14; later points only pan when they near the view's edge.
	 */
	boolean firstLocate = true;







	/** 自动播放 */
	private Thread playThread = null;

	/**
	 * The point whose text is on screen; showPosition compares it by reference so text is not
	 * rebuilt while playback interpolates within one index, and the address reply checks it to
	 * drop stale results.
	 */
	private DeviceStatus selectedPoint;

	/**
	 * Flipped on each marker click, so clicks alternate: one hides the info window, the next seeks
	 * to the marker's index.
	 */
	private boolean seekOnMarkerClick = true;

	/** 当前显示的点的索引 */
	private int currentIndex;
	/** 当前显示的点与下一个获取点的插值比例 */
	private double fraction;

    //路线
    Polyline routeLine;
    /**
     * The vehicle marker, created on the first showPosition with data and afterwards only moved,
     * re-iconed and rotated; its id is set once, at creation.
     */
    Marker positionMarker;//定位点
    /**
     * Reads the time span from the intent, builds the views and the map, and starts the history
     * request last, so every control the reply touches is already in place.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		startTime = getIntent().getStringExtra("start");
		endTime = getIntent().getStringExtra("end");

		markers = new LinkedList<Marker>();

		points = new LinkedList<DeviceStatus>();

		setContentView(R.layout.devicehistoryview);

		statusText = (TextView) findViewById(R.id.textView_status);
		addressText = (TextView) findViewById(R.id.textView_Address);
		// Tapping the address text replaces the coordinate text with a looked-up address.
		addressText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected point is captured so a late server reply is applied only if the
				// selection has not changed meanwhile. Before a point is shown there is no address.
				if (selectedPoint == null)
					return;
				final DeviceStatus selected = selectedPoint;
				LatLng pos = MapFragment.toLatLng(selectedPoint.latitude, selectedPoint.longitude);
				// A default locale whose text holds both "zh" and "cn", such as zh_CN, asks the
				// server with tag 1; any other locale uses the map's reverse geocoding, whose
				// answer arrives through the listener set further down.
				if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
					ApiRequest request = new ApiRequest(DeviceHistoryView3.this, 1, false, "GetAddressByLatlng");
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("Lat", String.valueOf(pos.getLatitude()));
					params.put("Lng", String.valueOf(pos.getLongitude()));
					params.put("MapType", MapFragment.getMapTypeName());
					params.put("Language", getResources().getConfiguration().locale.getLanguage());
					request.setCallback(new ApiRequest.Callback() {
						@Override
						public void onResult(String apiName, int tag, String result) {
							if (selected == selectedPoint) {
								// An empty reply leaves the coordinate text as it is.
								if (result.length() > 0) {
									addressText.setText(result);
								}
							}
						}
					});
					request.execute(params);
				} else {
					mapView.reverseGeocode(pos);
				}
			}
		});

		backButton = (ImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapView = MapFragment.newInstance();
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.replace(R.id.mapView, mapView);
		t.commit();

		playCheckBox = (CheckBox) findViewById(R.id.checkBox_play);

		// playSeekBar is assigned a few lines below; this listener reads it only when the box
		// changes, after onCreate has finished.
		playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (playCheckBox.isChecked()) {
					// Starting play at the last point rewinds to the first so playback can run
					// again; manual seeking is disabled while playing.
					if (playSeekBar.getProgress() >= playSeekBar.getMax()) {
						playSeekBar.setProgress(0);
					}
					playSeekBar.setEnabled(false);
				} else {
					playSeekBar.setEnabled(true);
				}
			}
		});

		playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);

		// 播放速度
		speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);
		// Speeds run from 0 to 5: speeds 0 to 3 tick every 120 ms with a growing fraction step,
		// while 4 and 5 move a whole point every 100 and 90 ms.
		speedSeekBar.setMax(5);

		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change, whether from the user, playHandler or a marker click,
				// shows the point at that index with no interpolation, which also resets fraction
				// to 0.
				showPosition(progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The zoom buttons disable themselves at the map's limits and re-enable the
				// opposite button.
				mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
				if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoom()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});

		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
				if (mapView.getMapStatus().getZoom() <= mapView.getMinZoom()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});

		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean useHybrid = ((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked();
				if (useHybrid) {
					// A checked box selects map type 2 and an unchecked one type 1, on the current
					// provider.
					mapView.setMapType(mapView.getMapProvider(), 2);
				} else {
					mapView.setMapType(mapView.getMapProvider(), 1);
				}
			}
		});

		// Receives results of mapView.reverseGeocode; unlike the server path, it does not check
		// which point is selected.
		mapView.setOnGeocodeListener(new MapListeners.GeocodeListener() {
			@Override
			public void onGeocode(String address) {
				if (address.length() > 0) {
					addressText.setText(address);
				}
			}
		});
		loadHistory();
	}

	/**
	 * Sends one GetDevicesHistory request with tag 0 and this activity as callback, for the
	 * selected device, capped at 10000 points; points is emptied first so an earlier load is not
	 * mixed in.
	 */
	private void loadHistory() {

		points.clear();

		ApiRequest request = new ApiRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
		params.put("StartTime", startTime);
		params.put("EndTime", endTime);
		params.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
		// The showlbs extra, false when absent, is sent as 1 or 0.
		params.put("ShowLBS", getIntent().getBooleanExtra("showlbs", false) ? 1 : 0);
		params.put("MapType", MapFragment.getMapTypeName());
		params.put("SelectCount", 10000);
		request.setCallback(this);
		request.execute(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Unchecking play stops stepping and re-enables the seek bar; interrupting the thread ends its
	 * loop, since its pending or next sleep throws InterruptedException.
	 */
	@Override
	protected void onPause() {
		playCheckBox.setChecked(false);
		if (playThread != null)
			playThread.interrupt();

		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// A new tick thread starts on every resume, and onPause interrupts the previous one. The
		// thread only posts messages, and playHandler does the work on the thread the activity was
		// created on.
		playThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						long sleep = 0;
						// Speeds 0 to 3 all sleep 120 ms; the playback rate at those speeds comes
						// from the fraction step in playHandler.
						if (speedSeekBar.getProgress() <= 3) {
							sleep = 120;
						}
						else if (speedSeekBar.getProgress() == 4) {
							sleep = 100;
						} else if (speedSeekBar.getProgress() == 5) {
							sleep = 90;
						}
						playHandler.sendEmptyMessage(0);
						Thread.sleep(sleep);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
		mapView.onResume();
		super.onResume();
	}

	/**
	 * Created with the constructing thread's looper, so ticks are handled on the main thread,
	 * where the views are changed.
	 */
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			try {
				if (playCheckBox.isChecked()) {
					if (playSeekBar.getProgress() < playSeekBar.getMax()) {
						// The step is 2^speed / 8: speed 0 adds 0.125 per tick, so one point takes
						// 8 ticks (about 960 ms), and speed 3 adds 1, moving a whole point each
						// tick.
						if (speedSeekBar.getProgress() <= 3) {
							double fs = Math.pow(2, 3);
							double cs = Math.pow(2, speedSeekBar.getProgress());
							double diff = cs / fs;
							fraction += diff;
							if (fraction >= 1) {
								// Moving to the next index calls showPosition through the seek bar
								// listener, which sets fraction back to 0.
								playSeekBar.setProgress(playSeekBar.getProgress() + 1);
							} else {
								showPosition(currentIndex, fraction);
							}
						} else {
							playSeekBar.setProgress(playSeekBar.getProgress() + 1);
						}
					} else {
						// At the last index, playback stops by itself.
						playCheckBox.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	/**
	 * Handles the history reply by rebuilding points from scratch; a state other than 0, an empty
	 * list or bad JSON each show no_result and close the activity.
	 */
	@Override
	public void onResult(String apiName, int tag, String result) {

		try {
			JSONObject json = new JSONObject(result);

			points.clear();
			int totalPackages = 0;
			if (json.getInt("state") == 0) {
				JSONArray list = json.getJSONArray("devices");
				totalPackages = list.length();

				for (int i = 0; i < totalPackages; i++) {
					JSONObject o = list.getJSONObject(i);
					DeviceStatus point = new DeviceStatus();
					point.deviceId = UserSettings.getInstance(this).getSelectedDeviceId();
					point.deviceName = UserSettings.getInstance(this).getSelectedDeviceName();
					point.positionTime = o.getString("pt");
					point.longitude = Double.parseDouble(o.getString("lng"));
					point.latitude = Double.parseDouble(o.getString("lat"));
					// Each fix is compared with the last kept one, not the last received, so a
					// slow drift is kept once it reaches 5 by DistanceUtil's measure; a skipped
					// fix is not parsed any further.
					if (points.size() > 0) {
						double d = DistanceUtil.getDistance(points.get(points.size() - 1).latitude, points.get(points.size() - 1).longitude, point.latitude, point.longitude);
						if (d < 5) {
							continue;
						}
					}
					point.courseText = o.getString("c");
					point.course = Integer.parseInt(point.courseText);
					point.speed = Double.parseDouble(o.getString("s"));
					point.stopped = o.getInt("stop") == 1;
					point.locationType = o.getInt("g");
					point.stopMinutes = o.getString("stm");
					// Status 2 means stopped and 1 means moving; showPosition uses it to pick the
					// vehicle icon.
					if (point.stopped) {
						point.status = 2;
					} else {
						point.status = 1;
					}
					points.add(point);
				}
			}
			if (points.size() == 0) {
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				finish();
			} else {
				drawRoute();
				for (int i = 0; i < points.size(); i++) {
					// The time gap to the next point; the last point keeps 0.
					long timeDifference = 0;
					if (i < points.size() - 1) {
						timeDifference = timeDifference(points.get(i + 1).positionTime, points.get(i).positionTime);
					}

					// Types are 1 for start, 2 for end, 3 for a gap over 10 whole minutes before
					// the next point, and 0 otherwise. The gap is floored to minutes, so 10 min 59
					// s gives 10 and is not a gap, while 11 min is. A first point with a long gap
					// becomes 3, and the last point is never 3, so a type-3 point always has a
					// next point.
					if (i == 0) {
						points.get(i).pointType = 1;
						if (timeDifference / (60 * 1000) > 10) {
							points.get(i).pointType = 3;
						}
					} else if (i == points.size() - 1) {
						points.get(i).pointType = 2;
					} else if (timeDifference / (60 * 1000) > 10) {
						points.get(i).pointType = 3;
					} else {
						points.get(i).pointType = 0;
					}
					addMarker(i);
				}

				// Max is the last index, so progress maps one to one onto points.
				playSeekBar.setMax(points.size() - 1);
				playSeekBar.setProgress(0);
				// The listener runs only when the max or progress changes, so the first point is
				// shown here too.
				showPosition(0, 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that does not parse ends like one without points.
			Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	// 计算两个时间之差
	public static long timeDifference(String dateone, String datetwo) {
		// Returns the first time minus the second in ms, both parsed as yyyy-MM-dd HH:mm:ss in the
		// default time zone; a string that does not parse gives 0, which never counts as a gap.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d1 = sdf.parse(dateone);
			Date d2 = sdf.parse(datetwo);
			// 毫秒ms
			long diff = d1.getTime() - d2.getTime();
			return diff;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 显示类中实例化的一个点 如果传入的fraction大于0小于1，则显示当前点与下一点之间的一个插值点
	 * 
	 * @param position
	 *            显示点的索引
	 * @param fraction
	 *            插值的系数
	 */
	private void showPosition(int position, double fraction) {
		// Index and fraction are stored even when out of range or before data arrives, and
		// playHandler keeps interpolating from them.
		this.currentIndex = position;
		this.fraction = fraction;
		if (points.size() > 0 && position >= 0 && position < points.size()) {

			LatLng pt = null;
			// A fraction of 0 or 1, or the last index, shows the point itself; otherwise the
			// position is linear between this point and the next, e.g. fraction 0.25 from lat 30.0
			// to 30.4 gives 30.1.
			if (fraction == 0 || fraction == 1 || position >= points.size() - 1) {
				pt = MapFragment.toLatLng(points.get(position).latitude, points.get(position).longitude);
			} else {
				double lat = points.get(position).latitude;
				double lng = points.get(position).longitude;
				lat = lat + fraction * (points.get(position + 1).latitude - lat);
				lng = lng + fraction * (points.get(position + 1).longitude - lng);
				pt = MapFragment.toLatLng(lat, lng);
			}

			if (positionMarker == null) {
				positionMarker = new Marker();
				positionMarker.setTag("marker");
				positionMarker.setId(String.valueOf(position));
				positionMarker.setIconKind(IconKind.VEHICLE);
				positionMarker.setOnMarkerClickListener(this);
			}
			positionMarker.setPosition(pt);
            // The icon comes from the device's icon setting and the point's status; rotation
            // follows the point's course, not the interpolated direction.
            positionMarker.setIcon(CourseUtil.getMarkerIcon(UserSettings.getInstance(this).getSelectedDeviceIcon(),0,points.get(position).status));
            positionMarker.setRotation(points.get(position).course);
			if (firstLocate) {
				CameraUpdate toPos = new CameraUpdate();
				toPos.setTarget(pt);
				toPos.setZoom(14);
				mapView.moveCamera(toPos);
			} else {
			    // Above zoom 5, wx and wy place the point within the visible bounds as 0 to 1;
			    // outside the middle 60% the camera recentres on it without changing zoom, e.g.
			    // bounds lat 30.0–31.0 and point 30.85 give wx 0.85.
			    if(mapView.getMapStatus().getZoom()>5) {
                    LatLng min = mapView.getMapStatus().getSouthwest();
                    LatLng max = mapView.getMapStatus().getNortheast();
                    double wx = (pt.getLatitude() - min.getLatitude()) / (max.getLatitude() - min.getLatitude());
                    double wy = (pt.getLongitude() - min.getLongitude()) / (max.getLongitude() - min.getLongitude());
                    // 当前点靠近可视区域边缘时移动地图中心
                    if (wx < 0.2 || wx > 0.8 || wy < 0.2 || wy > 0.8) {
                        CameraUpdate up = new CameraUpdate();
                        up.setTarget(pt);
                        mapView.moveCamera(up);
                    }
                }
			}
			mapView.addMarker(positionMarker);
			firstLocate = false;

			// Location types 0, 1 and 2 map to LBS, GPS and WIFI; any other value leaves the label
			// empty.
			String locatedTypeName = "";
			switch (points.get(position).locationType) {
			case 0:
				locatedTypeName = "LBS";
				break;
			case 1:
				locatedTypeName = "GPS";
				break;
			case 2:
				locatedTypeName = "WIFI";
				break;
			}

			DeviceStatus curPoint = points.get(position);

			if (selectedPoint != curPoint) {
				String text = "";

				if (curPoint.pointType == 3) {
					// 两点间的时间差
					long timeDifference = timeDifference(points.get(position + 1).positionTime, curPoint.positionTime) / (60 * 1000);
					long day = timeDifference / (24 * 60);
					// For example, 1505 minutes gives 1 day, 1 hour, 5 minutes.
					long minute = timeDifference - day * 24 * 60;
					long hour = minute / 60;
					minute = minute - hour * 60;
					// split(" ")[1] keeps only the time part after the space.
					text = getResources().getString(R.string.startTime) + ":" + curPoint.positionTime.split(" ")[1] + " " + getResources().getString(R.string.endTime) + ":" + points.get(position + 1).positionTime.split(" ")[1] + "\n"
							+ getResources().getString(R.string.parkingTime) + ":" + (day > 0 ? day + getResources().getString(R.string.day) : "") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute) + " " + getResources().getString(R.string.location_type)
							+ locatedTypeName;

				} else {
					text = getResources().getString(R.string.locationTime) + curPoint.positionTime + "\n" + getResources().getString(R.string.location_type) + locatedTypeName + " ";
					if (curPoint.stopped) {
						// Stop duration comes from the server's minutes; e.g. 1440 gives 1 day, 0
						// hours, 0 minutes, since hours are printed whenever days are.
						int day = Integer.parseInt(curPoint.stopMinutes) / (24 * 60);
						int minute = Integer.parseInt(curPoint.stopMinutes) - day * 24 * 60;
						int hour = minute / 60;
						minute = Integer.parseInt(curPoint.stopMinutes) - day * 24 * 60 - hour * 60;
						text += getResources().getString(R.string.parkingTime) + ":" + (day > 0 ? day + getResources().getString(R.string.day) : "") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute);
					} else {
						text += getResources().getString(R.string.speed) + ":" + curPoint.speed + "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CourseUtil.getCourseName(Integer.parseInt(curPoint.courseText)));
					}
				}

				statusText.setText(text);
				// Coordinates plus a prompt replace any earlier address, and tapping the text
				// fetches a new one.
				addressText.setText(curPoint.latitude + "," + curPoint.longitude + " " + getResources().getString(R.string.locad_address));
				selectedPoint = curPoint;
			}
		}
	}

	/**
	 * Draws the route for a load, reusing the polyline if it exists; consecutive duplicates are
	 * dropped after converting coordinates, and fewer than two distinct points draw nothing.
	 */
	public void drawRoute() {
		if (points.size() < 2)
			return;
		if (routeLine == null) {
			routeLine = new Polyline();
			routeLine.setColor(Color.rgb(42, 161, 248));
			routeLine.setWidth(15);
			routeLine.setVisible(true);
		}
		List<LatLng> pts = new ArrayList<LatLng>();
		for (int i = 0; i < points.size(); i++) {
			LatLng loc = MapFragment.toLatLng(points.get(i).latitude, points.get(i).longitude);
			if (pts.size() > 0 && pts.get(pts.size() - 1).getLatitude() == loc.getLatitude() && pts.get(pts.size() - 1).getLongitude() == loc.getLongitude()) {
				continue;
			}
			pts.add(loc);
		}
		if (pts.size() < 2)
			return;
		routeLine.setPoints(pts);
		mapView.addPolyline(routeLine);
	}

	/**
	 * Adds a marker only for the first, last and type-3 points; other indices return before any
	 * text is built.
	 */
	public void addMarker(int position) {
		Marker marker = new Marker();
		marker.setPosition(MapFragment.toLatLng(points.get(position).latitude, points.get(position).longitude));
		if (position == 0) {
			marker.setIcon(R.drawable.start_point);
			marker.setIconKind(IconKind.POINT);
		} else if (position == points.size() - 1) {
			marker.setIcon(R.drawable.end_point);
			marker.setIconKind(IconKind.POINT);
		} else {
			if (points.get(position).pointType == 3) {
				marker.setIcon(R.drawable.midd_point);
				marker.setIconKind(IconKind.POINT);
			} else {
				return;
			}
		}
		String locatedTypeName = "";
		switch (points.get(position).locationType) {
		case 0:
			locatedTypeName = "LBS";
			break;
		case 1:
			locatedTypeName = "GPS";
			break;
		case 2:
			locatedTypeName = "WIFI";
			break;
		}

		String text = "";
		// A start point with a long gap also takes this branch, so it shows the stop span instead
		// of speed.
		if (points.get(position).pointType == 3) {

			// 两点间的时间差
			DeviceStatus curPoint = points.get(position);
			long timeDifference = timeDifference(points.get(position + 1).positionTime, curPoint.positionTime) / (60 * 1000);
			long day = timeDifference / (24 * 60);
			long minute = timeDifference - day * 24 * 60;
			long hour = minute / 60;
			minute = minute - hour * 60;

			// The device name and the details are joined by "##" in the snippet.
			text = points.get(position).deviceName + "##" + getResources().getString(R.string.location_type) + locatedTypeName + "\n" + getResources().getString(R.string.startTime) + ":" + curPoint.positionTime.split(" ")[1] + "\n"
					+ getResources().getString(R.string.endTime) + ":" + points.get(position + 1).positionTime.split(" ")[1] + "\n" + getResources().getString(R.string.parkingTime) + ":"
					+ (day > 0 ? day + getResources().getString(R.string.day) : "") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute);
		} else {
			text = points.get(position).deviceName + "##" + getResources().getString(R.string.location_type) + locatedTypeName + "\n" + points.get(position).positionTime + "\n" + getResources().getString(R.string.speed) + ":" + points.get(position).speed
					+ "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CourseUtil.getCourseName(Integer.parseInt(points.get(position).courseText)));
			if (points.get(position).stopped) {
				int day = Integer.parseInt(points.get(position).stopMinutes) / (24 * 60);
				int minute = Integer.parseInt(points.get(position).stopMinutes) - day * 24 * 60;
				int hour = minute / 60;
				minute = Integer.parseInt(points.get(position).stopMinutes) - day * 24 * 60 - hour * 60;
				text += "\n" + getResources().getString(R.string.parkingTime) + ":" + (day > 0 ? day + getResources().getString(R.string.day) : "") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute
						+ getResources().getString(R.string.minute);
			}
		}

		// Tag and id hold the index, which onMarkerClick parses to seek.
		marker.setTag(String.valueOf(position));
		marker.setId(String.valueOf(position));
		marker.setOnMarkerClickListener(this);
		marker.setSnippet(text);
		mapView.addMarker(marker);
		markers.add(marker);
	}

	/**
	 * Acts in turn on each click; an id that does not parse is caught and only printed.
	 */
	@Override
	public void onMarkerClick(Marker marker) {
		try {
			if (!seekOnMarkerClick) {
				seekOnMarkerClick = true;
				playSeekBar.setProgress(Integer.parseInt(marker.getId()));
			} else {
				seekOnMarkerClick = false;
				mapView.hideInfoWindow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
