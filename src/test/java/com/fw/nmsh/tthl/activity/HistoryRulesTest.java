/*
 * Checks the two calculations the history playbacks rely on: the gap in milliseconds between two
 * time strings, and the distance in metres between two latitude/longitude pairs.
 */
package com.fw.nmsh.tthl.activity;

import static org.junit.Assert.assertEquals;

import com.fw.map.util.DistanceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToLongBiFunction;

import org.junit.Test;

/** The rules the playbacks rest on: time between two points and distance between them. */
public class HistoryRulesTest {

	@Test
	public void timeDifferenceIsMillisecondsAndZeroWhenUnreadable() {
		// All three playback screens share the same difference method, so every case is run once
		// against each of them.
		List<ToLongBiFunction<String, String>> helpers = Arrays.asList(DeviceHistoryView3::timeDifference,
				DeviceHistoryView::timeDifference, DeviceHistoryView2::timeDifference);
		for (ToLongBiFunction<String, String> diff : helpers) {
			// The first argument minus the second: 10:14:30 minus 10:00:00 is 14.5 min, which is
			// 870000 ms.
			assertEquals(870000L, diff.applyAsLong("2024-01-15 10:14:30", "2024-01-15 10:00:00"));
			// over midnight, and negative the other way round
			assertEquals(-900000L, diff.applyAsLong("2024-01-15 23:50:00", "2024-01-16 00:05:00"));
			// A time without seconds or an empty string cannot be read, and the result is then 0
			// rather than an exception.
			assertEquals(0L, diff.applyAsLong("2024-01-15 10:14", "2024-01-15 10:00:00"));
			assertEquals(0L, diff.applyAsLong("2024-01-15 10:00:00", ""));
		}
	}

	@Test
	public void distanceIsMetresOnTheSphere() {
		// One degree of latitude at a fixed longitude is about 111195 m, which matches a sphere
		// with a radius of 6371 km.
		assertEquals(111195, DistanceUtil.getDistance(22, 114, 23, 114), 1);
		assertEquals(0, DistanceUtil.getDistance(22.551, 114.063, 22.551, 114.063), 0);
		// the two fixes of the data's stop fall under the playbacks' 5 m, the step before them does not
		assertEquals(2.45, DistanceUtil.getDistance(22.551, 114.063, 22.55102, 114.06301), 0.01);
		// 0.002° of latitude is about 222.4 m and 0.001° of longitude at 22.55° is about 102.7 m,
		// so the diagonal is √(222.4² + 102.7²) ≈ 245 m.
		assertEquals(245, DistanceUtil.getDistance(22.549, 114.062, 22.551, 114.063), 1);
	}
}
