/*
 * Shows one selected tracking device on a map next to the user's own position and refreshes it
 * from the server on a countdown. Once the activity is resumed, a background thread posts a tick
 * to countdownHandler every second. When the countdown reaches zero, requestTrackingData fires,
 * and onResult routes each reply by request id: 0 for tracking, 1 for address, 101 for command. A
 * tracking reply fills deviceInfo, then deviceUpdateHandler picks displayLocation, updates
 * distance and address, and redraws the single reused marker. The map's my-location and geocode
 * listeners feed the same handler, so myLocation, convertedLocation, displayLocation,
 * distanceToDevice and locationType are shared state that all of these paths read and write on the
 * main thread.
 */
package com.fw.nmsh.tthl.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.fw.map.CameraUpdate;
import com.fw.map.IconKind;
import com.fw.map.LatLng;
import com.fw.map.MapFragment;
import com.fw.map.MapListeners;
import com.fw.map.Marker;
import com.fw.map.util.DistanceUtil;
import com.fw.nmsh.R;
import com.fw.nmsh.model.DeviceStatus;
import com.fw.nmsh.tthl.service.Alert;
import com.fw.nmsh.util.ApiRequest;
import com.fw.nmsh.util.CourseUtil;
import com.fw.nmsh.util.UserSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements View.OnClickListener,
        Marker.OnMarkerClickListener, ApiRequest.Callback {
    /**
     * Kept in step by DrawerStateListener; the drawer is locked closed in onCreate, so the user
     * cannot swipe it open.
     */
    private boolean leftDrawerOpen = false;
    private DrawerLayout drawerLayout;
    private RelativeLayout leftDrawer;
    private TextView titleText, timeoutText;
    /**
     * Re-read from UserSettings in onCreate and again in every onResume, so returning from the
     * device list picks up a new selection.
     */
    private int deviceId = 0;
    private MapFragment mapFragment = null;
    private DeviceStatus deviceInfo;
    /**
     * Seconds between tracking requests, because the refresh thread ticks countdownHandler once a
     * second.
     */
    private int refreshInterval = 10;
    /**
     * Seconds left until the next request, shown in timeoutText; onResume and a tap on the
     * countdown set it to 1 so the next tick requests at once.
     */
    private int countdown = refreshInterval;
    /**
     * myLocation is the user's fix, convertedLocation the device fix run through
     * MapFragment.toLatLng, displayLocation whichever of the two the marker sits on, and
     * lastGeocodeLocation the last point sent for an address lookup.
     */
    private LatLng myLocation,
            displayLocation,
    convertedLocation, lastGeocodeLocation;
    /**
     * True only between onResume and onPause; the my-location listener redraws only while it is
     * set.
     */
    private boolean resumed;
    /**
     * Set when a tracking reply belongs to a different device than the cached one; the next redraw
     * then opens the info window and centres the camera once.
     */
    boolean recenterPending = false;
    private Thread refreshThread = null;
    /**
     * Metres from the user to the device. It keeps its previous value, 1000 at start, whenever
     * updateDistance returns early, and the display-location rule reads it.
     */
    double distanceToDevice = 1000;
    /**
     * locationType is the isGPS code from the last tracking reply (0 LBS, 1 GPS, 2 WIFI, as the
     * snippet labels them); deviceModel is read from UserSettings on each resume.
     */
    int locationType, deviceModel;
    private int permissionRequestCode = 1;

    @Override
    public void onMarkerClick(Marker marker) {

    }

    /**
     * One marker is created on the first redraw and reused for every later update and device; its
     * id is set only at creation.
     */
    Marker marker;

    private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            if (drawerView == leftDrawer) {
                leftDrawerOpen = true;
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            if (drawerView == leftDrawer) {
                leftDrawerOpen = false;
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor while the activity is built, so messages
     * run on the main thread; this lets the background refresh thread drive view updates safely
     * through it.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                // Example: with refreshInterval 10 the request fires on the tick that brings
                // countdown from 1 to 0, and countdown becomes 10 again before the text is
                // updated.
                countdown--;
                if (countdown <= 0) {
                    requestTrackingData();
                    countdown = refreshInterval;
                }
                timeoutText.setText(String.valueOf(countdown));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * True for the first tracking request and after a tap on the countdown; it is passed as the
     * third ApiRequest argument and cleared after each request.
     */
    private boolean firstLoad = true;
    /**
     * Rebuilds the marker from deviceInfo, convertedLocation and myLocation; any path may post an
     * empty message to it to force a full redraw.
     */
    private Handler deviceUpdateHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);

                // Recomputed from the raw device coordinates on every redraw; if the conversion
                // gives null, nothing is redrawn.
                convertedLocation = MapFragment.toLatLng(deviceInfo.latitude, deviceInfo.longitude);
                if (convertedLocation == null) {
                    return;
                }

                // loadAddress skips the lookup when the coordinates have not changed, so a redraw
                // caused by an arriving address does not start another lookup.
                loadAddress(convertedLocation);

                // Must run before the choice below, since that choice reads the distanceToDevice
                // this call refreshes.
                updateDistance();

                // Show the device's position when it is far enough away for its location type, else the user's own
                if (locationType == 0 && distanceToDevice > 500
                        || locationType == 1
                        || locationType == 2 && distanceToDevice > 200) {
                    // Example: a WIFI fix (type 2) 150 m away fails the rule, so the marker sits
                    // on the user's own position; at 250 m it sits on the device fix; a GPS fix
                    // always shows the device.
                    displayLocation = convertedLocation;
                } else {
                    displayLocation = myLocation;
                }

                // Listeners are attached only when the marker is first made; later redraws change
                // just its position, icon and texts.
                if (marker == null) {
                    marker = new Marker();
                    marker.setId("marker_" + deviceId);
                    marker.setIconKind(IconKind.DEVICE);
                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public void onMarkerClick(Marker marker) {
                            // Forces a redraw so the info window shows current data before the
                            // camera moves to the marker at zoom 16.
                            deviceUpdateHandler.sendEmptyMessage(0);

                            CameraUpdate cu = new CameraUpdate();
                            cu.setZoom(16.0f);
                            cu.setTarget(displayLocation);

                            mapFragment.moveCamera(cu);
                        }
                    });
                    marker.setBtnHistoryOCL(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(DeviceTracking.this, DeviceHistory.class));
                        }
                    });
                    marker.setBtnInfoOCL(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(DeviceTracking.this, DeviceInfo.class));
                        }
                    });
                    marker.setBtnNaviOCL(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (displayLocation == null) return;
                                Uri uri = null;
                                // Lower-cased locale string, for example zh_hk, checked by
                                // substring for both zh and hk.
                                String lang = Locale.getDefault().toString().toLowerCase();
                                if (lang.contains("zh") && lang.contains("hk")) {
                                    // For that locale, when the map type name is google, the
                                    // Google coordinates of the point are used instead of the
                                    // plain latitude and longitude.
                                    if (MapFragment.getMapTypeName().toLowerCase().equals("google")) {
                                        uri = Uri.parse("geo:" + displayLocation.getGoogleLat() + "," + displayLocation.getGoogleLng() + "?q=" + displayLocation.getGoogleLat() + "," + displayLocation.getGoogleLng());
                                    } else {
                                        uri = Uri.parse("geo:" + displayLocation.getLatitude() + "," + displayLocation.getLongitude() + "?q=" + displayLocation.getLatitude() + "," + displayLocation.getLongitude());
                                    }
                                } else {
                                    uri = Uri.parse("geo:" + displayLocation.getLatitude() + "," + displayLocation.getLongitude() + "?q=" + displayLocation.getLatitude() + "," + displayLocation.getLongitude());
                                }

                                // The geo URI carries the point both as centre and as query, so
                                // the chosen map app can drop a pin on it.
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException anfe) {

                                anfe.printStackTrace();
                            }
                        }
                    });
                }
                marker.setPosition(displayLocation);

                // The icon depends on the icon the user chose, the course parsed as an integer and
                // the status code; a non-numeric course throws and the catch drops this redraw.
                marker.setIcon(CourseUtil.getMarkerIcon(UserSettings.getInstance(DeviceTracking.this).getSelectedDeviceIcon(), Integer.parseInt(deviceInfo.courseText), deviceInfo.status));

                String status = "";
                // Status codes 0 to 4 select a label, and statusText is appended; any other code
                // leaves the status empty.
                switch (deviceInfo.status) {
                    case 1:
                        status = getResources().getString(R.string.movement) + " " + deviceInfo.statusText;
                        break;
                    case 2:
                        status = getResources().getString(R.string.stationary) + " " + deviceInfo.statusText;
                        break;
                    case 3:
                        final int MINUTES_IN_HOUR = 60;
                        final int MINUTES_IN_DAY = 60 * 24;
                        // Example: 1565 offline minutes gives 1 day, (1565 - 1440) / 60 = 2 hours
                        // and 125 - 120 = 5 minutes.
                        int offlineDays = deviceInfo.offlineMinutes / MINUTES_IN_DAY;
                        int offlineHours = (deviceInfo.offlineMinutes - offlineDays * MINUTES_IN_DAY) / MINUTES_IN_HOUR;
                        int offMinutes = deviceInfo.offlineMinutes - offlineDays * MINUTES_IN_DAY - offlineHours * MINUTES_IN_HOUR;

                        String time = "";
                        // Below one hour only minutes are shown (45 gives just the minute part);
                        // once days are non-zero, hours are shown even when they are 0.
                        if (offlineHours > 0 || offlineDays > 0) {
                            time = (offlineDays > 0 ? offlineDays + getString(R.string.day) : "") + offlineHours + getString(R.string.hour);
                        }
                        status = getResources().getString(R.string.offline) + "(" + time + offMinutes + getString(R.string.minute) + ") " + deviceInfo.statusText;
                        break;
                    case 0:
                        status = getResources().getString(R.string.notenabled) + " " + deviceInfo.statusText;
                        break;
                    case 4:
                        status = getResources().getString(R.string.arrears) + " " + deviceInfo.statusText;
                        break;
                }

                String location = "";
                // Codes outside 0 to 2 are labelled GPS here, while the display-location rule
                // treats them like a near fix and shows the user's position.
                switch (deviceInfo.locationType) {
                    case 0:
                        location = "LBS";
                        break;
                    case 1:
                        location = "GPS";
                        break;
                    case 2:
                        location = "WIFI";
                        break;
                    default:
                        location = "GPS";
                        break;
                }

                marker.setTitle(deviceInfo.deviceName);

                // Lines are joined with newlines and the speed and course share a line separated
                // by tabs; the course integer also selects the course name string.
                String snippet = getString(R.string.state) + status + "\n" + getString(R.string.speed) + ":" + deviceInfo.speed + "Km/h\t\t\t"
                        + getString(R.string.course) + ":" + getString(CourseUtil.getCourseName(Integer.parseInt(deviceInfo.courseText))) + "\n"
                        + getString(R.string.location_type) + location;
                if (deviceInfo.work != null && deviceInfo.work.length() > 0) {
                    snippet += "\t\t\t" + deviceInfo.work;
                }
                if (deviceInfo.stopped) {
                    // stopMinutes arrives as text. Example: 1500 gives 1 day, 1500 / 60 - 24 = 1
                    // hour and 1500 - 1440 - 60 = 0 minutes; hours are omitted when both days and
                    // hours are zero.
                    int stopDays = Integer.parseInt(deviceInfo.stopMinutes) / 1440;
                    int stopHours = Integer.parseInt(deviceInfo.stopMinutes) / 60 - stopDays * 24;
                    int stopMinutes = Integer.parseInt(deviceInfo.stopMinutes) - stopDays * 1440 - stopHours * 60;
                    snippet += "\n" + getString(R.string.stopTime) + (stopDays > 0 ? stopDays + getString(R.string.day) : "")
                            + (stopHours > 0 || stopDays > 0 ? stopHours + getString(R.string.hour) : "") + stopMinutes + getString(R.string.minute);
                }
                snippet += "\n" + getString(R.string.locationTime) + deviceInfo.positionTime;
                // The address is filled by either the server lookup or the map's reverse geocoder,
                // and it is cleared when the device changes or a lookup returns empty.
                if (deviceInfo.address != null) {
                    snippet += "\n" + getString(R.string.address) + ":" + deviceInfo.address;
                }
                marker.setSnippet(snippet);
                marker.setBattery(deviceInfo.battery);
                marker.setInfoWindowVisible(true);
                mapFragment.addMarker(marker);
                // Runs once per device change: it opens the info window and centres at zoom 16,
                // then clears the flag so later polls leave the camera where the user put it.
                if (recenterPending) {
                    mapFragment.showInfoWindow(marker);
                    recenterPending = false;
                    CameraUpdate cu1 = new CameraUpdate();
                    cu1.setZoom(16f);
                    cu1.setTarget(displayLocation);
                    mapFragment.moveCamera(cu1);
                }

                onLocationSettled();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Lets the locate button's command be sent from the handler rather than directly inside the
     * click callback.
     */
    private Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                sendLocateCommand();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android rejects window feature requests once content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Until the first tracking reply arrives, the LBS rule (device shown only beyond 500 m)
        // applies.
        locationType = 0;
        setContentView(R.layout.devicetracking);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);

        titleText = (TextView) findViewById(R.id.textView_Title);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                Gravity.START);
        drawerLayout.setDrawerListener(new DrawerStateListener());
        // Locked closed, so the drawer does not open by swipe; leftDrawerOpen changes only if it
        // is opened in code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        findViewById(R.id.btn_left).setOnClickListener(this);
        // Login type 1 hides the device-list button here, and the list, monitor and message items
        // further down.
        if (UserSettings.getInstance(this).getLoginType() == 1) {
            findViewById(R.id.btn_left).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_right).setOnClickListener(this);

        findViewById(R.id.textView_timeout).setOnClickListener(this);

        // The locate button is only wired and shown when the default locale string contains zh.
        if (Locale.getDefault().toString().indexOf("zh") > -1) {
            findViewById(R.id.btn_locate).setOnClickListener(this);
        } else {
            findViewById(R.id.btn_locate).setVisibility(View.GONE);
        }

        findViewById(R.id.btn_panoview).setOnClickListener(this);
        findViewById(R.id.rl_device_list).setOnClickListener(this);
        findViewById(R.id.rl_monitor).setOnClickListener(this);
        findViewById(R.id.rl_history).setOnClickListener(this);
        findViewById(R.id.rl_fence).setOnClickListener(this);
        findViewById(R.id.rl_mileage_count).setOnClickListener(this);
        findViewById(R.id.rl_tape).setOnClickListener(this);
        findViewById(R.id.rl_msg).setOnClickListener(this);
        findViewById(R.id.rl_alarm).setOnClickListener(this);
        findViewById(R.id.rl_setting).setOnClickListener(this);
        findViewById(R.id.rl_logout).setOnClickListener(this);
        findViewById(R.id.rl_device_info).setOnClickListener(this);
        findViewById(R.id.rl_pwd).setOnClickListener(this);
        findViewById(R.id.rl_dmsg).setOnClickListener(this);
        findViewById(R.id.rl_health_center).setOnClickListener(this);
        findViewById(R.id.btn_function).setOnClickListener(this);
        findViewById(R.id.btn_all).setOnClickListener(this);

        timeoutText = (TextView) findViewById(R.id.textView_timeout);

        mapFragment = MapFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.mapView, mapFragment);

        // The fragment is attached asynchronously by this commit, and the listeners below are
        // registered on the instance at once.
        transaction.commit();
        mapFragment.setMyLocationEnabled(true);
        mapFragment.setOnFMyLocationListener(new MapListeners.MyLocationListener() {
            @Override
            public void onMyLocationChanged(LatLng location) {
                // Ignore missing or near-zero fixes
                if (location == null || location.getLatitude() == 0 && location.getLongitude() == 0
                        || location.getLatitude() < 1e-8 && location.getLongitude() < 1e-8 && location.getLatitude() > -1e-8 && location.getLongitude() > -1e-8) {
                    return;
                }

                // Stored even while paused, so the newest fix is ready when the activity resumes.
                myLocation = location;

                if (resumed == false) {
                    return;
                }
                updateDistance();

                if (locationType == 0 && distanceToDevice > 500
                        || locationType == 1
                        || locationType == 2 && distanceToDevice > 200) {
                    // Compares references: if the marker already sits on the device fix, no redraw
                    // is posted and only onLocationSettled runs.
                    if (displayLocation != convertedLocation) {
                        displayLocation = convertedLocation;
                        deviceUpdateHandler.sendEmptyMessage(0);
                    } else {
                        onLocationSettled();
                    }
                } else {
                    // A near device is drawn at the user's position, so each new fix of the user
                    // moves the marker via a redraw.
                    displayLocation = myLocation;
                    deviceUpdateHandler.sendEmptyMessage(0);
                }
            }

        });


        mapFragment.setOnGeocodeListener(new MapListeners.GeocodeListener() {
            @Override
            public void onGeocode(String address) {
                // Only a non-empty address triggers a redraw; an empty one just clears the cached
                // address.
                if (address.length() > 0) {
                    deviceInfo.address = address;
                    deviceUpdateHandler.sendEmptyMessage(0);
                } else {
                    deviceInfo.address = null;
                }
            }

        });

        deviceId = UserSettings.getInstance(this).getSelectedDeviceId();

        findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom step is one level; each button disables itself at the map's limit and
                // re-enables the other.
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1);
                if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoom()) {
                    findViewById(R.id.button_zoomin).setEnabled(false);
                }
                findViewById(R.id.button_zoomout).setEnabled(true);
            }
        });

        findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1);
                if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoom()) {
                    findViewById(R.id.button_zoomout).setEnabled(false);
                }
                findViewById(R.id.button_zoomin).setEnabled(true);
            }
        });

        // At this point neither location is known yet, so this only hides the distance bar.
        updateDistance();

        findViewById(R.id.btn_watchlocat).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (displayLocation == null) {
                            return;
                        }
                        CameraUpdate cu = new CameraUpdate();
                        cu.setZoom(16.0f);
                        cu.setTarget(displayLocation);

                        mapFragment.moveCamera(cu);

                        // For device models 155 and 163, centring on the device also sends the
                        // locate command.
                        if (deviceModel == 155 || deviceModel == 163) {
                            sendLocateCommand();
                        }


                    }
                });
        findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (myLocation == null) {
                    return;
                }
                CameraUpdate cu = new CameraUpdate();
                cu.setZoom(16.0f);
                cu.setTarget(myLocation);

                mapFragment.moveCamera(cu);
            }
        });

        ((CheckBox) findViewById(R.id.checkBox_maptype))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btn,
                                                 boolean checked) {
                        // The checked state selects map type 2 on the current provider, and
                        // unchecked selects 1.
                        if (((CheckBox) findViewById(R.id.checkBox_maptype))
                                .isChecked()) {
                            mapFragment.setMapType(mapFragment.getMapProvider(), 2);
                        } else {
                            mapFragment.setMapType(mapFragment.getMapProvider(), 1);
                        }

                    }
                });

        Intent i = new Intent(this, Alert.class);
        // From Android 8 a service started from the app must use startForegroundService and
        // promote itself to the foreground soon after, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }

        if (UserSettings.getInstance(this).getLoginType() == 1) {
            findViewById(R.id.rl_device_list).setVisibility(View.GONE);
            findViewById(R.id.rl_monitor).setVisibility(View.GONE);
            findViewById(R.id.rl_msg).setVisibility(View.GONE);
        }

        // The panorama button stays visible only when the saved map type is 2.
        if (UserSettings.getInstance(this).getMapType() != 2) {
            findViewById(R.id.btn_panoview).setVisibility(View.GONE);
        }

        checkPermissions();
    }

    private void checkPermissions() {
        // Runtime permissions exist only from Android 6; earlier versions grant them at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Returns without prompting only when all five checked permissions are already granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Requests all six at once, including CALL_PHONE, under permissionRequestCode.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.VIBRATE
        }, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == permissionRequestCode) {

            }
        }
    }

    private void updateDistance() {
        // Hides the distance bar when either position is unknown or the user's latitude or
        // longitude is exactly 0 or -1.
        if (convertedLocation == null || myLocation == null || myLocation.getLatitude() == 0
                || myLocation.getLongitude() == 0 || myLocation.getLatitude() == -1 || myLocation.getLongitude() == -1) {
            findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
            return;
        }
        distanceToDevice = DistanceUtil
                .getDistance(convertedLocation.getLatitude(),
                        convertedLocation.getLongitude(),
                        myLocation.getLatitude(),
                        myLocation.getLongitude());
        // Beyond 3,000,000 m (3000 km) the distance bar is hidden.
        if (distanceToDevice <= 3000000) {

            if (distanceToDevice < 1000) {
                // Under 1000 m the exact metres are shown only when the device would be drawn at
                // its own fix by the same rule as the redraw; otherwise the bar says nearby.
                // Example: an LBS fix 400 m away shows nearby, and at 750 m it shows 750m.
                if (locationType == 0 && distanceToDevice > 500
                        || locationType == 1
                        || locationType == 2 && distanceToDevice > 200) {
                    findViewById(R.id.linearLayout_distance).setVisibility(
                            View.VISIBLE);
                    ((TextView) findViewById(R.id.textView_distance))
                            .setText(getResources().getString(
                                    R.string.distance_between_you_and_car)
                                    + " " + (int) distanceToDevice + "m");
                } else {
                    findViewById(R.id.linearLayout_distance).setVisibility(
                            View.VISIBLE);
                    ((TextView) findViewById(R.id.textView_distance))
                            .setText(R.string.nearby);
                }
            } else {
                ((TextView) findViewById(R.id.textView_distance))
                        .setText(getResources().getString(
                                R.string.distance_between_you_and_car)
                                + " " + (int) (distanceToDevice / 1000) + "km");
                findViewById(R.id.linearLayout_distance).setVisibility(
                        View.VISIBLE);
            }
        } else {
            findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
        }
    }

    /**
     * Fits both points when both are known, otherwise centres on whichever one exists at zoom 16;
     * with neither known it does nothing.
     */
    private void showAllOnMap() {
        if (myLocation != null && displayLocation != null) {
            List<LatLng> pointList = new LinkedList<LatLng>();
            pointList.add(displayLocation);
            pointList.add(myLocation);
            mapFragment.fitPoints(pointList);
        } else if (displayLocation != null) {
            CameraUpdate cu = new CameraUpdate();
            cu.setZoom(16.0f);
            cu.setTarget(displayLocation);

            mapFragment.moveCamera(cu);
        } else if (myLocation != null) {
            CameraUpdate cu = new CameraUpdate();
            cu.setZoom(16f);
            cu.setTarget(myLocation);

            mapFragment.moveCamera(cu);
        }
    }

    private void requestTrackingData() {
        // Request id 0 routes the reply to the tracking branch of onResult. firstLoad is passed
        // as true only on the first call and after a tap on the countdown, and is cleared
        // afterwards.
        ApiRequest rq = new ApiRequest(this, 0, firstLoad, "GetTracking");
        // DeviceID comes from the cached field, refreshed on each resume, with a fixed Model of 0
        // and the user's time zone, map type name and UI language.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("Model", 0);
        params.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
        params.put("MapType", MapFragment.getMapTypeName());
        params.put("Language", getResources().getConfiguration().locale.getLanguage());
        rq.setCallback(this);
        rq.execute(params);

        firstLoad = false;
    }

    private void loadAddress(LatLng location) {
        // Compares the source coordinates by value, since each redraw builds a new LatLng object
        // for the same fix.
        if (lastGeocodeLocation == null ||
                lastGeocodeLocation.getSourceLat() != location.getSourceLat() ||
                lastGeocodeLocation.getSourceLng() != location.getSourceLng()) {
            // Locales containing both zh and cn ask the server for the address (reply id 1); all
            // others use the map's reverse geocoder, whose result arrives in the geocode listener.
            if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
                ApiRequest rq = new ApiRequest(this, 1, false, "GetAddressByLatlng");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("Lat", String.valueOf(location.getSourceLat()));
                params.put("Lng", String.valueOf(location.getSourceLng()));
                params.put("MapType", MapFragment.getMapTypeName());
                params.put("Language", getResources().getConfiguration().locale.getLanguage());
                rq.setCallback(this);
                rq.execute(params);
            } else {
                mapFragment.reverseGeocode(location);
            }
        }

        // Recorded even when no lookup was made, so repeated redraws of the same fix never query
        // twice.
        lastGeocodeLocation = location;
    }


    public void onLocationSettled() {
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared first so a location fix arriving during pause is stored without redrawing.
        resumed = false;
        if (refreshThread != null) {
            // Interrupting wakes the thread from sleep with InterruptedException, which ends its
            // loop; onResume then starts a fresh thread.
            refreshThread.interrupt();
        }
        mapFragment.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        deviceId = UserSettings.getInstance(this).getSelectedDeviceId();
        // With countdown at 1, this first tick drops it to 0 and requests tracking data at once;
        // the new thread's first tick follows almost immediately.
        countdown = 1;
        countdownHandler.sendEmptyMessage(0);
        // A new thread on each resume only posts messages; all counting and requests happen on the
        // main thread in countdownHandler.
        refreshThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        countdownHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();

        mapFragment.onResume();
        deviceModel = UserSettings.getInstance(this).getSelectedDeviceModel();
        // The tape item shows for models 72, 73, 75, 76, 78 and 81 and for 150 to 199; the health
        // centre item only for 156.
        if (deviceModel == 78 || deviceModel == 72 || deviceModel == 73
                || deviceModel == 75 || deviceModel == 76
                || deviceModel >= 150 && deviceModel < 200 || deviceModel == 81) {
            findViewById(R.id.rl_tape).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_tape).setVisibility(View.GONE);
        }

        if (deviceModel == 156) {
            findViewById(R.id.rl_health_center).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_health_center).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(String method, int requestId, String result) {
        try {
            if (requestId == 0)
            {
                JSONObject obj = new JSONObject(result);
                // State 0 marks a usable reply; any other state skips the update but still posts a
                // redraw from the cached data.
                if (obj.getInt("state") == 0) {
                    if (deviceInfo == null) {
                        deviceInfo = new DeviceStatus();
                    }
                    // A reply for a newly selected device resets the name, address and status text
                    // and asks the next redraw to recentre on it.
                    if (deviceInfo.deviceId != UserSettings.getInstance(this).getSelectedDeviceId()) {
                        deviceInfo.deviceId = UserSettings.getInstance(this).getSelectedDeviceId();
                        deviceInfo.deviceName = UserSettings.getInstance(this).getSelectedDeviceName();

                        deviceInfo.address = null;
                        recenterPending = true;
                        deviceInfo.statusText = null;
                    }
                    deviceInfo.positionTime = obj.getString("positionTime");
                    deviceInfo.longitude = Double.parseDouble(obj.getString("lng"));
                    deviceInfo.latitude = Double.parseDouble(obj.getString("lat"));
                    deviceInfo.courseText = obj.getString("course");
                    deviceInfo.speed = Double.parseDouble(obj.getString("speed"));
                    deviceInfo.stopped = obj.getInt("isStop") == 1;
                    deviceInfo.locationType = obj.getInt("isGPS");
                    deviceInfo.stopMinutes = obj.getString("stm");
                    deviceInfo.offlineMinutes = obj.getInt("offtm");
                    deviceInfo.battery = obj.getInt("battery");

                    // Copied to the field that the display-location and distance rules read.
                    locationType = deviceInfo.locationType;

                    deviceInfo.statusText = "";
                    // Status may come as "code-text"
                    if (obj.getString("status").indexOf("-") >= 0) {
                        // Example: "3-abc" gives status 3 and text abc; "3-" splits to one
                        // element, so statusText stays empty.
                        String[] statusInfo = obj.getString("status").split("-");
                        deviceInfo.status = Integer.parseInt(statusInfo[0]);
                        if (statusInfo.length > 1) {
                            deviceInfo.statusText = statusInfo[1];
                        }
                    } else {
                        deviceInfo.status = obj.getInt("status");
                    }
                    if (obj.has("work")) {
                        deviceInfo.work = obj.getString("work");
                    }
                }
                // Posted for every tracking reply that parses, even one with a non-zero state.
                deviceUpdateHandler.sendEmptyMessage(0);
            } else if (requestId == 1)
            {
                // Request 1 is the server address lookup; an empty reply leaves the previous
                // address in place.
                if (result.length() > 0) {
                    deviceInfo.address = result;
                    deviceUpdateHandler.sendEmptyMessage(0);
                }
            } else if (requestId == 101) {
                // Only codes -1, -2, -3, -4 and -6 show a toast; any other reply is silent.
                if (result.equals("-1")) {
                    Toast.makeText(this, R.string.device_notexist,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("-2")) {
                    Toast.makeText(this, R.string.device_offline,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("-3")) {
                    Toast.makeText(this, R.string.command_send_failed,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("-4")) {
                    Toast.makeText(this, R.string.command_invalid,
                            Toast.LENGTH_LONG).show();
                } else if (result.equals("-6")) {
                    Toast.makeText(this, R.string.command_save_success,
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendLocateCommand() {
        // Reply id 101 routes the result to the command branch of onResult.
        ApiRequest rq = new ApiRequest(this, 101, true, "SendCommandByAPP");
        HashMap<String, Object> parms = new HashMap<String, Object>();
        parms.put("SN", "");
        // Uses the device selected in UserSettings at send time, and the model saved on the last
        // resume, sent as text.
        parms.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
        parms.put("CommandType", "CR");
        parms.put("Model", String.valueOf(deviceModel));
        parms.put("Paramter", "");
        rq.setCallback(this);
        rq.execute(parms);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_locate:
                // Posts to commandHandler, which sends the locate command.
                commandHandler.sendEmptyMessage(0);
                break;
            case R.id.btn_panoview:
                startActivity(new Intent(this, PanoView.class));
                break;
            case R.id.btn_left:
                startActivity(new Intent(this, DeviceList.class));
                break;
            case R.id.btn_right:
                startActivity(new Intent(this, CommandNew.class));
                break;
            case R.id.textView_timeout:
                // A tap on the countdown forces an immediate request, sent with firstLoad true.
                firstLoad = true;
                countdown = 1;
                countdownHandler.sendEmptyMessage(0);
                break;
            case R.id.rl_device_list:
                startActivity(new Intent(this, DeviceList.class));
                break;
            case R.id.rl_device_info:
                startActivity(new Intent(this, DeviceInfo.class));
                break;
            case R.id.rl_history:
                startActivity(new Intent(this, DeviceHistory.class));
                break;
            case R.id.rl_mileage_count:
                startActivity(new Intent(this, MileageCount.class));
                break;
            case R.id.rl_monitor:
                startActivity(new Intent(this, Monitoring.class));
                break;
            case R.id.rl_setting:
                startActivity(new Intent(this, CommandNew.class));
                break;
            case R.id.rl_msg:
                startActivity(new Intent(this, Message.class));
                break;
            case R.id.rl_dmsg:
                startActivity(new Intent(this, DeviceMessage.class));
                break;
            case R.id.rl_health_center:
                startActivity(new Intent(this, HealthCenter.class));
                break;
            case R.id.rl_fence:
                startActivity(new Intent(this, DeviceZone.class));
                break;
            case R.id.rl_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.sure_to_logout);
                builder.setTitle(R.string.notice);
                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent i = new Intent(DeviceTracking.this,
                                        Alert.class);
                                // Logging out stops the alert service, opens the login screen and
                                // finishes this activity.
                                i.setPackage(getPackageName());
                                stopService(i);
                                startActivity(new Intent(DeviceTracking.this,
                                        Login.class));
                                finish();
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                break;
            case R.id.rl_pwd:
                startActivity(new Intent(this, Password.class));
                break;
            case R.id.rl_alarm:
                startActivity(new Intent(this, AlarmSet.class));
                break;
            case R.id.rl_tape:
                // The extra from=tape tells the voice activity where it was opened from.
                Intent i = new Intent(this, VoiceComm.class);
                i.putExtra("from", "tape");
                startActivity(i);
                break;
            case R.id.btn_function:
                startActivity(new Intent(this, Home.class));
                break;
            case R.id.btn_all:
                showAllOnMap();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press opens the exit dialog; held-key repeats are ignored. Other
        // keys, such as volume, keep their usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        // Returning true for repeated back presses stops the default back handling from closing
        // the activity.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming stops the alert service and then kills the whole process, which ends every
     * activity and service running in it.
     */
    protected void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(DeviceTracking.this, Alert.class);
                        i.setPackage(getPackageName());
                        stopService(i);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

}
