/*
 * Drives the VoiceComm screen under Robolectric against the HTTP server that ServerTest provides.
 * It checks the voice list, with its paging and polling, sending a recording, deleting a voice and
 * copying its path, and the REC, long audio and VOX commands. Each test opens screens through
 * open, which logs in for a device index and keeps the controller in screens, so that stopPolling
 * can pause every screen after the test; longAudio shows that pausing is what ends the 5 s poll.
 * Replies come from other threads, so tests pass conditions to waitFor, while idle moves the main
 * looper's clock on so that timers fire.
 */
package com.fw.nmsh.tthl.activity;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;
import com.fw.nmsh.model.VoiceItem;
import com.fw.nmsh.util.ApiRequest;
import com.fw.nmsh.util.MListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VoiceCommTest extends ServerTest {
	/**
	 * Every controller that open has built, in order; longAudio removes its own entry when it
	 * pauses that screen early.
	 */
	private final List<ActivityController<VoiceComm>> screens = new ArrayList<>();

	@Test
	public void listPullAndPoll() throws Exception {
		VoiceComm a = open(1, null);
		MListView list = a.findViewById(R.id.listview);
		// Six rows are the list's header at position 0 plus the five voices, with ids rising from
		// position 1.
		waitFor(() -> list.getCount() == 6);
		for (int i = 1; i <= 5; i++)
			assertEquals(String.valueOf(i), item(list, i).getVoiceId());
		// Lengths show as whole seconds followed by a double quote sign.
		assertEquals("4\"", item(list, 1).getLength());
		// a drag down scrolls the list to its top, then pulls the header: page 2 is empty
		touch(list, MotionEvent.ACTION_DOWN, 0, 10);
		// Thirty-four moves, y from 30 to 690 in 20-pixel steps, then the lift at 700.
		for (int y = 30; y < 700; y += 20)
			touch(list, MotionEvent.ACTION_MOVE, 0, y);
		touch(list, MotionEvent.ACTION_UP, 0, 700);
		waitFor(() -> toast(a, R.string.no_result));
		// An empty page neither adds rows nor clears the ones already listed.
		assertEquals(6, list.getCount());
		// the device answers a REC: its voice comes with the next 5 s poll
		HashMap<String, Object> p = new HashMap<>();
		// For the new voice to join this list, 102 must be the device at index 1, the one the
		// screen shows.
		p.put("DeviceID", 102);
		p.put("CommandType", "REC");
		new ApiRequest(a, 9, false, "SendCommandByAPP").execute(p);
		waitFor(() -> list.getCount() == 7);
		assertEquals("6", item(list, 6).getVoiceId());
		// False marks a voice that came from the device rather than one sent from the app.
		assertFalse(item(list, 6).isOutgoing());
	}

	@Test
	public void sendRecording() throws Exception {
		VoiceComm a = open(0, null);
		MListView list = a.findViewById(R.id.listview);
		View button = a.findViewById(R.id.btn_record);
		// Device index 0 starts with no voices, so the first load ends on this toast and only the
		// header row remains.
		waitFor(() -> toast(a, R.string.no_result));
		// over 1024 bytes: read and encoded in two chunks
		byte[] amr = new byte[1500];
		for (int i = 0; i < amr.length; i++)
			amr[i] = (byte) (i * 7);
		// without the microphone a press asks for it
		touch(button, MotionEvent.ACTION_DOWN, 1000, 0);
		touch(button, MotionEvent.ACTION_UP, 2000, 0);
		assertEquals(RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO);
		// Pressed at 3000 ms and lifted at 6500 ms, the recording lasts 3.5 s, which is listed
		// below as 3", in whole seconds.
		touch(button, MotionEvent.ACTION_DOWN, 3000, 0);
		// Robolectric's recorder writes nothing: the recording
		Files.write(Paths.get(a.getFilesDir().getPath(), "TestRecord", "SendVoice.amr"), amr);
		touch(button, MotionEvent.ACTION_UP, 6500, 0);
		// The header plus the one voice just sent.
		waitFor(() -> list.getCount() == 2);
		VoiceItem sent = item(list, 1);
		assertEquals("3\"", sent.getLength());
		assertTrue(sent.isOutgoing());
		// Fetching the returned path and matching every byte checks the hex upload end to end,
		// including its split into chunks.
		try (InputStream in = new URL(sent.getPath()).openStream()) {
			assertArrayEquals(amr, in.readAllBytes());
		}
	}

	@Test
	public void deleteAndCopyPath() throws Exception {
		VoiceComm a = open(1, null);
		MListView list = a.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 6);
		// Position 5 is voice 5, the last row.
		longPress(list, 5);
		click(ShadowDialog.getLatestDialog(), a.getString(R.string.del_this_audio));
		// OK tapped twice: the second DelVoice names a voice already gone
		Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		ok.performClick();
		ok.performClick();
		// Only one delete removes a row; the second gives the deleteFailed toast and leaves the
		// list at 5.
		waitFor(() -> list.getCount() == 5 && toast(a, R.string.deleteFailed));
		// With voice 5 gone, voice 4 is now the last row.
		assertEquals("4", item(list, 4).getVoiceId());

		longPress(list, 1);
		click(ShadowDialog.getLatestDialog(), a.getString(R.string.copy_recording_path));
		waitFor(() -> toast(a, R.string.successful_copy));
		ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
		// The clipboard holds the MP3 URL of voice 1, at the same path as its .amr but with the
		// .mp3 extension.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/voice/1.mp3",
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void recCommand() throws Exception {
		// With from=tape the record button is hidden and the command button is shown in its place.
		VoiceComm a = open(2, new Intent(RuntimeEnvironment.getApplication(), VoiceComm.class).putExtra("from", "tape"));
		assertEquals(View.GONE, a.findViewById(R.id.btn_record).getVisibility());
		View command = a.findViewById(R.id.btn_command);
		assertEquals(View.VISIBLE, command.getVisibility());
		command.performClick();
		// the first GetResponse is early: VoiceComm polls again 5 s later, the main thread free
		long start = System.currentTimeMillis();
		answered(a);
		// Less than 4 s of real time passes, which is under the 5 s wait between polls, so that
		// wait runs on the looper clock that answered moves on, not as a real sleep.
		assertTrue(System.currentTimeMillis() - start < 4000);
		// The loading dialog shown while the command waits closes once it is answered.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void commandToOfflineDevice() throws Exception {
		VoiceComm a = open(3, null);
		Button longAudio = a.findViewById(R.id.btn_manual_recording);
		// Device index 3 still shows its VOX button.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_vox).getVisibility());
		longAudio.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> toast(a, R.string.device_offline));
		// After the failed command the button goes back to its long_audio text.
		assertEquals(a.getString(R.string.long_audio), longAudio.getText());
	}

	@Test
	public void longAudio() throws Exception {
		VoiceComm a = open(1, null);
		Button longAudio = a.findViewById(R.id.btn_manual_recording);
		assertEquals(View.VISIBLE, longAudio.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_record).getVisibility());
		longAudio.performClick();
		// 30 seconds
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> longAudio.getText().equals(a.getString(R.string.recording)));
		// no 5 s poll from here: the device's voice would cut the upload countdown short
		screens.remove(0).pause();
		// \d+% accepts any percentage, so the progress value itself is not checked.
		String uploading = a.getString(R.string.recording_upload) + " \\d+%";
		// After 30 s and again at 55 s the button shows the upload percentage; by 75 s it has gone
		// back to long_audio.
		idle(30);
		assertTrue(longAudio.getText().toString().matches(uploading));
		idle(25);
		assertTrue(longAudio.getText().toString().matches(uploading));
		idle(20);
		assertEquals(a.getString(R.string.long_audio), longAudio.getText());
	}

	@Test
	public void voxReadBack() throws Exception {
		VoiceComm a = open(1, null);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.btn_vox).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spinner = find(dialog.getWindow().getDecorView(), Spinner.class);
		// For device index 1, VOX starts as close.
		assertEquals(a.getString(R.string.close), spinner.getSelectedItem());
		// Item 1 is open, which the second screen reads back below.
		spinner.setSelection(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		answered(a);

		// A second screen for the same device must load the VOX setting that the first one sent.
		VoiceComm b = open(1, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		// VOX on: long audio opens nothing, the VOX dialog shows "on"
		b.findViewById(R.id.btn_manual_recording).performClick();
		// The same dialog as before shows that no new dialog was opened.
		assertSame(loading, ShadowDialog.getLatestDialog());
		b.findViewById(R.id.btn_vox).performClick();
		spinner = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class);
		assertEquals(b.getString(R.string.open), spinner.getSelectedItem());
	}

	@Test
	public void hexEncoding() {
		byte[] bytes = { 0x0a, (byte) 0xff, 0x00, 0x7f };
		// Each byte gives two lowercase digits, so 0x0a becomes "0a".
		assertEquals("0aff007f", VoiceComm.bytesToHex(bytes, 4));
		// Only the first len bytes are encoded.
		assertEquals("0aff", VoiceComm.bytesToHex(bytes, 2));
		// Null comes back for a null or empty array, a zero length and a length past the array's
		// end.
		assertNull(VoiceComm.bytesToHex(null, 1));
		assertNull(VoiceComm.bytesToHex(new byte[0], 0));
		assertNull(VoiceComm.bytesToHex(bytes, 0));
		assertNull(VoiceComm.bytesToHex(bytes, 5));
	}

	@After
	public void stopPolling() {
		for (ActivityController<VoiceComm> c : screens)
			c.pause();
	}

	/** VoiceComm for the device at index of the account's list. */
	private VoiceComm open(int index, Intent intent) throws Exception {
		loggedIn(0, index);
		// setup runs create, start and resume, so the screen is loading and polling before open
		// returns.
		screens.add(Robolectric.buildActivity(VoiceComm.class, intent).setup());
		return screens.get(screens.size() - 1).get();
	}

	private static VoiceItem item(MListView list, int position) {
		return (VoiceItem) list.getItemAtPosition(position);
	}

	private static boolean toast(VoiceComm a, int text) {
		return a.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Runs the clock on a second at a time until the command's success toast. */
	private static void answered(VoiceComm a) throws InterruptedException {
		waitFor(() -> {
			idle(1);
			return toast(a, R.string.commandsendsuccess);
		});
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void touch(View v, int action, long time, float y) {
		// Every event has downTime 0 and x 1; only y and the event time change, so any duration
		// comes from the difference between event times.
		MotionEvent e = MotionEvent.obtain(0, time, action, 1, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Holds a finger on the row's free side until the list's long press. */
	private static void longPress(MListView list, int position) {
		// Scrolls the row into view, then a second of idle lets the layout settle before
		// getChildAt is used.
		list.setSelection(position);
		idle(1);
		// Children are indexed from the first visible position, and 5 px below the row's top is
		// still inside that row.
		float y = list.getChildAt(position - list.getFirstVisiblePosition()).getTop() + 5;
		touch(list, MotionEvent.ACTION_DOWN, 0, y);
		// Holding for a second is longer than Android's long-press timeout.
		idle(1);
		touch(list, MotionEvent.ACTION_UP, 0, y);
	}

	private static void click(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matches any view whose text contains the given text, ignoring case; the first match is
		// clicked, and an empty result throws.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Searches depth first, in child order, and returns the first view of the type, or null
		// when there is none.
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null)
				return t;
		}
		return null;
	}
}
