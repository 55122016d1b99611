/*
 * Checks CourseUtil's two lookups against tables of inputs and the resource ids they must return.
 */
package com.fw.nmsh.util;

import static org.junit.Assert.assertEquals;

import com.fw.nmsh.R;

import org.junit.Test;

/** Course names of the tracking info window and the device icons of every map screen. */
public class CourseUtilTest {

	@Test
	public void courseNamesChangeHalfwayBetweenCompassPoints() {
		// Each name covers 45 degrees centred on its point, so north runs from 338 to 22; 383
		// becomes 23, which is northeast, and -23 becomes 337, which is northwest.
		int[][] cases = {{0, R.string.north}, {22, R.string.north}, {23, R.string.northeast},
				{67, R.string.northeast}, {68, R.string.east}, {180, R.string.south},
				{202, R.string.south}, {203, R.string.southwest}, {270, R.string.west},
				{337, R.string.northwest}, {338, R.string.north}, {359, R.string.north},
				// outside 0..359: taken round the circle
				{360, R.string.north}, {383, R.string.northeast}, {-1, R.string.north}, {-23, R.string.northwest}};
		for (int[] c : cases) {
			assertEquals("course " + c[0], c[1], CourseUtil.getCourseName(c[0]));
		}
	}

	@Test
	public void markerIconByStyleAndStatus() {
		// The arguments are icon style, course and status, where status 1 is moving, 2 stopped and
		// 3 offline; the course does not change the icon.
		assertEquals(R.drawable.car_moving, CourseUtil.getMarkerIcon(0, 90, 1));
		assertEquals(R.drawable.person_stopped, CourseUtil.getMarkerIcon(1, 90, 2));
		assertEquals(R.drawable.pet_offline, CourseUtil.getMarkerIcon(2, 90, 3));
		// not enabled (0) and expired (4) are drawn offline; an unknown style as a car
		assertEquals(R.drawable.person_offline, CourseUtil.getMarkerIcon(1, 0, 0));
		assertEquals(R.drawable.pet_offline, CourseUtil.getMarkerIcon(2, 0, 4));
		assertEquals(R.drawable.car_stopped, CourseUtil.getMarkerIcon(7, 0, 2));
		assertEquals(R.drawable.car_moving, CourseUtil.getMarkerIcon(-1, 0, 1));
	}
}
