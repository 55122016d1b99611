/*
 * Signs in to the tracking service and opens DeviceTracking on success. The button posts Name,
 * Pass, LoginType and TimeZones to the "Login" method through ApiRequest, with a progress dialog,
 * and onResult reads the JSON reply. A state of 0 stores the login type, puts the reply's devices
 * in Application and selects the first device before DeviceTracking starts. Any other state, or a
 * reply without state or devices, shows login_failed and keeps this screen.
 */
package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.nmsh.R;
import com.fw.nmsh.util.ApiRequest;
import com.fw.nmsh.util.Application;
import com.fw.nmsh.util.UserSettings;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements ApiRequest.Callback {
	private EditText nameText;
	private EditText passText;
	private CheckBox deviceBox;
	/**
	 * Kept from the press so that onResult stores the type the request was sent with, not the
	 * box's state when the reply arrives.
	 */
	private int loginType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		nameText = (EditText) findViewById(R.id.editText_name);
		passText = (EditText) findViewById(R.id.editText_pass);
		deviceBox = (CheckBox) findViewById(R.id.checkBox_device);

		findViewById(R.id.button_login).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Login type 1: the name is the device IMEI and the password the device's
				loginType = deviceBox.isChecked() ? 1 : 0;
				ApiRequest apiRequest = new ApiRequest(Login.this, 0, true, "Login");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Name", nameText.getText().toString().trim());
				// Unlike the name, the password is not trimmed, so leading or trailing spaces are
				// sent as part of it.
				params.put("Pass", passText.getText().toString());
				params.put("LoginType", loginType);
				params.put("TimeZones", UserSettings.getInstance(Login.this).getTimeZone());
				apiRequest.setCallback(Login.this);
				apiRequest.execute(params);
			}
		});
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject payload = new JSONObject(result);
			// getInt and getJSONArray throw when a field is missing or of the wrong type; the
			// catch then falls through to the failure toast, as a non-zero state does.
			if (payload.getInt("state") == 0) {
				UserSettings settings = UserSettings.getInstance(this);
				settings.setLoginType(loginType);
				JSONArray devices = payload.getJSONArray("devices");
				Application.getInstance().setDeviceList(devices);
				// The first device is selected until DeviceList picks another
				if (devices.length() > 0) {
					settings.selectDevice(devices.getJSONObject(0));
				}
				startActivity(new Intent(this, DeviceTracking.class));
				// finish drops this screen so Back from tracking does not come here, and the
				// return skips the failure toast below.
				finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
	}
}
