/*
 * Loads a device's position history for a time range from the server, draws it on a map and
 * replays it with a moving marker. onCreate wires the controls and calls loadHistory, and the
 * reply comes back through onResult. That fills points, draws the route and one marker per point,
 * and sizes the play seek bar to the point count. onResume starts a thread that posts a tick to
 * playHandler every 90 to 120 ms; while the play box is checked, each tick either advances the
 * seek bar, whose listener calls showPoint, or moves the marker part of the way to the next point.
 * currentIndex and progressFraction carry the playback position between ticks, and onPause stops
 * the thread.
 */
package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.fw.map.Marker;
import com.fw.map.MapFragment;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker clicks jump playback to a point, and the history reply arrives through the ApiRequest
 * callback.
 */
public class DeviceHistoryView extends Activity implements
		Marker.OnMarkerClickListener, ApiRequest.Callback {

	private MapFragment mapFragment = null;
	/**
	 * Set false after the first showPoint; until then the camera jumps to the point at zoom 14
	 * instead of only following it.
	 */
	boolean firstFrame = true;
	private TextView statusText;

	private ImageButton backButton;
	/**
	 * Created anew in every onResume and interrupted in onPause.
	 */
	private Thread playThread = null;
	private SeekBar playSeekBar;
	/**
	 * Range 0 to 5, set in onCreate; 0 to 3 choose how many ticks one point takes, while 4 and 5
	 * only shorten the tick interval.
	 */
	private SeekBar speedSeekBar ;
	private CheckBox playCheckBox;
	private String startTime;
	private String endTime;
	/**
	 * Parsed history with near-duplicate positions dropped; the play seek bar's progress is an
	 * index into this list.
	 */
	private List<DeviceStatus> points;
	/**
	 * Built once by drawRoute and reused.
	 */
	Polyline route;
	/**
	 * The single moving playback marker, created lazily by showPoint and separate from the
	 * per-point markers kept in markers.
	 */
	Marker marker;
	private List<Marker> markers;

	/**
	 * Index of the point last shown, paired with the fraction of the way toward the next point;
	 * the handler adds to progressFraction and showPoint stores both.
	 */
	private int currentIndex;
	private double progressFraction;
	/**
	 * Toggled by onMarkerClick; it starts true, so the first marker click only hides the info
	 * window.
	 */
	private boolean markerSelected = true;
	// 通过Handler来传递执行播放状态的消息，整个页面的监听器中，只有这里需要。所以这里只第一次初始化。以后都通过sendEmptyMessage调用。
	private Handler playHandler = new Handler() {
		// Handler运行于UI Thread中，所以这里可以更新界面。 参数msg可以使用arg1，arg2，obj来传参数
		@Override
		public void handleMessage(Message msg) {
			// Ticks do nothing while paused; reaching the last index unchecks the play box, whose
			// listener re-enables the seek bar.
			try {
				if (!playCheckBox.isChecked())
					return;
				if (playSeekBar.getProgress() >= playSeekBar.getMax()) {
					playCheckBox.setChecked(false);
					return;
				}
				// Speed 0 adds 2^0/8 = 0.125 per tick, so one point takes eight 120 ms ticks;
				// speed 1 takes four, speed 2 two and speed 3 one. Eighths add exactly in binary,
				// so the sum reaches 1 and does not stop just under it.
				if (speedSeekBar.getProgress() <= 3) {
					double slice = Math.pow(2, 3);
					double delta = Math.pow(2,
							speedSeekBar.getProgress())
							/ slice;
					progressFraction += delta;
					// On reaching 1 the seek bar moves on, and its listener calls
					// showPoint(progress, 0), which resets progressFraction to 0.
					if (progressFraction >= 1)
						playSeekBar.setProgress(playSeekBar.getProgress() + 1);
					else
						showPoint(currentIndex, progressFraction);
				} else {
					// Speeds 4 and 5 step one whole point per tick with no interpolation; only the
					// tick interval differs.
					playSeekBar.setProgress(playSeekBar.getProgress() + 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both strings are passed unchanged as StartTime and EndTime in loadHistory.
		startTime = getIntent().getStringExtra("start");
		endTime = getIntent().getStringExtra("end");

		markers = new LinkedList<Marker>();
		points = new LinkedList<DeviceStatus>();
		setContentView(R.layout.devicehistoryview);

		statusText = (TextView) findViewById(R.id.textView_status);

		backButton = (ImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapFragment = MapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.mapView, mapFragment);
		fragmentTransaction.commit();

		playCheckBox = (CheckBox) findViewById(R.id.checkBox_play);
		playCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
						// Pressing play at the end rewinds to 0 so playback restarts, and the seek
						// bar is disabled during play so a drag can't fight the ticker.
						if (playCheckBox.isChecked()) {
							if (playSeekBar.getProgress() >= playSeekBar
									.getMax()) {
								playSeekBar.setProgress(0);
							}
							playSeekBar.setEnabled(false);
						} else {
							playSeekBar.setEnabled(true);
						}
					}
				});

		// Assigned after the play box listener is registered; that listener only reads it when the
		// box is toggled later.
		playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);
		speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);
		// Gives six speed steps, 0 to 5.
		speedSeekBar.setMax(5);
		playSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
						// Every progress change, from a drag or from the ticker, shows the whole
						// point at that index with fraction 0.
						showPoint(progress, 0);
					}
				});

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// 当前缩放级别
						mapFragment.setZoom(mapFragment.getMapStatus()
								.getZoom() + 1);
						// Zoom in disables itself once the map's maximum zoom is reached and
						// re-enables zoom out; the zoom out handler mirrors this at the minimum.
						if (mapFragment.getMapStatus().getZoom() >=
								mapFragment.getMaxZoom()) {
							findViewById(R.id.button_zoomin).setEnabled(
									false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// 当前缩放级别
						mapFragment.setZoom(mapFragment.getMapStatus()
								.getZoom() - 1);
						if (mapFragment.getMapStatus().getZoom() <=
								mapFragment.getMinZoom()) {
							findViewById(R.id.button_zoomout).setEnabled(
									false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
						// Passes map type 2 when checked and 1 otherwise, keeping the current
						// provider.
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mapFragment.setMapType(mapFragment.getMapProvider(), 2);
						} else {
							mapFragment.setMapType(mapFragment.getMapProvider(), 1);
						}
					}
				});
		// The reply is handled in onResult.
		loadHistory();
	}

	private void loadHistory() {
		points.clear();
		ApiRequest api = new ApiRequest(this, 0,
				true, "GetDevicesHistory");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", UserSettings.getInstance(this)
				.getSelectedDeviceId());
		map.put("StartTime", startTime);
		map.put("EndTime", endTime);

		map.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
		// ShowLBS is sent as 1 or 0 from the showlbs extra, off when the extra is absent.
		map.put("ShowLBS", getIntent().getBooleanExtra("showlbs", false)?1:0);
		
		map.put("MapType", MapFragment.getMapTypeName());
		map.put("SelectCount", 10000);
		// The callback is set before execute so the reply, with tag 0, reaches onResult.
		api.setCallback(this);
		api.execute(map);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking first makes any pending tick return at once; interrupt wakes the thread from
		// sleep, and the InterruptedException ends its loop.
		playCheckBox.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The speed bar is read before every tick: 120 ms at speeds 0 to 3, 100 ms at 4, 90 ms at
		// 5.
		playThread = (new Thread(new Runnable() {
			long sleep;

			public void run() {
				try {
					while (true) {
						sleep = 0;
						if (speedSeekBar.getProgress() <= 3) {
							sleep = 120;
						} else if(speedSeekBar.getProgress()==4){
							sleep =100;
						} else if (speedSeekBar.getProgress() == 5) {
							sleep = 90;
						}
						// Ticks go to playHandler, which handles them on the main thread, so all
						// view updates stay there.
						playHandler.sendEmptyMessage(0);
						Thread.sleep(sleep);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}));
		playThread.start();
		mapFragment.onResume();
		super.onResume();
	}

	@Override
	public void onResult(String action, int tag, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Cleared again so only this reply's points remain.
			points.clear();
			// Any state other than 0 leaves points empty, which leads to the toast and finish
			// below.
			if (jsonObject.getInt("state") == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("devices");
				int count = jsonArray.length();
				for (int i = 0; i < count; i++) {
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					DeviceStatus deviceStatus = new DeviceStatus();
					deviceStatus.deviceId = UserSettings
							.getInstance(this).getSelectedDeviceId();
					deviceStatus.deviceName = UserSettings
							.getInstance(this).getSelectedDeviceName();
					deviceStatus.positionTime = jsonObject2.getString("pt");
					deviceStatus.longitude = Double.parseDouble(jsonObject2
							.getString("lng"));
					deviceStatus.latitude = Double.parseDouble(jsonObject2
							.getString("lat"));
					// 忽略距离小于5米的点；
					if (points.size() > 0
							&& DistanceUtil.getDistance(
									points.get(points.size() - 1).latitude,
									points.get(points.size() - 1).longitude,
									deviceStatus.latitude, deviceStatus.longitude) < 5)
						continue;
					// Dropped points are skipped before their remaining fields are parsed. The
					// distance is measured to the last kept point: fixes 3 m apart keep the first,
					// drop the second (3 m away) and keep the third (6 m away).
					deviceStatus.courseText = jsonObject2.getString("c");
					deviceStatus.course = Integer.parseInt(deviceStatus.courseText);
					deviceStatus.speed = Double.parseDouble(jsonObject2
							.getString("s"));
					deviceStatus.stopped = jsonObject2.getInt("stop") == 1;
					deviceStatus.locationType = jsonObject2.getInt("g");
					deviceStatus.stopMinutes = jsonObject2.getString("stm");
					// Status 1 or 2 is passed to CourseUtil.getMarkerIcon in showPoint to pick the
					// playback icon.
					if (deviceStatus.stopped) {
						deviceStatus.status = 2;
					} else {
						deviceStatus.status = 1;
					}
					points.add(deviceStatus);
				}
			}
			if (points.size() == 0) {
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				// Route first, then one marker per point whose id is its index.
				drawRoute();
				for (int i = 0; i < points.size(); i++)
					addMarker(i);
				// Max is the last index, so each progress value maps to exactly one point.
				playSeekBar.setMax(points.size() - 1);
				playSeekBar.setProgress(0);
				// The listener runs only when the max or progress changes, so the first point is
				// shown here too.
				showPoint(0, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that does not parse ends like one without points.
			Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * The result is in milliseconds; callers divide by 60000. It returns 0 when either string does
	 * not parse as yyyy-MM-dd HH:mm:ss.
	 */
	public static long timeDifference(String endTime, String startTime) {
		// Both strings are parsed with the same pattern and default zone; the difference is
		// negative when the end precedes the start.
		SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date finishTime = myFmt.parse(endTime);
			Date beginTime = myFmt.parse(startTime);
			long diff = finishTime.getTime() - beginTime.getTime(); // 时间差
			return diff;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private void showPoint(int index, double delta) {
		// Stored before the bounds check, so an out-of-range index still becomes the playback
		// position but draws nothing.
		currentIndex = index;
		progressFraction = delta;
		if (points.size() <= 0 || index < 0 || index >= points.size())
			return;
		LatLng point;
		// Interpolation is linear in latitude and longitude: delta 0.25 between latitudes 10.0 and
		// 10.4 gives 10.1. The last index has no next point, so it is shown as is.
		if (delta == 0 || delta == 1 || index >= points.size() - 1)
			point = MapFragment.toLatLng(points.get(index).latitude,
					points.get(index).longitude);
		else
			point = MapFragment.toLatLng(points.get(index).latitude + delta
					* (points.get(index + 1).latitude - points.get(index).latitude),
					points.get(index).longitude + delta
							* (points.get(index + 1).longitude - points.get(index).longitude));
		// Created once and only moved afterwards.
		if (marker == null) {
			marker = new Marker();
			marker.setTitle("marker");
			marker.setId(String.valueOf(index));
			marker.setIconKind(IconKind.POINT);
			marker.setOnMarkerClickListener(this);
		}
		marker.setPosition(point);
		// The icon follows the point's status, and the rotation follows its course.
		marker.setIcon(CourseUtil.getMarkerIcon(UserSettings
				.getInstance(this).getSelectedDeviceIcon(), 0,
				points.get(index).status));
		marker.setRotation(points.get(index).course);
		if (firstFrame) {
			CameraUpdate u = new CameraUpdate();
			u.setTarget(point);
			u.setZoom(14);
			mapFragment.moveCamera(u);
		} else {
			// At zoom 5 or less the camera does not follow. Otherwise the point's position inside
			// the visible bounds is found: with southwest latitude 0, northeast latitude 1 and the
			// point at 0.85, xdelta is 0.85 > 0.8, so the camera recenters on it at the same zoom.
			if (mapFragment.getMapStatus().getZoom() > 5) {
				LatLng southwest = mapFragment.getMapStatus().getSouthwest();
				LatLng northeast = mapFragment.getMapStatus().getNortheast();
				double xdelta = (point.getLatitude() - southwest.getLatitude())
						/ (northeast.getLatitude() - southwest.getLatitude());
				double ydelta = (point.getLongitude() - southwest.getLongitude())
						/ (northeast.getLongitude() - southwest.getLongitude());
				if (xdelta < 0.2 || xdelta > 0.8 || ydelta < 0.2
						|| ydelta > 0.8) {
					CameraUpdate u = new CameraUpdate();
					u.setTarget(point);
					mapFragment.moveCamera(u);
				}
			}
		}
		// Called every frame with the same marker object.
		mapFragment.addMarker(marker);
		firstFrame = false;
		String locationtype = "";
		// Codes 0, 1 and 2 map to labels; any other code leaves the label empty.
		switch (points.get(index).locationType) {
		case 0:
			locationtype = "LBS";
			break;
		case 1:
			locationtype = "GPS";
			break;
		case 2:
			locationtype = "WIFI";
			break;
		default:
			break;
		}
		String status = null;
		// A pointType of 3 reads the next point's time to get the stop length, so it needs index +
		// 1 to exist.
		if (points.get(index).pointType == 3) {
			DeviceStatus d1 = points.get(index);
			DeviceStatus d2 = points.get(index + 1);
			long stoptime = timeDifference(d2.positionTime, d1.positionTime);
			stoptime = stoptime / (1000 * 60);
			// Worked: 1570 minutes gives days 1, hours 26 - 24 = 2 and mins 1570 - 1440 - 120 =
			// 10. Hours are shown whenever days is above 0, even when hours is 0.
			long days = stoptime / (60 * 24);
			long hours = (stoptime / 60 - days * 24);
			long mins = (stoptime - 24 * 60 * days - 60 * hours);
			String hourString = (hours <= 0 && days <= 0) ? "" : hours
					+ getResources().getString(R.string.hour);
			String dayString = (days > 0) ? days
					+ getResources().getString(R.string.day) : "";
			String info = dayString + hourString + mins
					+ getResources().getString(R.string.minute);
			// split(" ")[1] takes the text after the first space, the time of day when
			// positionTime holds a date and time separated by a space.
			status = getResources().getString(R.string.startTime) + ":"
					+ points.get(index).positionTime.split(" ")[1] + " "
					+ getResources().getString(R.string.endTime) + ":"
					+ points.get(index + 1).positionTime.split(" ")[1] + "\n"
					+ getResources().getString(R.string.parkingTime) + ":"
					+ info + " " + getResources().getString(R.string.location_type)
					+ locationtype;
		} else {
			status = getResources().getString(R.string.locationTime)
					+ points.get(index).positionTime + "\n" + getResources().getString(R.string.location_type) + locationtype + " ";
			if (points.get(index).stopped) {
				// stopMinutes is read as whole minutes: 95 gives day 0, hours 1 and mins 35, so
				// the day string is empty.
				int mins = Integer.parseInt(points.get(index).stopMinutes);
				int day = mins / 24 / 60;
				int hours = (mins - 24 * 60 * day) / 60;
				mins = Integer.parseInt(points.get(index).stopMinutes) - 24 * 60 * day
						- hours * 60;
				String hourString = (hours <= 0 && day <= 0) ? "" : hours
						+ getResources().getString(R.string.hour);
				String dayString = (day > 0) ? day
						+ getResources().getString(R.string.day) : "";
				status = status
						+ getResources().getString(R.string.parkingTime)
						+ ":" + dayString + hourString + mins
						+ getResources().getString(R.string.minute);
			} else
				status = status + getResources().getString(R.string.speed) + ":"
						+ points.get(index).speed + "Km/h" + "  "
						+ getResources().getString(R.string.course) + ":"
						+ getResources().getString(CourseUtil.getCourseName(Integer
								.parseInt(points.get(index).courseText)));
		}
		statusText.setText(status);
	}

	public void drawRoute() {
		// 如果点少于2个则不划线。
		if (points.size() < 2)
			return;
		if (route == null) {
			route = new Polyline();
			route.setColor(Color.rgb(42, 161, 248)); // 设置分段颜色
			route.setWidth(15); // 设置分段宽度
		}
		// Only neighbouring points are compared, after conversion, so a route that returns to an
		// earlier spot still passes through it.
		List<LatLng> latlngs = new ArrayList<LatLng>();
		for (int i = 0; i < points.size(); i++) {
			LatLng latlng = MapFragment.toLatLng(
					points.get(i).latitude, points.get(i).longitude);
			// 坐标完全相同的点无需画线
			if (latlngs.size() > 0
					&& latlngs.get(latlngs.size() - 1).getLatitude() == latlng.getLatitude()
					&& latlngs.get(latlngs.size() - 1).getLongitude() == latlng
							.getLongitude()) {
				continue;
			}
			latlngs.add(latlng);
		}
		// 路线至少要有2个点
		if (latlngs.size() < 2)
			return;
		// The reused polyline gets the new point list before it is added to the map.
		route.setPoints(latlngs);
		mapFragment.addPolyline(route);
	}

	public void addMarker(final int i) {
		Marker marker = new Marker();
		marker.setPosition(MapFragment.toLatLng(points.get(i).latitude,
				points.get(i).longitude));
		// Icon priority is first index, last index, stop point, then GPS arrows rotated by course
		// and round dots for other location types; with a single point, index 0 gets the start
		// pin.
		if (i == 0) { // 起点
			marker.setIcon(R.drawable.start_point);
			marker.setIconKind(IconKind.PIN);
		} else if (i == points.size() - 1) { // 终点
			marker.setIcon(R.drawable.end_point);
			marker.setIconKind(IconKind.PIN);
		} else if (points.get(i).pointType == 3) { // 停车点
			marker.setIcon(R.drawable.midd_point);
			marker.setIconKind(IconKind.PIN);
		} else {
			if (points.get(i).locationType == 1) { // GPS定位
				marker.setRotation(points.get(i).course);
				marker.setIcon(R.mipmap.arrow_n);
			} else { // 非GPS定位
				marker.setIcon(R.mipmap.round);
			}
			marker.setIconKind(IconKind.POINT);
		}
		String locationtype = "";
		switch (points.get(i).locationType) {
		case 0:
			locationtype = "LBS";
			break;
		case 1:
			locationtype = "GPS";
			break;
		case 2:
			locationtype = "WIFI";
			break;
		default:
			break;
		}
		String status = null;
		// Same stop-length arithmetic as showPoint, here written into the marker snippet.
		if (points.get(i).pointType == 3) {
			DeviceStatus d1 = points.get(i);
			DeviceStatus d2 = points.get(i + 1);
			long stoptime = timeDifference(d2.positionTime, d1.positionTime);
			stoptime = stoptime / (1000 * 60);
			long days = stoptime / (60 * 24);
			long hours = (stoptime / 60 - days * 24);
			long mins = (stoptime - 24 * 60 * days - 60 * hours);
			String hourString = (hours <= 0 && days <= 0) ? "" : hours
					+ getResources().getString(R.string.hour);
			String dayString = (days > 0) ? days
					+ getResources().getString(R.string.day) : "";
			String info = dayString + hourString + mins
					+ getResources().getString(R.string.minute);
			// The snippet starts with the device name and "##", then the location type, times and
			// stop length on separate lines.
			status = points.get(i).deviceName + "##" +getResources().getString(R.string.location_type)+locationtype+"\n"+getResources().getString(R.string.startTime)
					+ ":"
					+ points.get(i).positionTime.split(" ")[1]
					+ "\n"
					+ getResources().getString(R.string.endTime)
					+ ":"
					+ points.get(i + 1).positionTime.split(" ")[1]
					+ "\n"
					+ getResources().getString(R.string.parkingTime)
					+ ":"
					+ info;
		} else {
			status = points.get(i).deviceName
					+ "##" +getResources().getString(R.string.location_type)+locationtype+"\n"+points.get(i).positionTime + "\n" + getResources().getString(R.string.speed)
					+ ":" + points.get(i).speed + "Km/h" + "  " + getResources().getString(R.string.course) + ":"
					+ getResources().getString(CourseUtil.getCourseName(Integer.parseInt(points.get(i).courseText)));
			if (points.get(i).stopped) {
				int mins = Integer.parseInt(points.get(i).stopMinutes);
				int day = mins / 24 / 60;
				int hours = (mins - 24 * 60 * day) / 60;
				mins = Integer.parseInt(points.get(i).stopMinutes) - 24 * 60 * day - hours
						* 60;
				String hourString = (hours <= 0 && day <= 0) ? "" : hours
						+ getResources().getString(R.string.hour);
				String dayString = (day > 0) ? day
						+ getResources().getString(R.string.day) : "";
				status = status
						+ "\n"
						+ getResources().getString(R.string.parkingTime)
						+ ":" + dayString + hourString + mins
						+ getResources().getString(R.string.minute);
			}
		}
		// Title and id are the index as text; onMarkerClick parses the id back to move the seek
		// bar.
		marker.setTitle(String.valueOf(i));
		marker.setId(String.valueOf(i));
		marker.setOnMarkerClickListener(this);
		marker.setSnippet(status);
		mapFragment.addMarker(marker);
		markers.add(marker);
	}

	@Override
	public void onMarkerClick(Marker marker) {
		// Clicks alternate: one moves the seek bar to the clicked marker's index, whose listener
		// calls showPoint, and the next hides the info window. The moving marker's id is the index
		// it was created at.
		if (!markerSelected) {
			markerSelected = true;
			playSeekBar.setProgress(Integer.parseInt(marker.getId()));
		} else {
			markerSelected = false;
			mapFragment.hideInfoWindow();
		}
	}
}
