/*
 * Checks DeviceTracking's buttons, drawer rows and marker info window, and the screens they open.
 * It checks which rows are shown for each login type and device model, and that logout and exit
 * stop the Alert service. Helpers consume the next started activity or stopped service, so each
 * assertion sees only the action just made. confirm presses the positive button of the latest
 * dialog and runs the main looper so its queued work completes.
 */
package com.fw.nmsh.tthl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import com.fw.map.MapFragment;
import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;
import com.fw.nmsh.tthl.service.Alert;
import com.fw.nmsh.util.UserSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class NavigationTest extends ServerTest {

	private static void assertOpened(Activity from, Class<?> screen) {
		// getNextStartedActivity removes the intent, so successive checks do not see older starts.
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the dialog button before the caller checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertAlertStopped() {
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(Alert.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void buttonsDrawerRowsAndInfoWindowOpenTheirScreens() throws Exception {
		loggedIn(0, 0);
		DeviceTracking tracking = Robolectric.buildActivity(DeviceTracking.class).setup().get();
		// views and screens are parallel arrays; several views lead to the same screen, such as
		// btn_right and rl_setting to CommandNew.
		int[] views = {R.id.btn_left, R.id.btn_right, R.id.btn_function, R.id.btn_panoview, R.id.rl_device_list, R.id.rl_monitor,
				R.id.rl_history, R.id.rl_fence, R.id.rl_mileage_count, R.id.rl_health_center, R.id.rl_msg, R.id.rl_dmsg,
				R.id.rl_device_info, R.id.rl_setting, R.id.rl_alarm, R.id.rl_pwd, R.id.rl_tape};
		Class<?>[] screens = {DeviceList.class, CommandNew.class, Home.class, PanoView.class, DeviceList.class, Monitoring.class,
				DeviceHistory.class, DeviceZone.class, MileageCount.class, HealthCenter.class, Message.class, DeviceMessage.class,
				DeviceInfo.class, CommandNew.class, AlarmSet.class, Password.class, VoiceComm.class};
		for (int i = 0; i < views.length; i++) {
			tracking.findViewById(views[i]).performClick();
			assertOpened(tracking, screens[i]);
		}
		// The tape row also tells VoiceComm where it came from through the "from" extra.
		tracking.findViewById(R.id.rl_tape).performClick();
		assertEquals("tape", shadowOf(tracking).getNextStartedActivity().getStringExtra("from"));

		// the first tracking reply shows the marker with its info window open
		MapFragment map = (MapFragment) tracking.getFragmentManager().findFragmentById(R.id.mapView);
		waitFor(() -> !map.getMarkers().isEmpty());
		View window = map.getView();
		// The info window's buttons are found by tag within the map fragment's view.
		assertTrue(window.findViewWithTag("history").isShown());
		window.findViewWithTag("history").performClick();
		assertOpened(tracking, DeviceHistory.class);
		window.findViewWithTag("info").performClick();
		assertOpened(tracking, DeviceInfo.class);
		window.findViewWithTag("navi").performClick();
		Intent navi = shadowOf(tracking).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navi.getAction());
		// Navigation opens a geo: URI at the device's position, which is also the query.
		assertEquals("geo:22.558,114.08?q=22.558,114.08", navi.getDataString());
	}

	/** Visibility of the rows tape, health centre and the account-only views: v shown, - gone. */
	private String rows(int loginType, int device, int model) throws Exception {
		loggedIn(loginType, device);
		if (model > 0) {
			// Overrides the selected device with a JSON object, so only the model changes.
			UserSettings.getInstance(RuntimeEnvironment.getApplication()).selectDevice(new JSONObject("{id:102,name:Watch,icon:1,model:" + model + "}"));
		}
		ActivityController<DeviceTracking> controller = Robolectric.buildActivity(DeviceTracking.class).setup();
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] {R.id.rl_tape, R.id.rl_health_center, R.id.btn_left, R.id.rl_device_list, R.id.rl_monitor, R.id.rl_msg}) {
			sb.append(controller.get().findViewById(id).getVisibility() == View.VISIBLE ? 'v' : '-');
		}
		// Pausing leaves the activity in the background before the next call builds another one.
		controller.pause();
		return sb.toString();
	}

	@Test
	public void rowsHiddenByModelAndLoginType() throws Exception {
		// Account login on device 0: the tape and health centre rows are hidden.
		assertEquals("--vvvv", rows(0, 0, 0));
		// Device index 2's model (72) shows the tape row.
		assertEquals("v-vvvv", rows(0, 2, 0));		// 72
		assertEquals("v-vvvv", rows(0, 1, 0));		// 154
		// Model 156 also shows the health centre row.
		assertEquals("vvvvvv", rows(0, 1, 156));
		// Login by device hides all six views.
		assertEquals("------", rows(1, 0, 0));
	}

	@Test
	public void logoutAndExitStopAlert() throws Exception {
		loggedIn(0, 0);
		DeviceTracking tracking = Robolectric.buildActivity(DeviceTracking.class).setup().get();
		tracking.findViewById(R.id.rl_logout).performClick();
		confirm();
		assertAlertStopped();
		assertOpened(tracking, Login.class);
		assertTrue(tracking.isFinishing());

		// back key: the exit dialog, then Alert stopped and the process asked to end; other keys
		// are left to their usual handling
		DeviceTracking exiting = Robolectric.buildActivity(DeviceTracking.class).setup().get();
		// dispatchKeyEvent returns false for keys other than back.
		assertFalse(exiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		exiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key only shows the dialog; the process ends only after the confirmation.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		confirm();
		assertAlertStopped();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		Home home = Robolectric.buildActivity(Home.class).setup().get();
		HomeTest.item(home, R.string.logout).performClick();
		confirm();
		assertAlertStopped();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The Login screen starts in a new task that replaces the old one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertTrue(home.isFinishing());
	}
}
