package ru.zalvino.ctpk_hdtv;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script; this one keeps every script the app sends the page. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	final List<String> scripts = new ArrayList<>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		// Recorded before delegating, so the shadow's last-script tracking keeps working too.
		scripts.add(script);
		super.evaluateJavascript(script, callback);
	}
}
