/*
 * Checks how ApiRequest builds its target URL from the server setting, and what it does with
 * replies and with failures, using the server that ServerTest provides.
 */
package com.fw.nmsh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fw.nmsh.R;
import com.fw.nmsh.ServerTest;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The server-address rule: every request goes to the server setting, whatever URL the code names. */
public class ApiRequestTest extends ServerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Stays null until a callback arrives.
	 */
	private String reply;

	private void send(ApiRequest request, HashMap<String, Object> params) {
		// A reply reads "method tag result", for example "Amr2MP3 7 <url>".
		request.setCallback((method, tag, result) -> reply = method + " " + tag + " " + result);
		request.execute(params);
	}

	@Test
	public void aNamedUrlKeepsOnlyItsPath() throws Exception {
		// VoiceComm's copy-path request names a fixed host; it reaches the stand-in's VoiceAmr.asmx/Amr2MP3
		String base = "http://127.0.0.1:" + server.getPort();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("url", base + "/voice/3.amr");
		// The named URL has a trailing space after .asmx, which must not reach the path.
		send(new ApiRequest(context, "http://203.0.113.10:8087/VoiceAmr.asmx ", 7, false, "Amr2MP3"), params);
		waitFor(() -> reply != null);
		assertEquals("Amr2MP3 7 " + base + "/voice/3.mp3", reply);
	}

	@Test
	public void slashesAreJoinedOnce() {
		UserSettings.getInstance(context).setServerUrl("http://tracker.test:9000/");
		// Whether or not the server setting ends in a slash, only one slash joins it to the path.
		assertEquals("http://tracker.test:9000/GetTracking", new ApiRequest(context, 0, false, "GetTracking").getUrl());
		assertEquals("http://tracker.test:9000/a/b/M", new ApiRequest(context, "https://example.com/a/b/", 0, false, "M").getUrl());
		// A named URL with no path adds nothing before the method name.
		assertEquals("http://tracker.test:9000/M", new ApiRequest(context, "http://203.0.113.10:8087", 0, false, "M").getUrl());
	}

	@Test
	public void anUnreachableServerToastsAndSkipsTheCallback() throws Exception {
		server.stop();
		send(new ApiRequest(context, 0, false, "GetTracking"), new HashMap<String, Object>());
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(context.getString(R.string.getdataerror), ShadowToast.getTextOfLatestToast());
		// A failed request shows the getdataerror toast and never calls the callback.
		assertNull(reply);
	}
}
