package ru.zalvino.ctpk_hdtv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, run by README's start command: launches MainActivity as the launcher does, plays
 * -Dstream on Robolectric's media player (the stand-in for the stream and the device's player), sends
 * the page's commands -Dsend through the AndroidFunction bridge and prints every script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Start {
	@Test
	public void run() throws Exception {
		String stream = System.getProperty("stream", "http://127.0.0.1:8089/live.ts");
		// The stream runs one hour (3600000 ms) and takes 100 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView page = activity.findViewById(R.id.webView);
		RecordingWebView shadow = Shadow.extract(page);
		MainActivity.MyJavaScriptInterface bridge =
				(MainActivity.MyJavaScriptInterface) shadow.getJavascriptInterface("AndroidFunction");
		bridge.getName(stream);
		waitOut(shadow);
		// The default empty value splits into one empty entry, which is skipped.
		for (String command : System.getProperty("send", "").split(",")) {
			if (command.isEmpty()) continue;
			System.out.println("> " + command);
			// Longer entries go to getName2 as seek milliseconds. Single characters go to getName,
			// so a one-digit seek cannot be sent.
			if (command.length() > 1) bridge.getName2(command);
			else bridge.getName(command);
			waitOut(shadow);
		}
	}

	private static void waitOut(RecordingWebView shadow) throws InterruptedException {
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		// Printed and then cleared, so each block shows only the scripts from the last command.
		shadow.scripts.forEach(System.out::println);
		shadow.scripts.clear();
	}
}
