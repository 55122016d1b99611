/*
 * Drives the Login form to log in by account and by device and to try a wrong password. It then
 * checks the activity that was started and what UserSettings and Application hold afterwards.
 */
package com.fw.nmsh.tthl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;
import com.fw.nmsh.util.Application;
import com.fw.nmsh.util.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in by account or by device; a wrong password. */
public class LoginTest extends ServerTest {

	/** Fills the form, taps the button and returns the activity started, null when none. */
	private Intent logIn(Login login, String name, String pass, boolean byDevice) throws InterruptedException {
		((EditText) login.findViewById(R.id.editText_name)).setText(name);
		((EditText) login.findViewById(R.id.editText_pass)).setText(pass);
		((CheckBox) login.findViewById(R.id.checkBox_device)).setChecked(byDevice);
		// Login works asynchronously, so success shows as the form finishing and failure as a
		// toast.
		login.findViewById(R.id.button_login).performClick();
		waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		// Returns null when the login failed and nothing was started.
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void accountLoginOpensTrackingWithTheFirstDevice() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// The name has surrounding spaces and still logs in.
		Intent next = logIn(login, " demo ", "123456", false);
		assertEquals(DeviceTracking.class.getName(), next.getComponent().getClassName());
		UserSettings settings = UserSettings.getInstance(login);
		assertEquals(0, settings.getLoginType());
		assertEquals(101, settings.getSelectedDeviceId());
		assertEquals("Car", settings.getSelectedDeviceName());
		// The account's full device list is stored, and the first device is selected.
		assertEquals(5, Application.getInstance().getDeviceList().length());
	}

	@Test
	public void deviceLoginSelectsThatDevice() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Logging in by device uses the device's number as the name and selects that device,
		// including its model and icon.
		Intent next = logIn(login, "356000000000102", "123456", true);
		assertEquals(DeviceTracking.class.getName(), next.getComponent().getClassName());
		UserSettings settings = UserSettings.getInstance(login);
		assertEquals(1, settings.getLoginType());
		assertEquals(102, settings.getSelectedDeviceId());
		assertEquals(154, settings.getSelectedDeviceModel());
		assertEquals(1, settings.getSelectedDeviceIcon());
	}

	@Test
	public void wrongPasswordStaysWithAToast() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Nothing is started, the form stays open, and the failure toast is shown.
		assertNull(logIn(login, "demo", "654321", false));
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
	}
}
