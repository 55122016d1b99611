/*
 * Runs DeviceTracking against a TrackingServer with a fixed geocoder. It covers the marker's title
 * and snippet, the refresh countdown, and the source of the address by locale. It also covers how
 * the phone's location changes the distance text and where the marker goes, the locate button,
 * choosing another device from DeviceList, and the foreground Alert service. start sets the
 * default locale, logs in on a device index and waits for the address line; close tears the
 * activity down and restores the locale. Tests that need two locales call close themselves before
 * calling start again.
 */
package com.fw.nmsh.tthl.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.map.MapFragment;
import com.fw.map.MapStatus;
import com.fw.map.Marker;
import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;
import com.fw.nmsh.tthl.service.Alert;
import com.fw.nmsh.util.UserSettings;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** DeviceTracking against the stand-in: position, address, display rules, locate, Alert. */
@Config(shadows = TrackingTest.FixedGeocoder.class)
public class TrackingTest extends ServerTest {
	/** The phone's geocoder: one address wherever it is asked. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Every lookup returns "1 Test Road", so any address that is different must have come from
		 * the server.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "1 Test Road");
			return Collections.singletonList(address);
		}
	}

	/**
	 * The locale at construction time, put back by close, since start changes it for the whole
	 * JVM.
	 */
	private final Locale locale = Locale.getDefault();
	private ActivityController<DeviceTracking> controller;
	private DeviceTracking activity;
	private MapFragment map;

	@After
	public void close() {
		// Tears down whatever controller start built most recently, including one built after a
		// close within the test.
		controller.pause().stop().destroy();
		Locale.setDefault(locale);
	}

	/** Opens tracking on the account's device at index, once its marker shows the address. */
	private void start(int index, Locale locale) throws Exception {
		// Set before the activity is built, so the screen sees the locale from its first request.
		Locale.setDefault(locale);
		loggedIn(0, index);
		controller = Robolectric.buildActivity(DeviceTracking.class).setup();
		activity = controller.get();
		map = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView);
		// The snippet gains an "\nAddress:" line only once the address lookup has returned.
		waitFor(() -> !map.getMarkers().isEmpty() && marker().getSnippet().contains("\nAddress:"));
	}

	private Marker marker() {
		return map.getMarkers().get(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void trackingShowsTheDeviceAndReloadsOnATap() throws Exception {
		// 1565 minutes is 1440 + 120 + 5, which is shown as 1d 2h 5min.
		start(3, Locale.US);	// Pet: offline, stopped 1565 minutes ago
		assertEquals("Pet", marker().getTitle());
		String[] lines = marker().getSnippet().split("\n");
		assertEquals("State: Offline(1d 2h 5min) ", lines[0]);
		assertEquals("Speed:0.0Km/h\t\t\tCourse:West", lines[1]);
		assertEquals("Location type: GPS", lines[2]);
		assertEquals("Stopped: 1d 2h 5min", lines[3]);
		// in the phone's present offset from UTC
		SimpleDateFormat format = new SimpleDateFormat("'Time: 'yyyy-MM-dd HH:mm:ss");
		// Parses with the phone's offset at this moment, and allows a tolerance of 60 s.
		format.setTimeZone(new SimpleTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()), "phone"));
		long time = format.parse(lines[4]).getTime();
		assertEquals(System.currentTimeMillis() - 1565 * 60000L, time, 60000);

		// counts down the seconds to the next refresh; a tap reloads at once and starts again
		waitFor(() -> text(R.id.textView_timeout).equals("8"));
		// The snippet is cleared so that its return proves a reload happened.
		marker().setSnippet(null);
		activity.findViewById(R.id.textView_timeout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tap reloads at once and restarts the countdown at 9 or more.
		assertTrue(Integer.parseInt(text(R.id.textView_timeout)) >= 9);
		// The reload must fill the snippet before the countdown has fallen to 5.
		waitFor(() -> marker().getSnippet() != null || text(R.id.textView_timeout).equals("5"));
		assertNotNull(marker().getSnippet());
	}

	@Test
	public void theAddressComesFromTheServerInChinaElseFromTheGeocoder() throws Exception {
		// In Simplified Chinese the address comes from the server's place name.
		start(1, Locale.SIMPLIFIED_CHINESE);	// Watch, at the Central Library
		assertTrue(marker().getSnippet().endsWith("\nAddress:Central Library"));
		close();
		start(1, Locale.UK);
		assertTrue(marker().getSnippet().endsWith("\nAddress:1 Test Road"));
	}

	/** A fix of the phone at lat, lng. */
	private void phoneAt(double lat, double lng) {
		// the fragment asks for a fix every 2 s at most
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Both the wall-clock time and the elapsed-realtime stamp are set to now before the
		// location is sent to the LocationManager.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MapStatus click(int id) {
		activity.findViewById(id).performClick();
		return map.getMapStatus();
	}

	@Test
	public void anLbsFixShowsThePhoneWithin500m() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		start(2, Locale.US);	// Recorder, LBS at 22.5452, 114.0551
		// 0.001° of latitude is about 111 m, under 500 m, so the text says nearby and the marker
		// moves to the phone's position.
		phoneAt(22.5462, 114.0551);	// 111 m north
		assertEquals(activity.getString(R.string.nearby), text(R.id.textView_distance));
		assertEquals(22.5462, marker().getPosition().getLatitude(), 1e-9);
		// 0.008° is 889.56 m, shown cut to 889 m; that is past 500 m, so the marker returns to the
		// device's LBS position.
		phoneAt(22.5532, 114.0551);	// 890 m
		assertEquals("Distance to the device: 889m", text(R.id.textView_distance));
		assertEquals(22.5452, marker().getPosition().getLatitude(), 1e-9);

		// btn_mlocat centres the map on the phone.
		assertEquals(22.5532, click(R.id.btn_mlocat).getTarget().getLatitude(), 1e-9);
		MapStatus status = click(R.id.btn_watchlocat);
		assertEquals(22.5452, status.getTarget().getLatitude(), 1e-9);
		// btn_watchlocat centres on the device at zoom 16.
		assertEquals(16, status.getZoom(), 0);
		// both in view: centred between them
		double lat = click(R.id.btn_all).getTarget().getLatitude();
		assertTrue(lat > 22.5452 && lat < 22.5532);
	}

	@Test
	public void aGpsFixShowsTheDeviceAtAnyDistance() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		start(0, Locale.US);	// Car, GPS at 22.558, 114.08
		// 0.001° north gives 111 m; with a GPS position the marker stays on the device.
		phoneAt(22.559, 114.08);
		assertEquals("Distance to the device: 111m", text(R.id.textView_distance));
		assertEquals(22.558, marker().getPosition().getLatitude(), 1e-9);
		phoneAt(22.583, 114.08);	// 2.78 km
		// 0.025° is about 2780 m, shown cut to whole kilometres.
		assertEquals("Distance to the device: 2km", text(R.id.textView_distance));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_distance).getVisibility());
	}

	@Test
	public void locateAsksTheDeviceInChineseOnly() throws Exception {
		// The server answers a locate request for the offline Pet with -2, which shows the
		// device_offline toast.
		start(3, Locale.SIMPLIFIED_CHINESE);	// Pet is offline: the stand-in answers -2
		activity.findViewById(R.id.btn_locate).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
		close();
		start(3, Locale.US);
		// Outside Simplified Chinese the locate button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_locate).getVisibility());
	}

	@Test
	public void anotherDeviceFromTheListIsTrackedAndCentred() throws Exception {
		start(0, Locale.US);
		activity.findViewById(R.id.btn_left).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		// Tracking is paused while the list is in front, as it would be on a device.
		controller.pause();
		DeviceList devices = Robolectric.buildActivity(DeviceList.class, list).setup().get();
		// Row 1 selects device 102 in the settings and closes the list.
		shadowOf((ListView) devices.findViewById(R.id.listView_device)).performItemClick(1);
		assertTrue(devices.isFinishing());
		assertEquals(102, UserSettings.getInstance(devices).getSelectedDeviceId());
		// When tracking resumes it switches to the new device and centres on it at zoom 16.
		controller.resume();
		waitFor(() -> "Watch".equals(marker().getTitle()));
		MapStatus status = map.getMapStatus();
		assertEquals(22.532, status.getTarget().getLatitude(), 1e-9);
		assertEquals(114.043, status.getTarget().getLongitude(), 1e-9);
		assertEquals(16, status.getZoom(), 0);
	}

	@Test
	public void startRunsAlertInTheForeground() throws Exception {
		start(0, Locale.US);
		// Opening tracking starts Alert; the service is then built from that same intent.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(Alert.class.getName(), service.getComponent().getClassName());
		Alert alert = Robolectric.buildService(Alert.class, service).create().startCommand(0, 1).get();
		// Alert runs in the foreground; its notification's text and tap target lead back to
		// DeviceTracking.
		Notification notification = shadowOf(alert).getLastForegroundNotification();
		assertEquals(activity.getString(R.string.alert_running), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(DeviceTracking.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
