/*
 * Maps a device's icon style and status to a drawable, and a course in degrees to a compass name,
 * through two lookup tables indexed by the arguments.
 */
package com.fw.nmsh.util;

import com.fw.nmsh.R;

/**
 * Device icons and compass names of a course.
 */
public class CourseUtil {
	private static final int[][] ICONS = {
		{R.drawable.car_moving, R.drawable.car_stopped, R.drawable.car_offline},
		{R.drawable.person_moving, R.drawable.person_stopped, R.drawable.person_offline},
		{R.drawable.pet_moving, R.drawable.pet_stopped, R.drawable.pet_offline}
	};

	private static final int[] COURSE_NAMES = {R.string.north, R.string.northeast, R.string.east,
		R.string.southeast, R.string.south, R.string.southwest, R.string.west, R.string.northwest};

	/**
	 * The icon of a device by its icon style (0 car, 1 person, 2 pet; others the car) and status
	 * (1 moving, 2 stopped, any other offline); the course does not change it.
	 */
	public static int getMarkerIcon(int icon, int course, int status) {
		int[] style = ICONS[icon >= 0 && icon < ICONS.length ? icon : 0];
		return style[status == 1 ? 0 : status == 2 ? 1 : 2];
	}

	/** The name of the 45-degree compass sector around a course in degrees, north at 0. */
	public static int getCourseName(int course) {
		// Brings any int into 0..359, so -10 becomes 350 and 725 becomes 5.
		int degrees = (course % 360 + 360) % 360;
		// Doubling before adding 45 rounds to the nearest 45-degree sector, with its boundary at
		// 22.5. 350 gives 745 / 90 = 8, and 8 % 8 = 0 gives north. 22 gives 89 / 90 = 0, north,
		// and 23 gives 91 / 90 = 1, northeast.
		return COURSE_NAMES[(degrees * 2 + 45) / 90 % 8];
	}
}
