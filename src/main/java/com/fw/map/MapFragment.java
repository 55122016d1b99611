// Stands in for a map SDK: none is served, so this fragment draws a plain map itself (a background
// by layer, a grid, polylines, marker icons and an info window) in Web Mercator, in the server's
// coordinates.
package com.fw.map;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends Fragment {

	/**
	 * Every zoom assignment goes through clampZoom, so zoom stays within 3..19; fitPoints uses
	 * MAX_ZOOM when all its points project to one spot.
	 */
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 19;
	/**
	 * mercY clamps latitudes to plus or minus MAX_LAT first; at 90 degrees the sine would be 1 and
	 * the log in mercY would become infinite.
	 */
	private static final double MAX_LAT = 85.05112878;

	// The map's state lives here, so calls made before the view exists are kept and drawn later.
	private LatLng target = new LatLng(0, 0);
	/**
	 * The starting camera until moveCamera, setZoom, fitPoints or a drag changes it.
	 */
	private float zoom = 12;
	/**
	 * Only layer is read while drawing (2 picks the darker colours); provider is only stored and
	 * returned.
	 */
	private int provider = 1, layer = 1;
	/**
	 * List order is drawing order: later markers draw on top, and tap() tries them first.
	 */
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<MovingMarker> movingMarkers = new ArrayList<MovingMarker>();
	/**
	 * The marker whose info window is open, or null when the window is hidden; removeMarker and
	 * hideInfoWindow clear it.
	 */
	private Marker infoMarker;
	/**
	 * A copy of the points that fitPoints could not zoom to while the view had no size.
	 * onSizeChanged refits them, and setZoom, moveCamera or a drag clear it so a late refit never
	 * overrides a newer camera.
	 */
	private List<LatLng> pendingFit;
	/**
	 * resumed pairs onResume with onPause even when either is called more than once; location
	 * updates run only while it and myLocationEnabled are both true.
	 */
	private boolean myLocationEnabled = false, resumed = false;
	private MapListeners.GeocodeListener geocodeListener;
	private MapListeners.MyLocationListener myLocationListener;

	/**
	 * Taken from the system metrics so it is known before any view exists; it scales the world
	 * size, the fallback icon size, the paddings and the grid.
	 */
	private final float density = Resources.getSystem().getDisplayMetrics().density;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null only while updates are registered; stopLocation clears it.
	 */
	private LocationManager locationManager;
	private MapView mapView;
	private LinearLayout infoWindow;
	private TextView infoTitle, infoText, infoBattery;
	private Button btnHistory, btnInfo, btnNavi;

	/**
	 * myLocationListener is read at each fix, so a listener set later still gets the next fixes;
	 * the other callbacks do nothing.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (myLocationListener != null) {
				myLocationListener.onMyLocationChanged(new LatLng(location.getLatitude(), location.getLongitude()));
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	/**
	 * Builds the point from the numbers unchanged, with no coordinate shift.
	 */
	public static LatLng toLatLng(double lat, double lng) {
		return new LatLng(lat, lng);
	}

	/** The map type the server is told; the plain map takes coordinates unshifted, as Google's does. */
	public static String getMapTypeName() {
		return "Google";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built in code: a MapView holding the info window as its only child,
		// which refresh shows or hides.
		Context ctx = inflater.getContext();
		mapView = new MapView(ctx);
		infoWindow = new LinearLayout(ctx);
		infoWindow.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (8 * density);
		infoWindow.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setStroke((int) density, Color.GRAY);
		bg.setCornerRadius(4 * density);
		infoWindow.setBackground(bg);
		infoWindow.setClickable(true);	// taps on it do not reach the map
		infoTitle = addText(infoWindow, "title");
		infoTitle.setTypeface(Typeface.DEFAULT_BOLD);
		infoText = addText(infoWindow, "text");
		infoBattery = addText(infoWindow, "battery");
		LinearLayout buttons = new LinearLayout(ctx);
		btnHistory = addButton(buttons, "History", "history");
		btnInfo = addButton(buttons, "Info", "info");
		btnNavi = addButton(buttons, "Navigation", "navi");
		infoWindow.addView(buttons);
		// Wrap-content sizing gives the measured size that onLayout uses to place the window above
		// its marker.
		mapView.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Applies state set before the view existed, such as markers or an open info window; a
		// pending fit waits for onSizeChanged.
		refresh();
		return mapView;
	}

	private TextView addText(LinearLayout parent, String tag) {
		TextView t = new TextView(parent.getContext());
		t.setTag(tag);
		t.setTextColor(Color.DKGRAY);
		parent.addView(t);
		return t;
	}

	/**
	 * The content description repeats the tag, so each button has a name that does not depend on
	 * its text.
	 */
	private Button addButton(LinearLayout parent, String text, String tag) {
		Button b = new Button(parent.getContext());
		b.setText(text);
		b.setTag(tag);
		b.setContentDescription(tag);
		parent.addView(b);
		return b;
	}

	@Override
	public void onDestroyView() {
		// With mapView null, width() and height() return 0 and refresh does nothing, while the
		// camera, markers and listeners are kept for the next onCreateView.
		mapView = null;
		super.onDestroyView();
	}

	/** Also called by the activities themselves, so it is safe twice and before the view exists. */
	@Override
	public void onResume() {
		super.onResume();
		// Without an activity there is no LocationManager to get, so it returns without setting
		// resumed and a later call can still start updates.
		if (resumed || getActivity() == null) {
			return;
		}
		resumed = true;
		if (myLocationEnabled) {
			startLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!resumed) {
			return;
		}
		resumed = false;
		stopLocation();
	}

	// ---- camera ----

	public float getMinZoom() {
		return MIN_ZOOM;
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	private static float clampZoom(float zoom) {
		// For example, 25 becomes 19 and 1 becomes 3.
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public void setZoom(float zoom) {
		this.zoom = clampZoom(zoom);
		// Drops a deferred fit so it cannot replace this zoom when the view gets its size.
		pendingFit = null;
		refresh();
	}

	public void moveCamera(CameraUpdate update) {
		// A null target keeps the current centre, and the zoom changes only when setZoom was
		// called on the update.
		if (update.getTarget() != null) {
			target = update.getTarget();
		}
		if (update.hasZoom()) {
			zoom = clampZoom(update.getZoom());
		}
		pendingFit = null;
		refresh();
	}

	/** The camera and the visible area (a point when the view has no size yet). */
	public MapStatus getMapStatus() {
		double ws = worldSize();
		// Half the view's width and height in world units (0..1 across the world). For example,
		// 1080 px wide at density 3 and zoom 12 gives ws = 256·3·4096 = 3,145,728 and hw ≈
		// 0.000172.
		double hw = width() / 2.0 / ws, hh = height() / 2.0 / ws;
		double cx = mercX(target.getLongitude()), cy = mercY(target.getLatitude());
		// Screen y grows southwards, so the southwest corner uses cy + hh and the northeast corner
		// cy − hh; with no view size both corners equal the target.
		return new MapStatus(target, zoom, unproject(cx - hw, cy + hh), unproject(cx + hw, cy - hh));
	}

	/** Centres on the points at the largest whole zoom that shows them in 80% of the view. */
	public void fitPoints(List<LatLng> points) {
		if (points == null || points.isEmpty()) {
			return;
		}
		// Projected coordinates lie in 0..1, so starting the minimums at 1 and the maximums at 0
		// lets the first point set all four bounds.
		double minX = 1, maxX = 0, minY = 1, maxY = 0;
		for (LatLng p : points) {
			double x = mercX(p.getLongitude()), y = mercY(p.getLatitude());
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// The centre is taken in projected space, where it is the middle of the screen, not the
		// mean of the degrees.
		target = unproject((minX + maxX) / 2, (minY + maxY) / 2);
		if (width() == 0 || height() == 0) {
			// Fitted again once the view has a size
			pendingFit = new ArrayList<LatLng>(points);
			refresh();
			return;
		}
		pendingFit = null;
		// Map units per pixel needed; zoom z gives 1 / (256 * density * 2^z)
		double span = Math.max((maxX - minX) / (width() * 0.8), (maxY - minY) / (height() * 0.8));
		// Floor keeps the zoom no higher than the points allow. With density 1 and span·256 =
		// 1/1000, log2(1000) ≈ 9.97 gives zoom 9, and clampZoom then keeps it within 3..19. A zero
		// span (all points on one spot) gives MAX_ZOOM.
		float z = span <= 0 ? MAX_ZOOM : (float) Math.floor(Math.log(1 / (span * 256 * density)) / Math.log(2));
		zoom = clampZoom(z);
		refresh();
	}

	// ---- layers and overlays ----

	/** Layer 1 normal, 2 satellite (a darker background); the provider is kept for getMapProvider. */
	public void setMapType(int provider, int layer) {
		this.provider = provider;
		this.layer = layer;
		refresh();
	}

	public int getMapProvider() {
		return provider;
	}

	public int getMapLayer() {
		return layer;
	}

	/** Adds the marker, or redraws it when it is already on the map. */
	public void addMarker(Marker marker) {
		// Marker does not override equals, so this checks for the same object; adding one again
		// only redraws it.
		if (!markers.contains(marker)) {
			markers.add(marker);
		}
		refresh();
	}

	public void removeMarker(Marker marker) {
		markers.remove(marker);
		// Closes the window when its marker leaves the map.
		if (infoMarker == marker) {
			infoMarker = null;
		}
		refresh();
	}

	public List<Marker> getMarkers() {
		// A read-only view of the live list, so it reflects later adds and removals.
		return Collections.unmodifiableList(markers);
	}

	public void addPolyline(Polyline polyline) {
		if (!polylines.contains(polyline)) {
			polylines.add(polyline);
		}
		refresh();
	}

	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public void addMovingMarker(MovingMarker marker) {
		if (!movingMarkers.contains(marker)) {
			movingMarkers.add(marker);
		}
		// Lets the marker's stepper refresh this fragment on every step.
		marker.map = this;
		refresh();
	}

	/** Removes and stops it. */
	public void removeMovingMarker(MovingMarker marker) {
		movingMarkers.remove(marker);
		// Pausing removes the posted step, so it no longer runs or refreshes this map.
		marker.pause();
		marker.map = null;
		refresh();
	}

	public void showInfoWindow(Marker marker) {
		// A marker whose info window is disabled leaves any open window as it is; the marker need
		// not be in the markers list.
		if (marker.isInfoWindowVisible()) {
			infoMarker = marker;
		}
		refresh();
	}

	public void hideInfoWindow() {
		infoMarker = null;
		refresh();
	}

	// ---- geocoding and my location ----

	public void setOnGeocodeListener(MapListeners.GeocodeListener listener) {
		geocodeListener = listener;
	}

	/** Looks the address up off the main thread; the listener gets it (or "") on the main thread. */
	public void reverseGeocode(final LatLng location) {
		Activity activity = getActivity();
		// The application context is taken on the calling thread, before the worker runs; with no
		// activity, the listener gets the empty string.
		final Context ctx = activity == null ? null : activity.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = "";
				try {
					if (ctx != null) {
						@SuppressWarnings("deprecation")
						List<Address> list = new Geocoder(ctx).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						// Only the first address line of the first result is used.
						if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
							address = list.get(0).getAddressLine(0);
						}
					}
				} catch (Exception e) {
					// A failed lookup is logged, and the empty string is still posted.
					e.printStackTrace();
				}
				final String result = address;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is read when the result arrives, so the current one gets
						// it; with none set, the result is dropped.
						if (geocodeListener != null) {
							geocodeListener.onGeocode(result);
						}
					}
				});
			}
		}).start();
	}

	/** While resumed, fixes from the GPS and network providers go to the MyLocationListener. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		// When not resumed, only the flag changes and onResume starts updates. When resumed, the
		// old registration is removed first, so enabling twice registers once.
		if (resumed) {
			stopLocation();
			if (enabled) {
				startLocation();
			}
		}
	}

	public void setOnFMyLocationListener(MapListeners.MyLocationListener listener) {
		myLocationListener = listener;
	}

	private void startLocation() {
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Each provider is requested on its own, so one that is missing or refused does not stop
		// the other. Fixes have a 2000 ms minimum interval and no minimum distance, and arrive on
		// the main looper.
		for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				locationManager.requestLocationUpdates(p, 2000, 0, locationListener, Looper.getMainLooper());
			} catch (Exception e) {
				// No permission or no such provider
				e.printStackTrace();
			}
		}
	}

	private void stopLocation() {
		if (locationManager != null) {
			// removeUpdates unregisters the listener from both providers at once.
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	// ---- projection: Web Mercator, x and y in 0..1 over the world ----

	private static double mercX(double lng) {
		// For example, -180 maps to 0, 0 to 0.5 and 180 to 1.
		return (lng + 180) / 360;
	}

	private static double mercY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
		// The equator gives 0.5 and y shrinks northwards, so north is drawn at the top of the
		// screen.
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private static LatLng unproject(double x, double y) {
		// The inverse of mercX and mercY: y 0.5 gives latitude 0, and x 0.5 gives longitude 0.
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** The world's width in pixels at the current zoom. */
	private double worldSize() {
		// At zoom 0 and density 1 the world is 256 px wide; each zoom step doubles it.
		return 256 * density * Math.pow(2, zoom);
	}

	private int width() {
		return mapView == null ? 0 : mapView.getWidth();
	}

	private int height() {
		return mapView == null ? 0 : mapView.getHeight();
	}

	/**
	 * The camera target lands on the view centre, and other points are offset by their projected
	 * difference times the world size.
	 */
	private PointF toScreen(LatLng p) {
		double ws = worldSize();
		return new PointF((float) (width() / 2.0 + (mercX(p.getLongitude()) - mercX(target.getLongitude())) * ws),
				(float) (height() / 2.0 + (mercY(p.getLatitude()) - mercY(target.getLatitude())) * ws));
	}

	/** Redraws the map and fills the info window from its marker. */
	void refresh() {
		// Without a view, the state is kept and is drawn by the refresh in onCreateView.
		if (mapView == null) {
			return;
		}
		Marker m = infoMarker;
		if (m == null) {
			infoWindow.setVisibility(View.GONE);
		} else {
			String title = m.getTitle(), text = m.getSnippet();
			// Text before the first "##" becomes the title and the rest becomes the text. For
			// example, "Car 1##Moving" gives title "Car 1" and text "Moving", and the marker's own
			// title is then unused.
			if (text != null && text.contains("##")) {
				title = text.substring(0, text.indexOf("##"));
				text = text.substring(text.indexOf("##") + 2);
			}
			showText(infoTitle, title);
			showText(infoText, text);
			// A negative battery passes null, which hides the line.
			showText(infoBattery, m.getBattery() >= 0 ? "Battery: " + m.getBattery() + "%" : null);
			// Each button shows only when the marker has its listener, and the button is wired to
			// that listener directly.
			showButton(btnHistory, m.btnHistoryOCL);
			showButton(btnInfo, m.btnInfoOCL);
			showButton(btnNavi, m.btnNaviOCL);
			infoWindow.setVisibility(View.VISIBLE);
		}
		// requestLayout makes onLayout re-place the window after its content changes; invalidate
		// redraws the map.
		mapView.requestLayout();
		mapView.invalidate();
	}

	private static void showText(TextView view, String text) {
		view.setText(text);
		// Null or empty text hides the line, so the window shrinks to the lines it has.
		view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private static void showButton(Button button, View.OnClickListener listener) {
		button.setOnClickListener(listener);
		button.setVisibility(listener == null ? View.GONE : View.VISIBLE);
	}

	private void onMarkerTap(Marker marker) {
		// The window opens before the marker's listener runs, so the listener can still hide or
		// change it.
		showInfoWindow(marker);
		if (marker.onMarkerClickListener != null) {
			marker.onMarkerClickListener.onMarkerClick(marker);
		}
	}

	/** Draws the map, places the info window over its marker, pans on drags and hit-tests taps. */
	private class MapView extends FrameLayout {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Maps a resource id to its drawable; a missing resource is stored as null so it is looked
		 * up once.
		 */
		private final HashMap<Integer, Drawable> icons = new HashMap<Integer, Drawable>();
		/**
		 * How far a press must move before it counts as a drag rather than a tap.
		 */
		private final int touchSlop;
		private float downX, downY, lastX, lastY;
		private boolean dragged;

		MapView(Context context) {
			super(context);
			// A FrameLayout skips onDraw unless this flag is cleared.
			setWillNotDraw(false);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			final List<LatLng> fit = pendingFit;
			if (fit != null) {
				// Posted so the fit runs after this layout pass with the new size. It is skipped
				// if pendingFit was cleared or replaced meanwhile, compared by identity.
				post(new Runnable() {
					@Override
					public void run() {
						if (pendingFit == fit) {
							fitPoints(fit);
						}
					}
				});
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (infoMarker == null || infoMarker.getPosition() == null) {
				return;
			}
			// Above the marker's icon, kept inside the view sideways
			PointF p = toScreen(infoMarker.getPosition());
			Rect icon = iconRect(infoMarker.getIcon(), infoMarker.getIconKind(), p);
			int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
			// The window is centred on the marker, then clamped to 0..width−w; a window wider than
			// the view starts at 0.
			int x = Math.max(0, Math.min(getWidth() - w, (int) p.x - w / 2));
			// The window's bottom sits on the icon's top, so a PIN keeps its tip visible.
			infoWindow.layout(x, icon.top - h, x + w, icon.top);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			canvas.drawColor(layer == 2 ? 0xFF2E4A3A : 0xFFF2EFE9);
			// Grid every 256 dp of the world, moving with the camera
			double cell = 256 * density, ws = worldSize();
			// The screen position of the world's left and top edges, reduced into 0..cell; the
			// second modulo makes negatives positive, for example −300 % 256 = −44, then +256
			// gives 212. The lines therefore stay fixed to the world as the camera pans.
			double ox = ((w / 2.0 - mercX(target.getLongitude()) * ws) % cell + cell) % cell;
			double oy = ((h / 2.0 - mercY(target.getLatitude()) * ws) % cell + cell) % cell;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(density);
			paint.setColor(layer == 2 ? 0xFF4F6F5C : 0xFFD8D2C4);
			for (double x = ox; x < w; x += cell) {
				canvas.drawLine((float) x, 0, (float) x, h, paint);
			}
			for (double y = oy; y < h; y += cell) {
				canvas.drawLine(0, (float) y, w, (float) y, paint);
			}
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			for (Polyline line : polylines) {
				// Hidden lines and lines with fewer than two points are skipped.
				if (!line.isVisible() || line.getPoints().size() < 2) {
					continue;
				}
				Path path = new Path();
				for (LatLng point : line.getPoints()) {
					PointF p = toScreen(point);
					if (path.isEmpty()) {
						path.moveTo(p.x, p.y);
					} else {
						path.lineTo(p.x, p.y);
					}
				}
				paint.setColor(line.getColor());
				// The width is in pixels and does not change with zoom or density.
				paint.setStrokeWidth(line.getWidth());
				canvas.drawPath(path, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			for (Marker m : markers) {
				if (m.getPosition() != null) {
					drawIcon(canvas, m.getIcon(), m.getIconKind(), toScreen(m.getPosition()), m.getRotation());
				}
			}
			// Moving markers draw after the static ones, so they sit on top, rotated to the
			// bearing of their segment.
			for (MovingMarker m : movingMarkers) {
				if (m.getPosition() != null) {
					drawIcon(canvas, m.getIcon(), IconKind.VEHICLE, toScreen(m.getPosition()), m.bearing());
				}
			}
		}

		private void drawIcon(Canvas canvas, int res, IconKind kind, PointF p, float rotation) {
			Rect r = iconRect(res, kind, p);
			canvas.save();
			// Rotation is about the map point, so a centred icon spins in place while a PIN swings
			// about its tip.
			canvas.rotate(rotation, p.x, p.y);
			Drawable d = icon(res);
			if (d != null) {
				d.setBounds(r);
				d.draw(canvas);
			} else {
				paint.setColor(0xFFE53935);
				// With no drawable, a red dot fills the fallback rectangle.
				canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, paint);
			}
			canvas.restore();
		}

		private Drawable icon(int res) {
			// Id 0 is never looked up and gives null, which draws the dot.
			if (res != 0 && !icons.containsKey(res)) {
				try {
					icons.put(res, getContext().getDrawable(res));
				} catch (Resources.NotFoundException e) {
					icons.put(res, null);
				}
			}
			return icons.get(res);
		}

		/** Where an icon is drawn: a PIN stands on its point, the others are centred on it. */
		private Rect iconRect(int res, IconKind kind, PointF p) {
			Drawable d = icon(res);
			// Missing drawables, and drawables without an intrinsic size, use a 16 dp square.
			int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (16 * density);
			int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (16 * density);
			int left = (int) p.x - w / 2;
			int top = kind == IconKind.PIN ? (int) p.y - h : (int) p.y - h / 2;
			return new Rect(left, top, left + w, top + h);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = e.getX();
				downY = lastY = e.getY();
				dragged = false;
				// Returning true on the down event is what makes the later move and up events
				// arrive.
				return true;
			case MotionEvent.ACTION_MOVE:
				// Measured from the down point; once set, it stays set for the whole gesture.
				if (Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) {
					dragged = true;
				}
				if (dragged) {
					double ws = worldSize();
					// The target moves against the finger in world units, so the map follows the
					// finger: a 100 px drag to the right lowers the target's x by 100/ws.
					target = unproject(mercX(target.getLongitude()) + (lastX - e.getX()) / ws,
							mercY(target.getLatitude()) + (lastY - e.getY()) / ws);
					pendingFit = null;
					refresh();
				}
				lastX = e.getX();
				lastY = e.getY();
				return true;
			case MotionEvent.ACTION_UP:
				// A gesture that never passed the slop counts as a tap.
				if (!dragged) {
					tap(e.getX(), e.getY());
				}
				return true;
			default:
				return super.onTouchEvent(e);
			}
		}

		/** The topmost marker under the tap opens; a tap on no marker closes the info window. */
		private void tap(float x, float y) {
			// An 8 dp margin around each icon widens the tap target.
			int pad = (int) (8 * density);
			// The search starts from the end of the list, which is drawn last and so sits on top.
			for (int i = markers.size() - 1; i >= 0; i--) {
				Marker m = markers.get(i);
				if (m.getPosition() == null) {
					continue;
				}
				Rect r = iconRect(m.getIcon(), m.getIconKind(), toScreen(m.getPosition()));
				r.inset(-pad, -pad);
				if (r.contains((int) x, (int) y)) {
					onMarkerTap(m);
					return;
				}
			}
			// Only the markers list is hit-tested; a tap anywhere else closes the window.
			hideInfoWindow();
		}
	}
}
