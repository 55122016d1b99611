/*
 * Shows a web page with no window title: onCreate sets the layout, puts the intent's "title" extra
 * in the title view and loads the intent's "url" extra in the WebView.
 */
package com.fw.nmsh.tthl.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.nmsh.R;

public class CommandWeb extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.commandweb);

		((TextView) findViewById(R.id.textView_Title)).setText(getIntent().getStringExtra("title"));
		WebView webView = (WebView) findViewById(R.id.webView);
		// links open inside the page instead of a browser; the card pages need scripts
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
