/*
 * Runs the history query form and the three playback screens against device 101's recorded points,
 * using a TrackingServer set up by ServerTest. Each test builds a screen through open, which logs
 * in and passes start, end and showlbs extras written in the same format the screens parse. It
 * then waits until the seek bar's maximum matches the number of points kept, and reads the result
 * from the MapFragment: the route polyline, the markers with the position marker last, and the
 * status and address texts. The last test restarts the server with generated data to reach a seek
 * bar maximum of exactly 100.
 */
package com.fw.nmsh.tthl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.map.LatLng;
import com.fw.map.MapFragment;
import com.fw.map.Marker;
import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;
import com.fw.nmsh.util.UserSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import standin.TrackingServer;

/** Device 101's history of the last two hours: 12 points, one LBS, one 2-3 m from the one before. */
public class HistoryTest extends ServerTest {
	/**
	 * Builds every start and end extra and parses the form's end field, so the pattern must match
	 * the one the screens expect.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/** A geocoder that knows every point: the street is named after it. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		/**
		 * Names each street after the latitude it was asked for, so the address text shows which
		 * point was looked up: point 0 gives "Street 22.54".
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "Street " + lat);
			return Collections.singletonList(a);
		}
	}

	private static String ago(int minutes) {
		// The multiplication is done in long: 366 days is 527040 minutes, and times 60000 that is
		// about 3.2e10, which would overflow an int.
		return TIME.format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	/** The screen for device 101 from start to end minutes ago. */
	private <T extends Activity> T open(Class<T> type, int start, int end, boolean lbs) throws Exception {
		// Logs in by account with device index 0 selected, which is device 101.
		loggedIn(0, 0);
		Intent intent = new Intent().putExtra("start", ago(start)).putExtra("end", ago(end)).putExtra("showlbs", lbs);
		// setup() carries the activity through create, start and resume, so its history request is
		// already running when this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static MapFragment map(Activity a) {
		return (MapFragment) a.getFragmentManager().findFragmentById(R.id.mapView);
	}

	private static LatLng last(MapFragment map) {
		// The position marker is always added last, so the final marker's position is the point
		// currently being played.
		return map.getMarkers().get(map.getMarkers().size() - 1).getPosition();
	}

	@Test
	@Config(shadows = StreetGeocoder.class)
	public void playsBackTheRangeChosen() throws Exception {
		loggedIn(0, 0);
		// The form opens with its own defaults; end is read back so the launched intent can be
		// compared with it.
		DeviceHistory form = Robolectric.buildActivity(DeviceHistory.class).setup().get();
		EditText start = form.findViewById(R.id.editText_start);
		String end = ((EditText) form.findViewById(R.id.editText_end)).getText().toString();
		// The default start is midnight of the end's date, and the default end is within 5 s of
		// now.
		assertEquals(end.substring(0, 10) + " 00:00:00", start.getText().toString());
		assertTrue(Math.abs(TIME.parse(end).getTime() - System.currentTimeMillis()) < 5000);
		start.setText(ago(120));
		form.findViewById(R.id.button_query).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(DeviceHistoryView3.class.getName(), intent.getComponent().getClassName());
		assertEquals(end, intent.getStringExtra("end"));
		// The default is set to true here, so a false result means the form sent showlbs=false
		// explicitly.
		assertFalse(intent.getBooleanExtra("showlbs", true));

		DeviceHistoryView3 view = Robolectric.buildActivity(DeviceHistoryView3.class, intent).setup().get();
		MapFragment map = map(view);
		SeekBar seek = view.findViewById(R.id.seekBar_play);
		// A maximum of 9 means 10 points were kept, indexed 0 to 9.
		waitFor(() -> seek.getMax() == 9);
		// no LBS point and the one 2-3 m from its predecessor dropped: 10 points, the route over them
		assertEquals(10, map.getPolylines().get(0).getPoints().size());
		// start, the stop before the 15-minute gap (-35 to -20 min), end (5-minute gaps are no stops),
		// then the position marker on the first point
		List<Marker> markers = map.getMarkers();
		assertEquals(Arrays.asList(R.drawable.start_point, R.drawable.midd_point, R.drawable.end_point, R.drawable.car_stopped),
				markers.stream().map(Marker::getIcon).collect(Collectors.toList()));
		assertEquals(22.551, markers.get(1).getPosition().getLatitude(), 1e-9);
		// 22.551 is where the two fixes 2.45 m apart sit, and the 15 minutes is the gap before the
		// next point.
		assertTrue(markers.get(1).getSnippet().endsWith("Stopped for:15min"));

		TextView status = view.findViewById(R.id.textView_status);
		// Setting the progress by hand moves the position marker to point 3, at 22.549, travelling
		// at 36 km/h.
		seek.setProgress(3);
		assertEquals(22.549, last(map).getLatitude(), 1e-9);
		assertTrue(status.getText().toString().contains("GPS Speed:36.0Km/h"));
		String text = status.getText().toString();
		((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(3);
		CheckBox play = view.findViewById(R.id.checkBox_play);
		play.performClick();
		waitFor(() -> seek.getProgress() >= 5);
		play.performClick();
		// Playing from point 3 past point 5 leaves the marker north of the stop at 22.551, and the
		// status text has moved on.
		assertTrue(last(map).getLatitude() > 22.551);
		assertNotEquals(text, status.getText().toString());

		// the address of the point shown: the map's geocoder, in zh-CN the server's place name
		seek.setProgress(0);
		TextView address = view.findViewById(R.id.textView_Address);
		address.performClick();
		// Progress 0 is the first point, 22.54, which StreetGeocoder names.
		waitFor(() -> address.getText().toString().equals("Street 22.54"));
		// With the default locale set to Simplified Chinese, the address comes from the server's
		// place name instead of the geocoder.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		address.performClick();
		waitFor(() -> address.getText().toString().equals("Civic Center"));
	}

	@Test
	public void showsLbsPointsOnlyWhenAsked() throws Exception {
		// With LBS shown, 11 points remain (maximum 10), and the LBS point falls at index 3.
		DeviceHistoryView3 view = open(DeviceHistoryView3.class, 120, 0, true);
		SeekBar seek = view.findViewById(R.id.seekBar_play);
		waitFor(() -> seek.getMax() == 10);
		seek.setProgress(3);
		assertTrue(((TextView) view.findViewById(R.id.textView_status)).getText().toString().contains("LBS"));
	}

	@Test
	public void rangeWithoutPointsToastsAndCloses() throws Exception {
		// A one-day window a year ago contains no points.
		DeviceHistoryView3 view = open(DeviceHistoryView3.class, 366 * 1440, 365 * 1440, false);
		// a tap on the address while loading: no point shown yet, nothing to look up
		view.findViewById(R.id.textView_Address).performClick();
		// Waits until the activity finishes itself after the no_result toast.
		waitFor(view::isFinishing);
		assertEquals(view.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstPlaybackDrawsAndPlays() throws Exception {
		// DeviceHistoryView draws one marker per point, and its position marker is last, titled
		// "marker".
		DeviceHistoryView view = open(DeviceHistoryView.class, 120, 0, false);
		MapFragment map = map(view);
		SeekBar seek = view.findViewById(R.id.seekBar_play);
		waitFor(() -> seek.getMax() == 9);
		assertEquals(10, map.getPolylines().get(0).getPoints().size());
		// a marker a point, then the position marker on the first
		assertEquals(11, map.getMarkers().size());
		assertEquals("marker", map.getMarkers().get(10).getTitle());
		assertEquals(22.54, last(map).getLatitude(), 1e-9);
		((SeekBar) view.findViewById(R.id.seekBar_Speed)).setProgress(3);
		((CheckBox) view.findViewById(R.id.checkBox_play)).performClick();
		// A progress of 3 or more means playback has reached 22.549 or beyond.
		waitFor(() -> seek.getProgress() >= 3);
		assertTrue(last(map).getLatitude() >= 22.549);
		assertTrue(((TextView) view.findViewById(R.id.textView_status)).getText().toString().startsWith("Time: "));
	}

	@Test
	public void movingMarkerPlaybackAdvances() throws Exception {
		// DeviceHistoryView2 is ready once it has drawn 10 point markers.
		DeviceHistoryView2 view = open(DeviceHistoryView2.class, 120, 0, false);
		MapFragment map = map(view);
		waitFor(() -> map.getMarkers().size() == 10);
		assertEquals(10, map.getPolylines().get(0).getPoints().size());
		SeekBar seek = view.findViewById(R.id.seekBar_play);
		TextView status = view.findViewById(R.id.textView_status);
		String text = status.getText().toString();
		CheckBox play = view.findViewById(R.id.checkBox_play);
		play.performClick();
		// interval 5: a point every 10 steps of 200 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(2, seek.getProgress());
		assertNotEquals(text, status.getText().toString());
		// play ends at the last point and frees the bar
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(9, seek.getProgress());
		assertFalse(play.isChecked());
		assertTrue(seek.isEnabled());
	}

	@Test
	public void theFirstPointShowsWhenTheBarKeepsItsMax() throws Exception {
		// 101 points: the seek bar's max is 100 before and after, so setting it calls no listener
		StringBuilder data = new StringBuilder("device|101|356000000000101|Car|0|0|123456|80|online|\n");
		for (int i = 0; i < 101; i++)
			data.append("pos|101|" + (i - 110) + "|" + (22.5 + i / 1000.0) + "|114.05|0|30|1\n");
		Path file = Files.createTempFile("history", ".txt");
		// The file is removed when the JVM exits.
		file.toFile().deleteOnExit();
		Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
		// Swaps the shared server for one that serves this file, and points the app's settings at
		// the new port.
		server.stop();
		server = TrackingServer.start(0, file);
		UserSettings.getInstance(RuntimeEnvironment.getApplication()).setServerUrl("http://127.0.0.1:" + server.getPort());
		// Only the screens that drive the position marker from the seek bar are checked.
		for (Class<? extends Activity> type : Arrays.asList(DeviceHistoryView.class, DeviceHistoryView3.class)) {
			Activity view = open(type, 120, 0, false);
			MapFragment map = map(view);
			waitFor(() -> !map.getPolylines().isEmpty());
			// Point 0 at 22.5 must be shown even though setting the maximum to 100 triggered no
			// progress callback.
			assertEquals(22.5, last(map).getLatitude(), 1e-9);
			assertTrue(((TextView) view.findViewById(R.id.textView_status)).getText().toString().startsWith("Time: "));
		}
	}
}
