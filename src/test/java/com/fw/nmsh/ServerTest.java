/*
 * Base class for Robolectric tests that reach a local TrackingServer over HTTP. Before each test
 * the server starts from a data file and its address becomes the app's server setting, so every
 * ApiRequest goes to it. After each test the app's leftover threads are ended and the server
 * stopped. Subclasses call loggedIn for the state Login would leave, drive screens, and use
 * waitFor to pump the main looper until replies are delivered.
 */
package com.fw.nmsh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fw.nmsh.util.ApiRequest;
import com.fw.nmsh.util.Application;
import com.fw.nmsh.util.UserSettings;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingServer;

/**
 * Each test gets a fresh stand-in server on a free port, with the app's server setting pointed
 * at it, and the account's device list as Login leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected TrackingServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, read back through getPort for the setting
		// below.
		server = TrackingServer.start(0, Paths.get("stubs/server/data.txt"));
		UserSettings.getInstance(RuntimeEnvironment.getApplication()).setServerUrl("http://127.0.0.1:" + server.getPort());
	}

	/**
	 * Ends what the test's screens left running, as pausing them would: the loops that sleep
	 * between posts are interrupted, and requests finish against this test's server. So nothing
	 * of one test posts to the main looper in the next.
	 */
	@After
	public void stopServer() throws InterruptedException {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			List<String> frames = Arrays.stream(t.getValue()).map(StackTraceElement::getClassName).collect(Collectors.toList());
			// A thread counts as the app's when any frame on its stack is in a com.fw. class; the
			// test's own thread is skipped so it never joins itself.
			if (t.getKey() != Thread.currentThread() && frames.stream().anyMatch(c -> c.startsWith("com.fw."))) {
				// Threads inside ApiRequest are only waited for, so their reply still reaches
				// finish; the other app threads are interrupted out of their sleeps.
				if (frames.stream().noneMatch(c -> c.startsWith(ApiRequest.class.getName()))) {
					t.getKey().interrupt();
				}
				// Waits up to 20 s per thread; one still running after that is left and the loop
				// moves on.
				t.getKey().join(20000);
			}
		}
		server.stop();
	}

	/**
	 * As Login leaves it: login type, the device list of the account demo (101 Car model 0,
	 * 102 Watch 154, 103 Recorder 72, 104 Pet 160 offline, 105 Van 1 with an IoT URL) and the
	 * device at index selected.
	 */
	protected void loggedIn(int loginType, int index) throws JSONException {
		// Uses the lenient syntax org.json accepts, with unquoted keys and string values.
		JSONArray devices = new JSONArray("[{id:101,name:Car,model:0,icon:0},{id:102,name:Watch,model:154,icon:1},"
				+ "{id:103,name:Recorder,model:72,icon:1},{id:104,name:Pet,model:160,icon:2},{id:105,name:Van,model:1,icon:0}]");
		Application.getInstance().setDeviceList(devices);
		UserSettings settings = UserSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setLoginType(loginType);
		// index follows the array order, so 0 selects 101 Car and 4 selects 105 Van; an index
		// outside 0..4 throws JSONException.
		settings.selectDevice(devices.getJSONObject(index));
	}

	/** Runs the main looper until the condition holds: replies arrive from request threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// idle runs every message already posted, including the finish runnables of completed
			// requests, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Polls every 10 ms and fails the test after 15 s.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
