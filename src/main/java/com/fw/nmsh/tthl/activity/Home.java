/*
 * Shows the home screen for the selected device: a grid of menu tiles laid out four per row on the
 * pages of a ViewFlipper, a title showing the device's status, and a tappable alarm banner.
 * onCreate inflates both pages and starts the Alert service. Each onResume works out the device
 * model, rebuilds the grid through buildMenu, then posts to statusHandler, which sends one
 * GetDeviceStatus request. That request's reply comes back to onResult, which writes the title and
 * shows or hides the banner. Horizontal flings switch pages; the logout tile stops the Alert
 * service and clears the task down to Login.
 */
package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.nmsh.R;
import com.fw.nmsh.model.MenuItem;
import com.fw.nmsh.tthl.service.Alert;
import com.fw.nmsh.util.Application;
import com.fw.nmsh.util.ApiRequest;
import com.fw.nmsh.util.UserSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own gesture listener and its own callback for status requests, so both touch
 * handling and status replies come back to methods of this class.
 */
public class Home extends Activity implements OnGestureListener, ApiRequest.Callback {
	LinearLayout leftPage;
	LinearLayout rightPage;

	TextView titleView;
	LinearLayout alarmLayout;
	TextView alarmText;

	/**
	 * Set in onResume before buildMenu runs; it decides whether the recording tile is added.
	 */
	private int deviceModel;
	private GestureDetector gestureDetector;
	private ViewFlipper flipper;
	/**
	 * Refilled from scratch by every buildMenu call; list order is grid order, left to right and
	 * then top to bottom.
	 */
	private List<MenuItem> menuItems;

	private Thread thread = null;
	/**
	 * Each message, whatever its content, starts one GetDeviceStatus request whose reply goes to
	 * onResult, because the callback is this activity.
	 */
	private Handler statusHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try{
				super.handleMessage(msg);
				// The tag passed here is 0, and onResult ignores the tag, so every status reply is
				// handled the same way.
				ApiRequest apiRequest = new ApiRequest(Home.this,0,null, "GetDeviceStatus");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", UserSettings.getInstance(Home.this).getSelectedDeviceId());//设置用户选中的设备id
				params.put("TimeZones", UserSettings.getInstance(Home.this).getTimeZone());
				params.put("FilterWarn", UserSettings.getInstance(Home.this).getFilterWarn());
				// Sends the locale's language code, for example "en".
				params.put("Language", getResources().getConfiguration().locale.getLanguage());
				apiRequest.setCallback(Home.this);
				apiRequest.execute(params);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws when
		// it is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		// Login type 1 hides the message button; its listener is still attached but cannot be
		// reached while the view is gone.
		if(UserSettings.getInstance(this).getLoginType()==1)
			findViewById(R.id.button_right).setVisibility(View.GONE);

		findViewById(R.id.button_right).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, Message.class);
				Home.this.startActivity(intent);
			}
		});

		// Only onFling and onDown do real work among this activity's gesture callbacks; the others
		// return false or do nothing.
		gestureDetector = new GestureDetector(this);
		titleView = (TextView) findViewById(R.id.textView_Title);
		alarmLayout=(LinearLayout)findViewById(R.id.linearlayout_alarm);
		// The banner stays hidden until onResult receives a non-empty warnTxt.
		alarmLayout.setVisibility(View.GONE);
		alarmText=(TextView)findViewById(R.id.textView_alarm);

		findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceMessage.class);
				Home.this.startActivity(intent);
			}
		});

		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// Both pages are inflated with no parent; buildMenu attaches them to the flipper on each
		// resume, so they must already exist before onResume.
		leftPage = (LinearLayout) getLayoutInflater().inflate(R.layout.home_left, null);
		rightPage = (LinearLayout) getLayoutInflater().inflate(R.layout.home_right, null);

		menuItems = new LinkedList<MenuItem>();
		// Started on every onCreate; only the logout confirmation stops it.
		Intent intent = new Intent(this, Alert.class);
		intent.setPackage(this.getPackageName());
		startService(intent);  //启动后台服务Alert
	}

	/**
	 * Rounds dp times screen density to the nearest pixel, e.g. 10dp at density 1.5 gives
	 * 10*1.5+0.5 = 15.5, truncated to 15px.
	 */
	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5F);
	}

	/**
	 * Appends, so the order of the calls in buildMenu is the order of the tiles on screen.
	 */
	private void addMenuItem(int resImgId, int resNameId, OnClickListener listener) {
		MenuItem menuItem = new MenuItem();
		menuItem.iconRes = resImgId;
		menuItem.labelRes = resNameId;
		menuItem.listener = listener;
		menuItems.add(menuItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Application app = (Application) getApplication();

		// For login type 0 the model is looked up in the app's device list by the selected id;
		// otherwise it comes straight from settings. If no id matches, deviceModel keeps its
		// earlier value, which is 0 on the first resume.
		if(UserSettings.getInstance(this).getLoginType()==0){
			for (int i = 0; i < app.getDeviceList().length(); i++) {
				try{
					JSONObject device = app.getDeviceList().getJSONObject(i);
					// A bad entry throws a JSONException that is caught inside the loop, so the
					// search moves on to the next device.
					if(UserSettings.getInstance(this).getSelectedDeviceId()==device.getInt("id")){
						deviceModel = device.getInt("model");
						break;
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}else{
			deviceModel = UserSettings.getInstance(this).getSelectedDeviceModel();
		}


		// The order matters: buildMenu reads deviceModel, so the model must be resolved first.
		buildMenu();
		// Only queues the message; the status request is sent after onResume returns.
		statusHandler.sendEmptyMessage(0);
	}

	private void buildMenu() {
		// Without clearing, every resume would append a second copy of all the tiles.
		menuItems.clear();

		this.addMenuItem(R.drawable.btn_history, R.string.History, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceHistory.class);
				Home.this.startActivity(intent);
			}
		});

		addMenuItem(R.drawable.btn_fence, R.string.Electronic, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceZone.class);
				Home.this.startActivity(intent);
			}
		});

		// The monitoring tile exists only for login type 0.
		if(UserSettings.getInstance(this).getLoginType()==0)
			addMenuItem(R.drawable.btn_monitor, R.string.Monitoring, new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(Home.this, Monitoring.class);
					Home.this.startActivity(intent);
				}
			});

		addMenuItem(R.drawable.btn_command, R.string.Command, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, CommandNew.class);
				Home.this.startActivity(intent);
			}
		});

		addMenuItem(R.drawable.btn_devicemess, R.string.DeviceMessage,  new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceMessage.class);
				Home.this.startActivity(intent);
			}
		});

		addMenuItem(R.drawable.btn_deviceinfo, R.string.deviceinfo, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceInfo.class);
				Home.this.startActivity(intent);
			}
		});

		addMenuItem(R.drawable.btn_mileage, R.string.mileage_count, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, MileageCount.class);
				Home.this.startActivity(intent);
			}
		});


		// The recording tile appears only for these exact model values and for models from 150 to
		// 199.
		if (deviceModel == 72 || deviceModel == 73 || deviceModel == 75 || deviceModel == 76 || deviceModel == 78 || (deviceModel >= 150 && deviceModel < 200) || deviceModel == 81) {
			addMenuItem(R.drawable.btn_recording, R.string.tape,new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Home.this, VoiceComm.class);
					intent.putExtra("from", "tape");
					Home.this.startActivity(intent);
				}
			});

		}

		addMenuItem(R.drawable.btn_netcard, R.string.iot_card,new OnClickListener() {
			public void onClick(View v) {
				//iot_card
				ApiRequest apiRequest = new ApiRequest(Home.this, 0,true, "GetUrlByDevice");
				HashMap<String,Object> params = new HashMap<String,Object>();
				params.put("DeviceID", UserSettings.getInstance(Home.this).getSelectedDeviceId());

				apiRequest.setCallback(new ApiRequest.Callback(){

					@Override
					public void onResult(String request, int tag, String result) {
						try {
							JSONObject payload = new JSONObject(result);
							// A page opens only when state is 0 and UrlSIM is non-empty; a missing
							// key throws and is caught, so the tap then does nothing.
							if (payload.getInt("state") == 0) {
								if(payload.getString("UrlSIM").length()>0){
									Intent intent = new Intent(Home.this,CommandWeb.class);
									intent.putExtra("url", payload.getString("UrlSIM"));
									intent.putExtra("title", getResources().getString(R.string.iot_card));

									startActivity(intent);
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}

				});

				apiRequest.execute(params);
			}
		});




		addMenuItem(R.drawable.btn_alarm, R.string.AlarmSetting, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, AlarmSet.class);
				Home.this.startActivity(intent);
			}
		});

		addMenuItem(R.drawable.btn_modifypass, R.string.change_password, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, Password.class);
				Home.this.startActivity(intent);
			}
		});

		addMenuItem(R.drawable.btn_logout, R.string.logout, new OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new Builder(Home.this);
				builder.setMessage(R.string.sure_to_logout);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Home.this, Alert.class);
						intent.setPackage(Home.this.getPackageName());
						stopService(intent);  //停止后台服务Alert
						Intent intent1 = new Intent();
						intent1.setClass(Home.this, Login.class);
						// NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
						// Login cannot return here.
						intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						Home.this.startActivity(intent1);
						Home.this.finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}

		});

		// pad the menu with empty cells so every row has four entries
		while(menuItems.size()%4!=0){
			// For example, 10 tiles get two blank entries, giving 12 entries in three full rows.
			MenuItem menuItem = new MenuItem();
			menuItems.add(menuItem);
		}

        // The labelRes check further down draws entries whose labelRes is 0 as blank spacer cells.
        TableLayout tableLayout = (TableLayout) leftPage.findViewById(R.id.home_tableLayout_left);
		tableLayout.removeAllViews();
		// Clearing the flipper before re-adding the left page keeps a rebuild from stacking
		// duplicate pages.
		flipper.removeAllViews();
		flipper.addView(leftPage);

		// A second page is added only past twelve entries, that is, beyond three rows.
		if(menuItems.size()>12){
			flipper.addView(rightPage);
		}

		TableRow tableRow = null;
		for (int i = 0; i < menuItems.size(); i++) {
			MenuItem item = menuItems.get(i);
			// items beyond the first twelve go to the second page
			if (i == 12) {
				tableLayout = (TableLayout) rightPage.findViewById(R.id.home_tableLayout_right);
			}

			// A new row starts every four items. Rows after the first get a 10dp top margin,
			// except at i == 12, which starts the right page. For example, i=4 gives a margin and
			// i=12 does not.
			if(i % 4==0){
				tableRow = new TableRow(this);
				TableLayout.LayoutParams paramTableRow = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				paramTableRow.weight = 1F;
				// i/4 is 0 only for the very first row, so that row never gets a top margin.
				if ((i / 4) > 0 && i != 12) {
					paramTableRow.setMargins(0, dpToPx(this,  10F), 0, 0);
				}
				tableRow.setLayoutParams(paramTableRow);
				tableLayout.addView(tableRow);
			}

            LinearLayout linearLayout=new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
            TableRow.LayoutParams paramLinearLayout=new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
            paramLinearLayout.weight=1F;
            linearLayout.setLayoutParams(paramLinearLayout);

            // A real tile inflates home_item and attaches its listener to the whole inflated view,
            // so a tap anywhere on the tile opens its screen.
            if (item.labelRes != 0) {
                View linearLayout_child = LayoutInflater.from(Home.this).inflate(R.layout.home_item, null);
				((TextView) linearLayout_child.findViewById(R.id.tv_name)).setText(item.labelRes);
				((RelativeLayout) linearLayout_child.findViewById(R.id.rl_btn)).setBackgroundResource(item.iconRes);
				if (item.listener != null) {
					linearLayout_child.setOnClickListener(item.listener);
				}
				linearLayout.addView(linearLayout_child);

            } else {

				// A blank cell gets an empty 70x20dp TextView with the same top margin, so that
				// padded cells take up space in the row.
				TextView textView = new TextView(this);
				LinearLayout.LayoutParams paramTextView = new LinearLayout.LayoutParams(dpToPx(this,70F),dpToPx(this,20F));
				paramTextView.gravity = Gravity.CENTER_HORIZONTAL;
				paramTextView.setMargins(0, dpToPx(this,5F), 0, 0);
				textView.setLayoutParams(paramTextView);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				linearLayout.addView(textView);
            }
			tableRow.addView(linearLayout);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	public void onResult(String request, int tag, String result) {
		try {
			JSONObject payload = new JSONObject(result);
			if (payload.getInt("state") == 0) {
				int status;
				String speed="";
				// status may come as "code-extra"
				if(payload.getString("status").indexOf("-")>=0){
					// For example, "1-60" splits into status 1 and speed "60", so the title
					// becomes the movement text followed by " 60". A plain number is read with
					// getInt, and the speed stays empty.
					String[] param=payload.getString("status").split("-");
					status=Integer.parseInt(param[0]);
					if(param.length>1)
						speed=param[1];
				}else{
					status= payload.getInt("status");
				}
				String statusTxt="";

				switch (status) {
					case 0:
						statusTxt = getResources().getString(R.string.notenabled) + ' ' + speed;
						break;
					case 1:
						statusTxt = getResources().getString(R.string.movement) + ' ' + speed;
						break;
					case 2:
						statusTxt = getResources().getString(R.string.stationary) +' ' + speed;
						break;
					case 3:
						statusTxt = getResources().getString(R.string.offline) +' ' + speed;
						break;
					case 4:
						statusTxt = getResources().getString(R.string.arrears) +' ' + speed;
						break;
					default:
						break;
				}




				// The device name comes from local settings rather than from the reply.
				titleView.setText(UserSettings.getInstance(this).getSelectedDeviceName() + " " + statusTxt);

				if(payload.getString("warnTxt")!=null && payload.getString("warnTxt").length() > 0){
					alarmLayout.setVisibility(View.VISIBLE);
					// The banner shows the warning time followed by the warning text; tapping it
					// opens DeviceMessage.
					alarmText.setText(payload.getString("warnTime") + " " + payload.getString("warnTxt"));
				}else{
					alarmLayout.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Every touch the activity receives goes to the detector, and the detector's result
		// decides whether the event counts as handled.
		return gestureDetector.onTouchEvent(me);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling whose horizontal travel is more than 100px counts as a page change. For example,
		// starting at x=400 and ending at x=250 gives 150, so the flipper shows the next page. The
		// opposite direction past -100 shows the previous page.
		if (e1.getX() - e2.getX() > 100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if (e1.getX() - e2.getX() < -100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		}
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture from its first down event, so the detector goes on to
		// report the fling.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
