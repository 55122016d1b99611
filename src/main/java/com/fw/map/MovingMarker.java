/*
 * Animates an icon along a list of points. start posts the stepper to the main handler, and each
 * run advances step and reposts itself until step reaches totalSteps. getPosition and bearing
 * derive the drawn place and heading from step alone. MapFragment.addMovingMarker sets map so each
 * step redraws, and pause cancels the pending post.
 */
package com.fw.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * An icon that steps along its points on the main thread, STEPS steps a segment, one step every
 * 40 ms times the interval (1 fast .. 5 slow). Each step reports the ratio travelled; the end
 * reports 0.
 */
public class MovingMarker {

	public interface OnTrackStepListener {
		void onTrackStep(MovingMarker marker, double ratio);
	}

	/**
	 * With 3 points there are 2 segments and 20 steps; at interval 3 each step takes 120 ms, so
	 * the run takes 2.4 s.
	 */
	static final int STEPS = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int icon;
	private List<LatLng> points = new ArrayList<LatLng>();
	private int interval = 3;
	private OnTrackStepListener listener;
	private int step = 0;
	/**
	 * Checked at each run, so clearing it stops a step that is already posted.
	 */
	private boolean running = false;
	MapFragment map;	// redrawn on each step while on it

	private final Runnable stepper = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			int total = totalSteps();
			step++;
			// Reaching the last step stops the run, and the listener then gets 0 instead of 1.
			if (step >= total) {
				step = total;
				running = false;
			} else {
				handler.postDelayed(this, 40L * interval);
			}
			if (map != null) {
				map.refresh();
			}
			if (listener != null) {
				listener.onTrackStep(MovingMarker.this, running ? (double) step / total : 0);
			}
		}
	};

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
		// Resets to the first point; a running marker keeps running on the new list.
		step = 0;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setInterval(int interval) {
		// For example, 0 becomes 1 and 9 becomes 5.
		this.interval = Math.max(1, Math.min(5, interval));
	}

	public void setOnTrackStepListener(OnTrackStepListener listener) {
		this.listener = listener;
	}

	/** Starts or resumes; after the end it starts again from the first point. */
	public void start() {
		if (running || points.size() < 2) {
			return;
		}
		// A finished run restarts from the first point, while a paused one resumes where it
		// stopped.
		if (step >= totalSteps()) {
			step = 0;
		}
		running = true;
		handler.postDelayed(stepper, 40L * interval);
	}

	public void pause() {
		running = false;
		handler.removeCallbacks(stepper);
	}

	public boolean isRunning() {
		return running;
	}

	/** Where the icon is now, or null without points. */
	public LatLng getPosition() {
		if (points.isEmpty()) {
			return null;
		}
		if (points.size() == 1) {
			return points.get(0);
		}
		int seg = segment();
		// For example, with 3 points, step 15 gives segment 1 and f 0.5, halfway to the last
		// point; step 20 gives segment 1 and f 1, exactly the last point.
		double f = (step - seg * STEPS) / (double) STEPS;
		LatLng a = points.get(seg), b = points.get(seg + 1);
		return new LatLng(a.getLatitude() + f * (b.getLatitude() - a.getLatitude()),
				a.getLongitude() + f * (b.getLongitude() - a.getLongitude()));
	}

	/** Heading of the current segment, degrees clockwise from north. */
	float bearing() {
		if (points.size() < 2) {
			return 0;
		}
		LatLng a = points.get(segment()), b = points.get(segment() + 1);
		// Longitude degrees are scaled by the cosine of the latitude because they shrink towards
		// the poles; atan2(dx, dLat) gives 0 for due north, 90 for due east and 180 for due south.
		double dx = (b.getLongitude() - a.getLongitude()) * Math.cos(Math.toRadians(a.getLatitude()));
		return (float) Math.toDegrees(Math.atan2(dx, b.getLatitude() - a.getLatitude()));
	}

	private int segment() {
		// The min keeps the final step on the last segment instead of one past the end of the
		// list.
		return Math.min(step / STEPS, points.size() - 2);
	}

	private int totalSteps() {
		return STEPS * (points.size() - 1);
	}
}
