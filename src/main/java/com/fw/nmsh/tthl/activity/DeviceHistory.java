/*
 * Lets the user pick a time range and opens DeviceHistoryView3 with it. onCreate fills the range
 * from today's midnight to now. The query button passes the trimmed texts and the LBS box as the
 * extras "start", "end" and "showlbs".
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

import com.fw.nmsh.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceHistory extends Activity {
	private EditText startText;
	private EditText endText;
	private CheckBox lbsBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistory);

		startText = (EditText) findViewById(R.id.editText_start);
		endText = (EditText) findViewById(R.id.editText_end);
		lbsBox = (CheckBox) findViewById(R.id.checkBox_lbs);

		// today from midnight until now
		Date now = new Date();
		// Locale.US keeps ASCII digits whatever the phone's language. Only the date part is
		// formatted, so at 14:05 on a day the start reads that day plus " 00:00:00".
		startText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + " 00:00:00");
		endText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));

		findViewById(R.id.button_query).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DeviceHistory.this, DeviceHistoryView3.class);
				// The texts are trimmed but never parsed, so a malformed time reaches
				// DeviceHistoryView3 as typed.
				intent.putExtra("start", startText.getText().toString().trim());
				intent.putExtra("end", endText.getText().toString().trim());
				intent.putExtra("showlbs", lbsBox.isChecked());
				startActivity(intent);
			}
		});
	}
}
