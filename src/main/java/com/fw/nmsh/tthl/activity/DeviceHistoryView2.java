/*
 * Plays back a device's recorded track on a map. onCreate wires the controls and calls
 * requestHistory, whose reply comes back through onResult; that fills points, draws a marker for
 * each point plus the route line, and sets the play bar so its progress is an index into points.
 * showPoint renders one index. It writes the status text, then builds a moving marker from that
 * point to the next, or places a static marker when it is the last point. While play is checked,
 * onTrackStep advances the bar one point at a time, so trackOverlay, currentMarker, points and
 * both bars are shared state kept in step by these calls.
 */
package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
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
import com.fw.map.Marker;
import com.fw.map.MovingMarker;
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
 * Acts as its own listener: marker clicks, steps of the moving marker and the history reply all
 * land in this activity.
 */
public class DeviceHistoryView2 extends Activity implements
		Marker.OnMarkerClickListener, MovingMarker.OnTrackStepListener, ApiRequest.Callback {

	/**
	 * Time bounds read from the intent extras start and end in onCreate and sent as StartTime and
	 * EndTime in the request.
	 */
	private String startTime,endTime;
	private ImageButton backButton;
	private TextView statusText;
	private CheckBox playCheckBox;
	private SeekBar playSeekBar,speedSeekBar;

	/**
	 * Moving marker for the segment from the shown point to the next; showPoint replaces it on
	 * each call and sets it to null at the last point.
	 */
	private MovingMarker trackOverlay;
	Polyline routeOverlay;
	/**
	 * Static marker set only while the last point is shown; showPoint removes it and sets it to
	 * null for any earlier point.
	 */
	private Marker currentMarker;
	/**
	 * Every per-point marker added by addPointMarker; entries are only appended here.
	 */
	private List<Marker> markers;

	/**
	 * Filtered history in reply order; a play-bar progress value is an index into this list.
	 */
	private List<DeviceStatus> points;
	
	private MapFragment mapFragment =null;

	/**
	 * When true, drawRoute sets zoom 14 on its camera move; nothing in this class changes it.
	 */
	boolean autoZoom = true;

	private Thread playThread = null;

	/**
	 * Flipped on each marker click; see onMarkerClick.
	 */
	private boolean markerToggle=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		startTime = getIntent().getStringExtra("start");
		endTime = getIntent().getStringExtra("end");
		markers = new LinkedList<Marker>();
		// Both lists are created before the request is sent, since requestHistory and onResult
		// clear points.
		points = new LinkedList<DeviceStatus>();

		setContentView(R.layout.devicehistoryview);
		
		statusText = (TextView) findViewById(R.id.textView_status);
		
		backButton = (ImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceHistoryView2.this.finish();
				// 返回，关闭历史轨迹界面
			}
		});


		// The map fragment replaces the mapView container; every later map call such as addMarker
		// or moveCamera goes through this instance.
		mapFragment= MapFragment.newInstance();
		 FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mapView, mapFragment);
		transaction.commit();
		mapFragment.setMapType(3,1);



		playCheckBox = (CheckBox) findViewById(R.id.checkBox_play);
		playCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 播放/暂停

						if (playCheckBox.isChecked()) {
							// Starting play at the end rewinds to the first point, so a finished
							// playback can be replayed by checking again.
							if (playSeekBar.getProgress() >= playSeekBar
									.getMax()) {
								// change progress when finish playing
								playSeekBar.setProgress(0);
								showPoint(0);
							}
							// The bar is locked while playing, so during play only onTrackStep
							// moves its progress.
							playSeekBar.setEnabled(false);
							if (trackOverlay != null)
								trackOverlay.start();
						} else {
							// Pausing unlocks the bar; releasing a drag then calls showPoint with
							// the chosen index.
							playSeekBar.setEnabled(true);
							if (trackOverlay != null)
								trackOverlay.pause();
						}
					}
				});
		playSeekBar = (SeekBar) findViewById(R.id.seekBar_play);
		speedSeekBar = (SeekBar) findViewById(R.id.seekBar_Speed);
		// Progress runs 0 to 4, and showPoint turns it into a marker interval of 5 minus progress,
		// so 0 gives 5 and 4 gives 1.
		speedSeekBar.setMax(4);
		playSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Only the released position is shown, so dragging does not rebuild markers
					// for each value passed.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// show point
						showPoint(playSeekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Zooms one level per click and disables this button once the map reports
						// max zoom; the zoom-out handler mirrors this and each re-enables the
						// other.
						mapFragment.setZoom(mapFragment.getMapStatus().getZoom()+1);
						if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoom())
							findViewById(R.id.button_zoomin)
									.setEnabled(false);
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mapFragment.setZoom(mapFragment.getMapStatus().getZoom() -1);
						if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoom())
							findViewById(R.id.button_zoomout).setEnabled(
									false);
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked selects map type 2 and unchecked type 1, keeping the current
						// provider.
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked())
							mapFragment.setMapType(mapFragment.getMapProvider(),2);
						else
							mapFragment.setMapType(mapFragment.getMapProvider(),1);
					}
				});


		requestHistory();
	}

	/**
	 * Asks the server for the selected device's history; the reply arrives in onResult because the
	 * request's callback is this activity.
	 */
	private void requestHistory() {
		points.clear();
		
		
		ApiRequest apiRequest = new ApiRequest(this,
				0, true,
				"GetDevicesHistory");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
		parameters.put("StartTime", startTime);
		parameters.put("EndTime", endTime);
		parameters.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
		// The showlbs extra defaults to false and is sent as 1 or 0.
		parameters.put("ShowLBS", getIntent()
				.getBooleanExtra("showlbs", false) ? 1 : 0);
		parameters.put("MapType", MapFragment.getMapTypeName());
		parameters.put("SelectCount", 10000);
		apiRequest.setCallback(this);
		apiRequest.execute(parameters);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// If play was on, unchecking runs the play listener, which pauses trackOverlay and unlocks
		// the bar before the map itself pauses.
		playCheckBox.setChecked(false);
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapFragment.onResume();
		super.onResume();
	}


	/**
	 * 解析历史轨迹
	 */
	@Override
	public void onResult(String method, int tag, String responses) {
		try {
			JSONObject json = new JSONObject(responses);
			points.clear();
			// Only state 0 is read; any other state leaves points empty and takes the no-result
			// path below.
			if (json.getInt("state") == 0) {
				JSONArray lists = json.getJSONArray("devices");
				for (int i = 0, l = lists.length(); i < l; i++) {
					JSONObject list = lists.getJSONObject(i);
					DeviceStatus device = new DeviceStatus();
					device.deviceId = UserSettings.getInstance(this).getSelectedDeviceId();
					device.deviceName = UserSettings.getInstance(this).getSelectedDeviceName();
					device.positionTime = list.getString("pt");
					device.longitude = Double.parseDouble(list.getString("lng"));
					device.latitude = Double.parseDouble(list.getString("lat"));

					// skip points closer than 5 to the previous one
					if (points.size() > 0
							&& DistanceUtil.getDistance(
									points.get(points.size() - 1).latitude,
									points.get(points.size() - 1).longitude,
									device.latitude, device.longitude) < 5) {
						continue;
					}
					// The remaining fields are read only for kept points, so a skipped entry is
					// dropped before these are parsed.
					device.courseText = list.getString("c");
					device.speed = Double.parseDouble(list.getString("s"));
					device.stopped = list.getInt("stop") == 1;
					device.locationType = list.getInt("g");
					device.stopMinutes = list.getString("stm");
					// Status 2 marks a stopped point and 1 a moving one; showPoint passes it as
					// the icon state for the last-point marker.
					if (device.stopped)
						device.status = 2;
					else
						device.status = 1;
					points.add(device);
				}
			}
			// An empty result shows a toast and closes the screen, so drawRoute and showPoint run
			// only with at least one point.
			if (points.size() == 0) {
				Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
						.show();
				finish();
			} else {
				drawRoute();
				// Max is size minus one so progress maps straight onto indexes; with 4 points the
				// bar runs 0 to 3.
				playSeekBar.setMax(points.size() - 1);
				playSeekBar.setProgress(0);
				showPoint(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that does not parse ends like one without points.
			Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	/**
	 * 绘制轨迹
	 */
	public void drawRoute() {
		if (points.size() < 1)
			return;
		List<LatLng> latlngs = new ArrayList<LatLng>();
		for (int i = 0; i < points.size(); i++) {
			// calculate marker direction
			points.get(i).course = Integer.parseInt(points.get(i).courseText);
			LatLng point = MapFragment
					.toLatLng(points.get(i).latitude, points.get(i).longitude);//转换坐标
			latlngs.add(point);
			addPointMarker(i, point);//添加到map
		}
		// The line is drawn only for more than two points; routeOverlay is created once and its
		// points replaced on later calls.
		if (latlngs.size() > 2) {
			if (routeOverlay == null) {
				routeOverlay = new Polyline();
				routeOverlay.setColor(Color.rgb(42,161,248));
				routeOverlay.setWidth(15);
			}
			routeOverlay.setPoints(latlngs);
			mapFragment.addPolyline(routeOverlay);
		}
		// The camera centres on the first point, at zoom 14 when autoZoom holds.
		CameraUpdate cu = new CameraUpdate();
		cu.setTarget(latlngs.get(0));
		if (autoZoom)
			cu.setZoom(14);
		mapFragment.moveCamera(cu);
		showPoint(0);
	}

	public void showPoint(int index) {
		// Out-of-range indexes are ignored, which covers calls from the seek bar and from
		// onTrackStep.
		if (points.size()<= 0 || index < 0 || index >= points.size())
			return;

		// show location type
		String type = "";
		// Location types other than 0, 1 and 2 leave the label empty.
		switch (points.get(index).locationType) {
		case 0:
			type = "LBS";
			break;
		case 1:
			type = "GPS";
			break;
		case 2:
			type = "WIFI";
			break;
		}
		// show speed、course
		String info = null;
		// Type 3 is shown as a stop spanning from this point to the next one, whose time marks its
		// end.
		if (points.get(index).pointType == 3) {
			DeviceStatus parkStatus=points.get(index);
			DeviceStatus parkEndStatus=points.get(index+1);
			// timeDifference gives milliseconds and dividing by 60000 keeps whole minutes; from
			// 10:00:00 to 11:30:00 that is 5400000 ms, so 90 minutes.
			long time = timeDifference(parkEndStatus.positionTime, parkStatus.positionTime)/60000;
			// Splits whole minutes into days, hours and minutes. For example 1505 minutes gives 1
			// day, 1 hour, 5 minutes.
			long parkTimeDay=time/60/24;
			long parkTimeHours=(time-parkTimeDay*24*60)/60;
			long parkTimeMinutes=time-parkTimeDay*24*60-parkTimeHours*60;
			String parkTime=(parkTimeDay>0?parkTimeDay+getResources().getString(R.string.day):"")
					+""+(parkTimeHours > 0||parkTimeDay>0 ?parkTimeHours+getResources().getString(R.string.hour):"")+parkTimeMinutes+getResources().getString(R.string.minute);
			// split(" ")[1] keeps the part after the space, the time of day in the yyyy-MM-dd
			// HH:mm:ss form that timeDifference parses.
			info = getResources().getString(R.string.startTime)+":"+parkStatus.positionTime.split(" ")[1]+" "+getResources().getString(R.string.endTime)+":"+parkEndStatus.positionTime.split(" ")[1]+"\n"
			+getResources().getString(R.string.parkingTime)+":"+parkTime+" "+getResources().getString(R.string.location_type)+type;
		} else {
			info = getResources().getString(R.string.locationTime)+points.get(index).positionTime+ "\n" + getResources().getString(R.string.location_type)
					+ type + " ";
			if (points.get(index).stopped) {
				// stopMinutes is a count of minutes from the stm field; 130 gives 0 days, 2 hours,
				// 10 minutes, and hours are printed whenever days or hours are non-zero.
				int timeDay = Integer.parseInt(points.get(index).stopMinutes)/1440;
				int timeHour=(Integer.parseInt(points.get(index).stopMinutes)-timeDay*24*60)/60;
				int timeMinute = Integer.parseInt(points.get(index).stopMinutes)-timeDay*24*60-timeHour*60;
				info += getResources().getString(R.string.parkingTime)+":"+(timeDay>0?timeDay+getResources().getString(R.string.day):"")+(timeHour>0||timeDay>0?timeHour+getResources().getString(R.string.hour):"")+""+timeMinute+getResources().getString(R.string.minute);
			} else {
				// Moving points show speed and a course name looked up from the parsed course
				// value.
				info += getResources().getString(R.string.speed)+":"+ points.get(index).speed+ "Km/h  "
						+ getResources().getString(R.string.course)+":"+ getResources().getString(CourseUtil.getCourseName(Integer.parseInt(points.get(index).courseText)));
			}
		}
		statusText.setText(info);
		// show location type、speed、course

		List<LatLng> points2 = new ArrayList<LatLng>();
		LatLng point = MapFragment.toLatLng(
				points.get(index).latitude, points.get(index).longitude);

		points2.add(point);

		// Each point except the last gets a two-point moving marker toward the next point; the new
		// one is added before the old one is removed, and any static marker is taken off.
		if (index < points.size() - 1) {
			points2.add(MapFragment
					.toLatLng(points.get(index + 1).latitude,
							points.get(index + 1).longitude));

			MovingMarker trackOverlay2 = new MovingMarker();
			trackOverlay2.setOnTrackStepListener(this);
			trackOverlay2
					.setIcon(CourseUtil.getMarkerIcon(
							UserSettings.getInstance(this).getSelectedDeviceIcon(), 0,
							1));
			trackOverlay2.setPoints(points2);
			// The interval is 5 minus the speed bar, so 1 to 5, read when the segment is built; a
			// speed change applies from the next point on.
			trackOverlay2.setInterval(5 - speedSeekBar.getProgress());
			mapFragment.addMovingMarker(trackOverlay2);
			if (trackOverlay != null)
				mapFragment.removeMovingMarker(trackOverlay); 

			trackOverlay = trackOverlay2;
			if (currentMarker != null) {
				mapFragment.removeMarker(currentMarker);
				currentMarker = null;
			}
		} else {
			// At the last point a single static marker is reused, rotated by course, with its icon
			// state taken from status.
			if (currentMarker == null) {
				currentMarker = new Marker();
				currentMarker.setTag("marker");
				currentMarker.setId(""+index);
				currentMarker.setIconKind(IconKind.FLAT);
				currentMarker.setOnMarkerClickListener(this);
			}
			currentMarker.setPosition(point);
			currentMarker.setIcon(CourseUtil.getMarkerIcon(
					UserSettings.getInstance(this).getSelectedDeviceIcon(), 0,
					points.get(index).status));
			currentMarker.setRotation(points.get(index).course);
			mapFragment.addMarker(currentMarker);

			if (trackOverlay != null) {
				mapFragment.removeMovingMarker(trackOverlay);
				trackOverlay = null;
			}
		}

		// While play is on and the end is not reached, the segment marker just built is started
		// here.
		if (playCheckBox.isChecked()
				&& playSeekBar.getProgress() < playSeekBar.getMax()
				&& trackOverlay != null) {
			trackOverlay.start();
		}

		// recenter when the point is near the edge of the visible area
		if (mapFragment.getMapStatus().getZoom() > 5) {
			LatLng southwest, northeast;
			southwest = mapFragment.getMapStatus().getSouthwest();
			northeast = mapFragment.getMapStatus().getNortheast();

			// Each ratio is the point's place between the southwest and northeast edges, 0 at
			// southwest and 1 at northeast; a point one tenth of the way up gives 0.1, below 0.2,
			// so the camera recentres.
			double ratiox = (point.getLatitude() - southwest.getLatitude())
					/ (northeast.getLatitude() - southwest.getLatitude());
			double ratioy = (point.getLongitude() - southwest.getLongitude())
					/ (northeast.getLongitude() - southwest.getLongitude());

			if (ratiox < 0.2 || ratiox > 0.8 || ratioy < 0.2 || ratioy > 0.8) {
				CameraUpdate cu = new CameraUpdate();
				cu.setTarget(point);
				mapFragment.moveCamera(cu);
			}
		}
	}

	@Override
	public void onTrackStep(MovingMarker overlay, double ratio) {
		// Only a step reported with ratio exactly 0 while playing advances; showPoint runs first
		// for the next index and then the bar follows it.
		if (ratio == 0 && playCheckBox.isChecked()) {
			if (playSeekBar.getProgress() < playSeekBar.getMax()) {
				showPoint(playSeekBar.getProgress() + 1);// 显示下一个位置
				playSeekBar.setProgress(playSeekBar.getProgress() + 1);
				// The last point has no moving marker to step on, so play ends there.
				if (playSeekBar.getProgress() >= playSeekBar.getMax())
					playCheckBox.setChecked(false);
			} else
				playCheckBox.setChecked(false);
		}
	}

	/**
	 * Runs after points is fully filled, since the last index is judged by points.size().
	 */
	public void addPointMarker(int index, LatLng point) {
		Marker marker = new Marker();
		marker.setPosition(point);
		// Start and end pins take precedence over the stop pin and the GPS arrow.
		if (index == 0) {
			marker.setIcon(R.drawable.start_point);
			marker.setIconKind(IconKind.PIN);
		} else if (index == points.size() - 1) {
			marker.setIcon(R.drawable.end_point);
			marker.setIconKind(IconKind.PIN);
		} else if (points.get(index).pointType == 3) {
			marker.setIcon(R.drawable.midd_point);
			marker.setIconKind(IconKind.PIN);
		} else {
			// Only GPS points get an arrow rotated by course; other types use a round icon.
			if (points.get(index).locationType==1) {// gps
				marker.setRotation(points.get(index).course);
				marker.setIcon(R.mipmap.arrow_n);
			} else {
				marker.setIcon(R.mipmap.round);
			}
			marker.setIconKind(IconKind.FLAT);
		}

		// show location type
		String type = "";
		switch (points.get(index).locationType) {
		case 0:
			type = "LBS";
			break;
		case 1:
			type = "GPS";
			break;
		case 2:
			type = "WIFI";
			break;
		}
		String info;

		if (points.get(index).pointType == 3) {
			DeviceStatus parkStatus=points.get(index);
			DeviceStatus parkEndStatus=points.get(index+1);
			long time = timeDifference(parkEndStatus.positionTime, parkStatus.positionTime)/60000;
			long parkTimeDay=time/60/24;
			long parkTimeHours=(time-parkTimeDay*24*60)/60;
			long parkTimeMinutes=time-parkTimeDay*24*60-parkTimeHours*60;
			String parkTime=(parkTimeDay>0?parkTimeDay+getResources().getString(R.string.day):"")
					+""+(parkTimeHours > 0||parkTimeDay>0 ?parkTimeHours+getResources().getString(R.string.hour):"")+parkTimeMinutes+getResources().getString(R.string.minute);
			// The snippet puts the device name before ## and the details after it.
			info = points.get(index).deviceName + "##" + getResources().getString(R.string.location_type) + type+"\n"+getResources().getString(R.string.startTime)+":"+parkStatus.positionTime.split(" ")[1]+"\n"+getResources().getString(R.string.endTime)+":"+parkEndStatus.positionTime.split(" ")[1]+"\n"
			+getResources().getString(R.string.parkingTime)+":"+parkTime;
		} else {
			info = points.get(index).deviceName + "##" + getResources().getString(R.string.location_type) + type+ "\n"+ 
					 points.get(index).positionTime+"\n"+getResources().getString(R.string.speed)+":" +
							  points.get(index).speed + "Km/h  " +getResources().getString(R.string.course)+":" +
							  getResources().getString(CourseUtil.getCourseName(Integer.parseInt(points.get(index).courseText)));
			if (points.get(index).stopped) {
				int timeDay = Integer.parseInt(points.get(index).stopMinutes)/1440;
				int timeHour=(Integer.parseInt(points.get(index).stopMinutes)-timeDay*24*60)/60;
				int timeMinute = Integer.parseInt(points.get(index).stopMinutes)- timeDay*24*60-timeHour*60;								
				info +="\n"+getResources().getString(R.string.parkingTime)+":" +(timeDay>0?timeDay + getResources().getString(R.string.day):"") + "" +(timeHour>0 || timeDay>0?timeHour+ getResources().getString(R.string.hour):"")+ timeMinute + getResources().getString(R.string.minute);
			}
		}

		// Tag and id both carry the index as text.
		marker.setTag(String.valueOf(index));
		marker.setId(String.valueOf(index));
		marker.setOnMarkerClickListener(this);
		marker.setSnippet(info);
		mapFragment.addMarker(marker);
		markers.add(marker);
	}
	/**计算两个时间之间的间隔（毫秒）*/
	public static long timeDifference(String stop,String start){
		// Returns stop minus start in milliseconds, negative when stop is earlier, and 0 when
		// either string does not match the pattern.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date startDate,stopDate;
		try {
			stopDate=format.parse(stop);
			startDate= format.parse(start);
			long temp = stopDate.getTime()-startDate.getTime();
			return temp;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void onMarkerClick(Marker marker) {
		// Clicks alternate starting from true: the first and every odd click hide the info window,
		// and the even ones only reset the flag.
		if(!markerToggle){
			markerToggle=true;
		}else{
			markerToggle=false;
			mapFragment.hideInfoWindow();
		}
	}
}
