/*
 * Runs one request on a background thread and returns the reply body to a Callback on the main
 * thread. execute reads the server setting to build the URL and shows an optional progress dialog.
 * A new thread then posts the params as a UTF-8 form. finish, run through a main-looper Handler,
 * closes the dialog and then either calls the callback with method and tag or shows getdataerror
 * when the request failed.
 */
package com.fw.nmsh.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.nmsh.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call of the tracking service: the params go as a form POST to
 * <server>/<method>, and the reply body comes back to the callback on the main thread.
 */
public class ApiRequest {
	public interface Callback {
		void onResult(String method, int tag, String result);
	}

	private Context context;
	private String path = "";
	private int tag;
	private boolean progress;
	private String method;
	private Callback callback;
	private ProgressDialog progressDialog;

	/**
	 * Boxed so a caller may pass null, which means no dialog.
	 */
	public ApiRequest(Context context, int tag, Boolean progress, String method) {
		this.context = context;
		this.tag = tag;
		this.progress = progress != null && progress;
		this.method = method;
	}

	/**
	 * Only the path of the given url is kept: the host is always the server-address setting.
	 */
	public ApiRequest(Context context, String url, int tag, Boolean progress, String method) {
		this(context, tag, progress, method);
		String urlPath = URI.create(url.trim()).getPath();
		// Trailing slashes are cut and a bare "/" becomes "", because getUrl adds its own "/"
		// before the method. A url with path "/api/" sends to the server setting plus "/api/Login"
		// for method "Login".
		this.path = urlPath == null || urlPath.equals("/") ? "" : urlPath.replaceAll("/+$", "");
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/** The address the request goes to. */
	String getUrl() {
		// The setting is read on each call, so a changed server applies to the next execute;
		// slashes at its end are cut so exactly one "/" joins it to path or method.
		return UserSettings.getInstance(context).getServerUrl().replaceAll("/+$", "") + path + "/" + method;
	}

	public void execute(final HashMap<String, Object> params) {
		if (progress) {
			progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading), true, false);
		}
		// Fixed on the calling thread before the request thread starts, so a settings change
		// during the call does not redirect it.
		final String url = getUrl();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					// Any IOException, including a timeout or a non-200 status, leaves body null,
					// and finish treats that null as failure.
					body = post(url, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String result = body;
				// Posting to the main looper lets finish touch the dialog, the toast and the
				// callback's views, which Android allows only on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						finish(result);
					}
				});
			}
		}).start();
	}

	/** A failed request tells the user and does not reach the callback. */
	private void finish(String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (result == null) {
			Toast.makeText(context, R.string.getdataerror, Toast.LENGTH_SHORT).show();
		} else if (callback != null) {
			callback.onResult(method, tag, result);
		}
	}

	private static String post(String url, HashMap<String, Object> params) throws IOException {
		StringBuilder form = new StringBuilder();
		// HashMap order is unspecified, so fields may come in any order. String.valueOf turns an
		// int 1 into "1" and a null value into "null".
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Allows 15 s to connect and 30 s per read; going past either throws an IOException,
			// which counts as a failed request.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Copies the body in 4 KB blocks until read reports the end of the stream.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			// Runs on success and after every exception, so the connection is always released.
			conn.disconnect();
		}
	}
}
