/*
 * Checks that every map screen's zoom buttons disable themselves at the map's maximum and minimum
 * zoom and turn back on one step away from the limit. It also checks that the map-type checkbox
 * switches the layer between 2 and 1. Each screen gets the same two-hour window and has loaded its
 * marker or route before the controls are tested.
 */
package com.fw.nmsh.tthl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fw.map.MapFragment;
import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MapControlsTest extends ServerTest {

	@Test
	public void zoomButtonsStopAtTheLimitsAndTheBoxSwitchesTheLayer() throws Exception {
		loggedIn(0, 0);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		long now = System.currentTimeMillis();
		for (Class<? extends Activity> screen : Arrays.asList(DeviceTracking.class, DeviceHistoryView.class,
				DeviceHistoryView2.class, DeviceHistoryView3.class)) {
			// The history screens read these extras; every screen gets the same intent.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("showlbs", true)
					.putExtra("start", format.format(new Date(now - 7200000))).putExtra("end", format.format(new Date(now)));
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			MapFragment map = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView);
			// loaded: the device's marker or the route
			waitFor(() -> !(screen == DeviceTracking.class ? map.getMarkers() : map.getPolylines()).isEmpty());
			View in = activity.findViewById(R.id.button_zoomin), out = activity.findViewById(R.id.button_zoomout);
			// Limited to 30 taps so the test fails on the assertion, not by looping forever, if a
			// button never disables.
			for (int n = 0; n < 30 && in.isEnabled(); n++) {
				in.performClick();
			}
			assertFalse(screen.getSimpleName(), in.isEnabled());
			assertEquals(map.getMaxZoom(), map.getMapStatus().getZoom(), 0);
			// One step back from the maximum turns zoom-in back on.
			out.performClick();
			assertTrue(in.isEnabled());
			for (int n = 0; n < 30 && out.isEnabled(); n++) {
				out.performClick();
			}
			assertFalse(out.isEnabled());
			assertEquals(map.getMinZoom(), map.getMapStatus().getZoom(), 0);
			in.performClick();
			assertTrue(out.isEnabled());

			// Each tap on the checkbox toggles the layer: 2 when checked, 1 when unchecked.
			activity.findViewById(R.id.checkBox_maptype).performClick();
			assertEquals(2, map.getMapLayer());
			activity.findViewById(R.id.checkBox_maptype).performClick();
			assertEquals(1, map.getMapLayer());
		}
	}
}
