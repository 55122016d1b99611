/*
 * Checks Home's paged menu grid: which items appear for each login type and device model, the
 * screen each tap opens, the title and alarm bar built from the device status, and the IoT card
 * page. pages walks the ViewFlipper's tables and returns each cell's item view, or null for a
 * padding cell. item and grid both work from that list; NavigationTest also reuses item.
 */
package com.fw.nmsh.tthl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;
import com.fw.nmsh.util.Application;
import com.fw.nmsh.util.UserSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends ServerTest {

	/** The menu's cells, page by page: the home_item views, or null for a padding cell. */
	static List<List<View>> pages(Home home) {
		// Each page of the flipper is one list of cells, in row-major order.
		List<List<View>> pages = new ArrayList<>();
		ViewFlipper flipper = home.findViewById(R.id.viewFlipper);
		for (int p = 0; p < flipper.getChildCount(); p++) {
			List<View> cells = new ArrayList<>();
			// Page 0 holds the left table and every later page holds the right one.
			ViewGroup table = flipper.getChildAt(p).findViewById(p == 0 ? R.id.home_tableLayout_left : R.id.home_tableLayout_right);
			for (int r = 0; r < table.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) table.getChildAt(r);
				// Every row must have exactly 4 cells, so a short last row is filled with padding.
				assertEquals("cells in a row", 4, row.getChildCount());
				for (int c = 0; c < 4; c++) {
					View cell = ((ViewGroup) row.getChildAt(c)).getChildAt(0);
					// A cell without tv_name is padding and is recorded as null.
					cells.add(cell.findViewById(R.id.tv_name) == null ? null : cell);
				}
			}
			pages.add(cells);
		}
		return pages;
	}

	/** The menu item labelled with the string label. */
	static View item(Home home, int label) {
		for (List<View> page : pages(home)) {
			for (View cell : page) {
				if (cell != null && ((TextView) cell.findViewById(R.id.tv_name)).getText().toString().equals(home.getString(label))) {
					return cell;
				}
			}
		}
		throw new AssertionError("no item " + home.getString(label));
	}

	/** Labels page by page, "." for a padding cell. */
	private static String grid(Home home) {
		StringBuilder sb = new StringBuilder();
		for (List<View> page : pages(home)) {
			sb.append('[');
			for (View cell : page) {
				// Each cell is followed by ';', so "." stands for a padding cell and "[...]" marks
				// one page.
				sb.append(cell == null ? "." : ((TextView) cell.findViewById(R.id.tv_name)).getText()).append(';');
			}
			sb.append(']');
		}
		return sb.toString();
	}

	@Test
	public void menuByLoginTypeAndModelAndEachTapOpensItsScreen() throws Exception {
		// %s is where the Recording item goes for a model that has it; it is empty otherwise.
		String all = "History;Geo-fence;Monitoring;Commands;Device messages;Device info;Mileage;%sIoT card;Alarm settings;Change password;Log out;";
		loggedIn(0, 0);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// 11 items padded to a row of 4 on one page
		assertEquals("[" + String.format(all, "") + ".;]", grid(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.button_right).getVisibility());

		// a tape model adds the recording item: 12, still one page
		loggedIn(0, 2);
		home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals("[" + String.format(all, "Recording;") + "]", grid(home));
		// labels and screens are parallel arrays: the label at index i must open the screen at
		// index i.
		int[] labels = {R.string.History, R.string.Electronic, R.string.Monitoring, R.string.Command, R.string.DeviceMessage,
				R.string.deviceinfo, R.string.mileage_count, R.string.tape, R.string.AlarmSetting, R.string.change_password};
		Class<?>[] screens = {DeviceHistory.class, DeviceZone.class, Monitoring.class, CommandNew.class, DeviceMessage.class,
				DeviceInfo.class, MileageCount.class, VoiceComm.class, AlarmSet.class, Password.class};
		for (int i = 0; i < labels.length; i++) {
			item(home, labels[i]).performClick();
			// Consumes the started intent, so each check sees only the activity opened by the tap
			// just made.
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}

		// login by device: no Monitoring, two padding cells, no message button
		loggedIn(1, 0);
		home = Robolectric.buildActivity(Home.class).setup().get();
		// With login type 1, Monitoring is left out: 10 items and 2 padding cells.
		assertEquals("[" + String.format(all, "").replace("Monitoring;", "") + ".;.;]", grid(home));
		assertEquals(View.GONE, home.findViewById(R.id.button_right).getVisibility());
	}

	@Test
	public void statusTitleAndAlarmBar() throws Exception {
		loggedIn(0, 0);
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		TextView title = home.findViewById(R.id.textView_Title);
		View bar = home.findViewById(R.id.linearlayout_alarm);
		waitFor(() -> title.getText().length() > 0);
		// Device 0's status shows the name, the state and a number.
		assertEquals("Car Moving 48", title.getText().toString());
		assertEquals(View.VISIBLE, bar.getVisibility());
		String alarm = ((TextView) home.findViewById(R.id.textView_alarm)).getText().toString();
		// The alarm text is a timestamp followed by the alarm name.
		assertTrue(alarm, alarm.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Overspeed"));

		// back from another device without an alarm: the bar follows the latest status
		UserSettings.getInstance(home).selectDevice(Application.getInstance().getDeviceList().getJSONObject(1));
		controller.pause().resume();
		waitFor(() -> title.getText().toString().startsWith("Watch"));
		assertEquals("Watch Stationary 0", title.getText().toString());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void iotCardOpensItsPageOnlyWithAnUrl() throws Exception {
		// Device index 4 has a card page: the tap queries it and then opens CommandWeb with the
		// url and title extras.
		loggedIn(0, 4);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		item(home, R.string.iot_card).performClick();
		// The intent is started only after the asynchronous lookup returns, so the test waits for
		// it.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(CommandWeb.class.getName(), web.getComponent().getClassName());
		assertEquals("https://iot.example.com/card?iccid=89860000000000000105", web.getStringExtra("url"));
		assertEquals("IoT card", web.getStringExtra("title"));

		// Device 0 has no page: a progress dialog is shown while the query runs, and afterwards
		// nothing is started and Home stays open.
		loggedIn(0, 0);
		Home other = Robolectric.buildActivity(Home.class).setup().get();
		item(other, R.string.iot_card).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
		assertNull(shadowOf(other).getNextStartedActivity());
		assertFalse(other.isFinishing());
	}
}
