/*
 * Lists the devices that Login stored in Application; a tap makes that device the selected one in
 * UserSettings and closes the screen. List rows and the devices array share positions, which is
 * how onItemClick maps a row back to its JSON object.
 */
package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fw.nmsh.R;
import com.fw.nmsh.util.Application;
import com.fw.nmsh.util.UserSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceList extends Activity implements OnItemClickListener {
	private JSONArray devices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);

		devices = Application.getInstance().getDeviceList();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < devices.length(); i++) {
			// optString gives "" for a device without a name, so the row still exists and
			// positions keep matching the array.
			names.add(devices.optJSONObject(i).optString("name"));
		}
		ListView listView = (ListView) findViewById(R.id.listView_device);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// DeviceTracking reads the selection again in onResume
		try {
			// selectDevice needs id, name, model and icon. If one is missing, the JSONException is
			// logged, the earlier selection stays stored and the screen still closes.
			UserSettings.getInstance(this).selectDevice(devices.getJSONObject(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finish();
	}
}
