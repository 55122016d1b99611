package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.nmsh.R;
import com.fw.nmsh.model.VoiceItem;
import com.fw.nmsh.util.AmrRecorder;
import com.fw.nmsh.util.ApiRequest;
import com.fw.nmsh.util.Application;
import com.fw.nmsh.util.Countdown;
import com.fw.nmsh.util.MListView;
import com.fw.nmsh.util.RecordButton;
import com.fw.nmsh.util.UserSettings;
import com.fw.nmsh.util.VoiceListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceComm extends Activity implements
		OnItemLongClickListener, Countdown.Listener, ApiRequest.Callback {

	private List<VoiceItem> voiceList = new ArrayList<VoiceItem>();
	private MListView listView;
	private VoiceListAdapter voiceAdapter;
	private TextView titleView;
	private int lastVoiceId = -1;
	private Thread refreshThread = null;
	private int pageNo = 1;
	private boolean isRefreshing = false;
	private int selectedPosition = -1; // long click position
	private ProgressDialog progressDialog;
	RecordButton recordButton;
	Button commandButton;
	Button manualRecordButton;
	Button voxButton;
	private float recordLength;
	private int commandId;
	private int retryCount;
	Countdown countDownTimer;
	Timer timer;
	int deviceModel;
	final int typeCommandSet = 6;
	final int typeCopyPath = 7;
	private int deviceIdValue;
	int recordSeconds;
	boolean uploadingLongAudio;
	String commandType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicecomm);

		Application app = (Application)getApplication();
		// In login mode 0, the model is looked up in the application's device list by the selected
		// device id. If nothing matches, deviceModel stays 0. An entry that fails to parse is
		// skipped.
		if (UserSettings.getInstance(this).getLoginType() == 0)
		{
			for (int i = 0; i < app.getDeviceList().length(); i++)
			{
				try
				{
					JSONObject o = app.getDeviceList().getJSONObject(i);
					if (UserSettings.getInstance(this).getSelectedDeviceId() == o.getInt("id"))
					{
						deviceModel = o.getInt("model");
						break;
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			deviceModel = UserSettings.getInstance(this).getSelectedDeviceModel();
		}
		Intent intent = getIntent();
		titleView = (TextView)findViewById(R.id.textView_Title);
		// A deviceId extra of -1, or no extra at all, falls back to the selected device from
		// settings. Commands use deviceIdValue, while the voice list and SendVoice requests read
		// the selected device id.
		deviceIdValue = intent.getIntExtra("deviceId", -1);
		if (deviceIdValue != -1){
			titleView.setText(intent.getStringExtra("deviceName"));
		}else{
			deviceIdValue = UserSettings.getInstance(this).getSelectedDeviceId();
			titleView.setText(UserSettings.getInstance(this).getSelectedDeviceName());
		}
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		recordButton = (RecordButton) findViewById(R.id.btn_record);
		commandButton = (Button)findViewById(R.id.btn_command);
		manualRecordButton = (Button)findViewById(R.id.btn_manual_recording);
		voxButton = (Button)findViewById(R.id.btn_vox);

		String from = intent.getStringExtra("from");
		// Models 160 and 154 use manual recording and VOX instead of push-to-talk, and load the
		// command set to learn the AMIC state.
		if (deviceModel == 160 || deviceModel == 154) {
			this.titleView.setText(R.string.tape);
			recordButton.setVisibility(View.GONE);
			commandButton.setVisibility(View.GONE);
			manualRecordButton.setVisibility(View.VISIBLE);
			voxButton.setVisibility(View.VISIBLE);
			loadCommandSet();
		}else {
			// Other models opened with from "tape" swap push-to-talk for the REC command button.
			if (!TextUtils.isEmpty(from) && from.equals("tape")) {
				this.titleView.setText(R.string.tape);
				recordButton.setVisibility(View.GONE);
				commandButton.setVisibility(View.VISIBLE);
			}		
		}
		
	
		recordButton.setAudioRecord(new AmrRecorder());
		recordButton.setOnFinish(new RecordButton.OnFinishListener() {

			@Override
			public void onFinish(String path, float seconds) {
				uploadRecording(seconds);
			}

		});
		
		commandButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendCommand("REC", "");
			}
			
		});
		
		manualRecordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The long-audio dialog opens only while the button shows the long-audio label,
				// meaning no recording or upload countdown is running, and while VOX is not "1".
				if (manualRecordButton.getText().equals(getString(R.string.long_audio)) && !voxStateText.equals("1")) {			
					showLongAudioDialog();
				}
			}
		});
		
		voxButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showVoxDialog();
			}
		});

		loadVoiceList();

		listView = (MListView) findViewById(R.id.listview);
		voiceAdapter = new VoiceListAdapter(this, voiceList);
		listView.setAdapter(voiceAdapter);
		listView.setSelection(listView.getCount() - 1);

		listView.setOnRefreshListener(new MListView.RefreshListener() {
			@Override
			public void onRefresh() {
				// The page number advances before the request. isRefreshing is read when the page
				// result arrives, to finish the refresh instead of scrolling.
				pageNo++;
				loadVoiceList();
				isRefreshing = true;
			}
		});

		listView.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
	                               long id) {
		// The list position is shifted down by one before indexing voiceList. A long click on
		// position 0 leaves selectedPosition at -1.
		selectedPosition = position - 1;
		showItemMenu();
		// Returning false does not consume the long click.
		return false;
	}

	void showItemMenu(){
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(50, 20, 50, 0);
		Button deleteButton = new Button(this);
		deleteButton.setText(R.string.del_this_audio);
		linearLayout.addView(deleteButton);
		Button copyButton = new Button(this);
		linearLayout.addView(copyButton);
		copyButton.setText(R.string.copy_recording_path);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.notice).setView(linearLayout).create();
		dialog.show();

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteVoice();
				dialog.dismiss();
			}
		});
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = voiceList.get(selectedPosition).getPath();
				convertToMp3(path);
				dialog.dismiss();
			}
		});
	}
	
	void convertToMp3(String filePath){
		ApiRequest apiRequest = new ApiRequest(this, "http://203.0.113.10:8087/VoiceAmr.asmx ", typeCopyPath, true,"Amr2MP3");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("url", filePath);
		apiRequest.setCallback(this);
		apiRequest.execute(param);
	}

	void deleteVoice(){
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		}).create();
		dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApiRequest apiRequest = new ApiRequest(VoiceComm.this, 5, true, "DelVoice");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("VoiceID", voiceList.get(selectedPosition).getVoiceId());
				apiRequest.setCallback(VoiceComm.this);
				apiRequest.execute(param);
			}
		});
		dialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	void showLongAudioDialog(){
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(50, 20, 50, 0);
		String[] data = {getString(R.string.second_30), getString(R.string.second_40), getString(R.string.second_50), getString(R.string.second_60)};
		ArrayAdapter<String> adapter = new ArrayAdapter<>(VoiceComm.this, android.R.layout.simple_spinner_item, data);
		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		linearLayout.addView(spinner);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.long_audio).setView(linearLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Spinner positions 0 to 3 map to 30, 40, 50 and 60 seconds. With no selection,
				// recordSeconds keeps its previous value.
				switch (spinner.getSelectedItemPosition())
				{
					case 0:
						recordSeconds = 30;
						break;
					case 1:
						recordSeconds = 40;
						break;
					case 2:
						recordSeconds = 50;
						break;
					case 3:
						recordSeconds = 60;
						break;
				}
				sendCommand("HANDREC", String.valueOf(recordSeconds));
			}
		});
		dialog.create();
		dialog.show();
	}
	
	void showVoxDialog(){
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(50, 20, 50, 0);
		String[] data = {getString(R.string.close), getString(R.string.open)};
		ArrayAdapter<String> adapter = new ArrayAdapter<>(VoiceComm.this, android.R.layout.simple_spinner_item, data);
		final Spinner spinner = new Spinner(this);
		spinner.setAdapter(adapter);
		linearLayout.addView(spinner);
		// voxStateText stays empty until GetCommandSet answers. Empty is shown as closed.
		if (!TextUtils.isEmpty(voxStateText)) {
			if (voxStateText.equals("1")) {
				spinner.setSelection(1);
			} else {
				spinner.setSelection(0);
			}
		} else {
			spinner.setSelection(0);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.vox).setView(linearLayout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String isOpen = "0";
				switch (spinner.getSelectedItemPosition())
				{
					case 0:
						isOpen = "0";
						break;
					case 1:
						isOpen = "1";
						break;
				}
				// The VOX state is stored before the server answers the AMIC command.
				voxStateText = isOpen;
				sendCommand("AMIC", isOpen);
			}
		});
		dialog.create();
		dialog.show();
	}
	private void uploadRecording(float recordLength) {
		this.recordLength = recordLength;
		// If the recording file cannot be read, voice stays empty and the request is still sent.
		String voice = "";
		try {
			// create file path amr
			File f1 = new File(Application.getInstance()
					.getFilesDir().getAbsolutePath()
					+ "/TestRecord/SendVoice.amr");
			// read the recording and hex-encode it
			InputStream in = new FileInputStream(f1);
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of file. Each chunk passes a count between 1 and 1024, which
			// is within what bytesToHex accepts.
			while ((bytesRead = in.read(buffer)) > 0) {
				voice += bytesToHex(buffer, bytesRead);
			}
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		ApiRequest apiRequest = new ApiRequest(this, 1, null,
				"SendVoice");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
		param.put("Type", "0");
		param.put("Voice", voice);
		// Length is truncated to whole seconds, so 3.7 s is sent as 3.
		param.put("Length", (int) recordLength);
		apiRequest.setCallback(this);
		apiRequest.execute(param);
	}

	/**
	 * This writes two lowercase hex digits per byte for the first end bytes, so 0x0A becomes "0a".
	 * It returns null for a null or empty array, and for end outside 1..bytes.length.
	 */
	public static String bytesToHex(byte[] bytes, int end) {
		StringBuilder sb = new StringBuilder("");
		if (bytes == null || bytes.length <= 0 || end <= 0
				|| end > bytes.length) {
			return null;
		}
		for (int i = 0; i < end; i++) {
			int v = bytes[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				sb.append(0);
			}
			sb.append(hv);
		}
		return sb.toString();
	}

	/**
	 * Fields are not zero-padded, so 9:07 is written as 9:7.
	 */
	private String currentTimeString() {
		Calendar cal = Calendar.getInstance();
		String year = String.valueOf(cal.get(Calendar.YEAR));
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		StringBuffer buffer = new StringBuffer();
		buffer.append(year + "-" + month + "-" + day + " " + hour + ":"
				+ minute);
		return buffer.toString();
	}

	/**
	 * load a page of older voice messages
	 */
	private void loadVoiceList() {
		final ApiRequest api = new ApiRequest(this, 0, null, "GetVoiceList");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
		param.put("PageNo", pageNo);
		param.put("PageCount", 30);
		api.setCallback(this);
		api.execute(param);
	}

	/**
	 * load voice messages newer than lastVoiceId
	 */
	private void loadNewVoice() {
		// Polling does nothing until the first page result has set lastVoiceId. An empty history
		// sets it to 0.
		if (lastVoiceId == -1) {
			return;
		}
		ApiRequest api = new ApiRequest(this, 2, false, "GetVoiceNew");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
		param.put("VoiceId", lastVoiceId);
		api.setCallback(this);
		api.execute(param);
	}

	@Override
	protected void onResume() {
		// The active device id is set only while this screen is in front. onPause resets it to 0.
		UserSettings.getInstance(this).setActiveDeviceId(deviceIdValue);
		// Every 5000 ms this thread posts to refreshHandler, so loadNewVoice runs on the handler's
		// thread. Interrupting it in onPause ends the loop through InterruptedException. Each
		// onResume starts a new thread.
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						refreshHandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
		super.onResume();
	}

	private Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				loadNewVoice();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The progress dialog is opened and closed through main-thread handlers, so the timer thread
	 * can request the dismissal.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(VoiceComm.this);
				progressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void sendCommand(String command, String parameter) {
		commandType = command;
		ApiRequest apiRequest = new ApiRequest(this, 3, true, "SendCommandByAPP");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("SN", "");
		param.put("DeviceID", deviceIdValue);
		param.put("CommandType", command);
		param.put("Model", 0);
		param.put("Paramter", parameter);
		apiRequest.setCallback(this);
		apiRequest.execute(param);
	}

	private Handler sendCommandHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				ApiRequest api = new ApiRequest(VoiceComm.this, 4, false, "GetResponse");
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put("CommandID", commandId);
				param.put("TimeZones", UserSettings.getInstance(VoiceComm.this).getTimeZone());
				api.setCallback(VoiceComm.this);
				api.execute(param);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		UserSettings.getInstance(this).setActiveDeviceId(0);
		if (refreshThread != null)
			refreshThread.interrupt();

		voiceAdapter.release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void loadCommandSet(){
		ApiRequest apiRequest = new ApiRequest(VoiceComm.this, typeCommandSet, true, "GetCommandSet");
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("DeviceID", deviceIdValue);
		apiRequest.setCallback(VoiceComm.this);
		apiRequest.execute(param);
	}


	/**
	 * This dispatches on the tag given to each ApiRequest: 0 is a history page, 1 is a sent voice,
	 * 2 is new voices, 3 is a sent command, 4 is a command response, 5 is a delete, 6 is the
	 * command set, and 7 is the copied path.
	 */
	@Override
	public void onResult(final String method, final int tag, final String response) {
		try {
			if (tag == 0) {
				final JSONObject result = new JSONObject(response);
				int state = result.getInt("state");
				if (state == 0) {
					JSONArray array = result.getJSONArray("arr");
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = array.getJSONObject(i);
						VoiceItem voice = new VoiceItem();
						voice.setVoiceId(data.getString("VoiceId"));
						// Only the first element of the first non-empty page becomes lastVoiceId.
						// Later pages leave it unchanged because the list is no longer empty.
						if (voiceList.size() == 0)
							lastVoiceId = Integer.parseInt(voice.getVoiceId());
						voice.setPath(data.getString("Path"));
						voice.setCreateTime(data.getString("CreateTime"));
						// The length gets a trailing double quote as a seconds mark. The locally
						// added item gets one too.
						voice.setLength(data.getString("Length") + "\"");
						if (data.getString("Source").equals("1"))
							voice.setOutgoing(false);
						else
							voice.setOutgoing(true);

						if (data.getInt("HaveRead") == 1)
							voice.setRead(true);
						if (voiceList.size() == 0)
							lastVoiceId = Integer.parseInt(voice.getVoiceId());
						// Each item is pushed to the front, so a page appears in reverse of the
						// server order, above everything already listed.
						voiceList.add(0, voice);
					}

					voiceAdapter.notifyDataSetChanged();
					// After a pull-to-refresh, the view stays where it is. After a normal load, it
					// scrolls to the newest item at the bottom.
					if (isRefreshing) {
						listView.onRefreshComplete();
						isRefreshing = false;
					} else
						listView.setSelection(listView.getCount() - 1);
				} else if (state == 2002) {
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
							.show();
					if (isRefreshing) {
						listView.onRefreshComplete();
						isRefreshing = false;
					}
					// Setting 0 on an empty history lets loadNewVoice start polling.
					if (lastVoiceId == -1)
						lastVoiceId = 0;
				}
			} else if (tag == 2) {
				JSONObject result = new JSONObject(response);
				if (result.getInt("state") == 0) {
					JSONArray array = result.getJSONArray("arr");
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = array.getJSONObject(i);
						VoiceItem voice = new VoiceItem();
						voice.setVoiceId(data.getString("VoiceId"));
						voice.setPath(data.getString("Path"));
						voice.setCreateTime(data.getString("CreateTime"));
						if (data.getString("Source").equals("1"))
							voice.setOutgoing(false);
						else
							voice.setOutgoing(true);
						voice.setLength(data.getString("Length") + "\"");

						// New voices are appended, and lastVoiceId ends at the last id in the
						// array, which the next GetVoiceNew request starts from.
						lastVoiceId = Integer.parseInt(voice.getVoiceId());

						voiceList.add(voice);
					}

					voiceAdapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);

					// A voice arriving while a long recording uploads replaces the upload
					// countdown with a short one in stateLongAudio, which restores the button
					// label.
					if (uploadingLongAudio)
					{
						if (countDownTimer != null)
						{
							countDownTimer.cancel();
						}
						uploadingLongAudio = false;
						countDownTimer = new Countdown(3, 1000);
						countDownTimer.setState(stateLongAudio);
						countDownTimer.setListener(this);
						countDownTimer.start();
					}
				}
			} else if (tag == 1) {
				JSONObject result = new JSONObject(response);
				if (result.getInt("state") == 0) {
					VoiceItem voice = new VoiceItem();
					// The id of a sent voice is made locally as one more than the last listed id,
					// or lastVoiceId+1 when the list is empty. It is not taken from the server.
					if (voiceList.size() != 0)
						voice.setVoiceId(String.valueOf(Integer
								.valueOf(
										voiceList.get(voiceList.size() - 1)
												.getVoiceId()).intValue() + 1));
					else
						voice.setVoiceId(String.valueOf(lastVoiceId + 1));
					voice.setCreateTime(currentTimeString());
					voice.setPath(result.getString("Path"));
					voice.setOutgoing(true);
					voice.setLength((int) recordLength + "\"");
					voiceList.add(voice);
					voiceAdapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				}
			} else if (tag == 3) {
				// SendCommandByAPP answers with a negative code on failure. Any other answer is
				// parsed as the command id and used to poll GetResponse.
				if (response.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist,
							Toast.LENGTH_LONG).show();
				} else if (response.equals("-2")) {
					Toast.makeText(this, R.string.device_offline,
							Toast.LENGTH_LONG).show();
				} else if (response.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed,
							Toast.LENGTH_LONG).show();
				} else if (response.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid,
							Toast.LENGTH_LONG).show();
				} else if (response.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG)
							.show();
				} else if (response.equals("-6")) {
					Toast.makeText(this, R.string.command_save_success, Toast.LENGTH_LONG)
							.show();
				}else if (commandType.equals("HANDREC")) {
					// HANDREC does not poll for a device response. It starts the recording
					// countdown with recordSeconds*1000, for example 30000 with a 1000 step for 30
					// s.
					int totalMillis = recordSeconds * 1000;
					countDownTimer = new Countdown(totalMillis, 1000);
					countDownTimer.setState(stateRecording);
					countDownTimer.setListener(this);
					countDownTimer.start();
					manualRecordButton.setText(R.string.recording);
				}else{
					showProgressHandler.sendEmptyMessage(0);
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					timer = new Timer();
					// This is a fallback after 50000 ms. It shows the timeout toast only if the
					// dialog is still open, because dismissProgressHandler nulls progressDialog.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The toast and the timer field belong to the main thread, so the
							// timeout is handled there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										Toast.makeText(VoiceComm.this,
												R.string.commandsendtimeout,
												Toast.LENGTH_LONG).show();
										dismissProgressHandler.sendEmptyMessage(0);
									}
									timer.cancel();
									timer.purge();
									timer = null;
								}
							});
						}
					}, 50000);
					retryCount = 0;
					commandId = Integer.parseInt(response);
					sendCommandHandler.sendEmptyMessage(0);
				}
			} else if (tag == 4) {
				JSONObject result = new JSONObject(response);
				int state = result.getInt("state");
				if (state == 0) {
					if (result.getInt("isResponse") == 0) {
						// This allows up to three retries 5000 ms apart, so four GetResponse
						// requests in all, before it reports a timeout and closes the progress
						// dialog.
						if (retryCount < 3) {
							retryCount++;
							sendCommandHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							Toast.makeText(this, R.string.commandsendtimeout,
									Toast.LENGTH_LONG).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(this, R.string.commandsendsuccess,
								Toast.LENGTH_LONG).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror,
							Toast.LENGTH_LONG).show();
				}
			} else if (tag == 5) {
				// "1" removes the item at selectedPosition and "0" reports failure. Any other
				// answer changes nothing.
				if (Integer.parseInt(response) == 1){
						voiceAdapter.removeItem(selectedPosition);
					selectedPosition = -1;
					voiceAdapter.notifyDataSetChanged();
				} else if (Integer.parseInt(response) == 0) {
					Toast.makeText(VoiceComm.this, getResources().getString(R.string.deleteFailed), Toast.LENGTH_SHORT).show();
				}
			}else if (tag == typeCommandSet)
			{
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.getInt("Code") == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("List");
					int count = jsonArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject temp = jsonArray.getJSONObject(i);
						// The first AMIC entry sets the VOX state, and the rest of the list is
						// ignored.
						if (temp.getString("Command").equals("AMIC")){
								voxStateText = temp.getString("Value");
							break;
						}
					}
				}
			}else if (tag == typeCopyPath) {
				// An empty answer is treated as a failed copy.
				if (!TextUtils.isEmpty(response)) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(response);
					Toast.makeText(VoiceComm.this, R.string.successful_copy, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(VoiceComm.this, R.string.failed_copy, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRecordStateChanged(int state) {
		if (state == stateRecording)
		{
			uploadingLongAudio = true;
			if (countDownTimer != null)
			{
				countDownTimer.cancel();
			}
			uploadPercent = 0;
			// Upload time is derived from recordSeconds with integer division before scaling. For
			// 30 s this is 270/60 = 4, then 4*2*1000*3 = 24000. For 40 it is 36000, for 50 it is
			// 42000 (7.5 truncates to 7), and for 60 it is 54000.
			int totalMillis = (recordSeconds * 9 / 60) * 2 * 1000 * 3;
			// The step is one ninetieth of the total, for example 24000/90 = 266 for 30 s, so
			// onRecordProgress ticks about 90 times and uploadPercent climbs to roughly 90.
			countDownTimer = new Countdown(totalMillis, totalMillis / 90);
			countDownTimer.setState(stateUploading);
			countDownTimer.setListener(this);
			countDownTimer.start();
			manualRecordButton.setText(R.string.recording_upload);
		}
		else if (state == stateUploading)
		{
			if (countDownTimer != null)
			{
				countDownTimer.cancel();
			}
			countDownTimer = new Countdown(20000, 1000);
			countDownTimer.setState(stateFinishing);
			countDownTimer.setListener(this);
			countDownTimer.start();
		}
		else if (state == stateFinishing)
		{
			uploadingLongAudio = false;
			manualRecordButton.setText(R.string.long_audio);
		}
		else if (state == stateLongAudio)
		{
			manualRecordButton.setText(R.string.long_audio);
		}
	}

	@Override
	public void onRecordProgress(int state, long millisUntilFinished) {
		if (state == stateUploading)
		{
			uploadPercent++;
			manualRecordButton.setText(getString(R.string.recording_upload) + " " + uploadPercent + "%");
		}
	}

	/**
	 * Countdown states of the long-audio flow, which run in order: recording, then uploading, then
	 * finishing. stateLongAudio is only started when a new voice arrives while uploadingLongAudio
	 * is set, and it resets the button label.
	 */
	int stateRecording = 1;
	int stateUploading = 2;
	int stateFinishing = 3;
	int stateLongAudio = 4;
	int uploadPercent = 0;
	String voxStateText = "";
}
