/*
 * Robolectric tests of MapFragment's camera rules, run on a fragment added to a bare Activity.
 * They check zoom clamping to 3..19 through setZoom and moveCamera. They also check that the
 * visible bounds surround the target, stay centred on its longitude and grow about twice as wide
 * one zoom level out.
 */
package com.fw.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
	private MapFragment map;

	@Before
	public void addToActivity() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		map = MapFragment.newInstance();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, map).commit();
		// commit is asynchronous; idling the main looper runs the transaction so the fragment is
		// attached before each test.
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void zoomIsClampedToTheLimits() {
		// Out-of-range values clamp to 19 and 3, while an in-range fraction such as 10.5 is kept
		// exactly, as the delta 0 requires.
		map.setZoom(25);
		assertEquals(19, map.getMapStatus().getZoom(), 0);
		map.setZoom(-1);
		assertEquals(3, map.getMapStatus().getZoom(), 0);
		map.setZoom(10.5f);
		assertEquals(10.5f, map.getMapStatus().getZoom(), 0);
		CameraUpdate update = new CameraUpdate();
		update.setZoom(40);
		// moveCamera applies the same clamp: 40 becomes 19 and 1 becomes 3.
		map.moveCamera(update);
		assertEquals(19, map.getMapStatus().getZoom(), 0);
		update.setZoom(1);
		map.moveCamera(update);
		assertEquals(3, map.getMapStatus().getZoom(), 0);
		// a move without a zoom keeps it
		map.moveCamera(new CameraUpdate());
		assertEquals(3, map.getMapStatus().getZoom(), 0);
	}

	@Test
	public void visibleBoundsSurroundTheTargetAndWidenWhenZoomingOut() {
		CameraUpdate update = new CameraUpdate();
		update.setTarget(new LatLng(22.55, 114.05));
		update.setZoom(15);
		map.moveCamera(update);
		MapStatus near = map.getMapStatus();
		LatLng sw = near.getSouthwest(), ne = near.getNortheast();
		assertTrue(sw.getLatitude() < 22.55 && 22.55 < ne.getLatitude());
		assertTrue(sw.getLongitude() < 114.05 && 114.05 < ne.getLongitude());
		assertEquals(114.05, (sw.getLongitude() + ne.getLongitude()) / 2, 1e-9);

		map.setZoom(14);
		MapStatus far = map.getMapStatus();
		// Changing only the zoom keeps the target exactly.
		assertEquals(22.55, far.getTarget().getLatitude(), 0);
		assertEquals(2 * (ne.getLongitude() - sw.getLongitude()), far.getNortheast().getLongitude() - far.getSouthwest().getLongitude(), 1e-9);
		// Longitude span must exactly double from zoom 15 to 14, while latitude only has to exceed
		// 1.99 times its old span.
		assertTrue(far.getNortheast().getLatitude() - far.getSouthwest().getLatitude() > 1.99 * (ne.getLatitude() - sw.getLatitude()));
	}
}
