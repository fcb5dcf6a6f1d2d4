/*
 * Drives MainActivity under Robolectric by calling the page's JavaScript bridge directly, then
 * checks the scripts the activity sends back through RecordingWebView, the saved preferences, the
 * view sizes and the shadow media player's state. Each test calls launch, which builds a fresh
 * activity and fetches the page's shadow and the object registered as AndroidFunction. Commands
 * that rely on the app's timers need waitOut, which sleeps in real time and then advances the main
 * looper by the same span, while commands that only post work need idle. The private player field
 * is read by reflection.
 */
package ru.zalvino.ctpk_hdtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** Each job of MainActivity, driven through the AndroidFunction bridge as the page drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
	/**
	 * Registered with a 600000 ms duration, so the tick test expects duration(600000) and a 300000
	 * ms forward skip fits inside it.
	 */
	private static final String STREAM = "http://127.0.0.1:8089/live.ts";
	/**
	 * Registered with a 900000 ms duration; playing it while STREAM plays checks that a new URL
	 * replaces the player.
	 */
	private static final String OTHER = "https://127.0.0.1:8089/other.ts";
	/**
	 * Set anew by each launch call, so in a test that launches twice the checks after the second
	 * launch see only the second activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private RecordingWebView page;
	private MainActivity.MyJavaScriptInterface bridge;
	/**
	 * Robolectric gives each test a fresh application, so these preferences start empty; the
	 * activity keeps PLAY, SAZE, DURA and POSI here.
	 */
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Runs before launch, so the shadow player finds media info for both URLs; MediaInfo takes a
	 * duration in milliseconds and a preparation delay.
	 */
	@Before
	public void registerStreams() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(600000, 10));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER), new MediaInfo(900000, 10));
	}

	@After
	public void endTicks() throws Exception {
		// A tick chain runs while a player exists: clear it so that no tick outlives the test.
		if (activity.timer != null) activity.timer.cancel();
		// Every test calls launch, so activity is set here; clearing the player leaves no
		// scheduled events behind.
		if (player() != null) activity.clearMediaPlayer(player());
	}

	private void launch() {
		// setup runs create, start, resume and visible, so the page is loaded and the bridge
		// registered when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The shadow is a RecordingWebView because of the class's Config, which is what makes its
		// scripts list reachable.
		page = Shadow.extract(activity.findViewById(R.id.webView));
		bridge = (MainActivity.MyJavaScriptInterface) page.getJavascriptInterface("AndroidFunction");
	}

	/** Lets the app's timers fire in real time, then runs what they posted and the player's events. */
	private void waitOut(long ms) throws InterruptedException {
		// The sleep lets timer threads fire and post; idleFor then runs that posted work and the
		// player's scheduled events. Without the sleep nothing has been posted yet, and without
		// idleFor it stays queued.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void play(String url) throws InterruptedException {
		bridge.getName(url);
		// 1300 ms covers the start delay: right after getName PLAY is 1, and only after this wait
		// is it 2 with the player running.
		waitOut(1300);
	}

	private void idle() {
		// Runs only what is already due, without moving the looper's clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reflection is needed because the field is private; null means no player exists, as after a
	 * stop or the stream's end.
	 */
	private MediaPlayer player() throws Exception {
		Field field = MainActivity.class.getDeclaredField("player");
		field.setAccessible(true);
		return (MediaPlayer) field.get(activity);
	}

	private void assertSize(int width, int height, int viewId) {
		ViewGroup.LayoutParams params = activity.findViewById(viewId).getLayoutParams();
		// Compared as one string so a failure shows both dimensions at once.
		assertEquals(width + "x" + height, params.width + "x" + params.height);
	}

	private Point display() {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	@Test
	public void launchLoadsThePageFullScreenAndReadsTheSavedState() throws Exception {
		// Saved as strings before launch; create must read them into the play and saze fields.
		prefs.edit().putString("PLAY", "2").putString("SAZE", "3").commit();
		launch();
		assertEquals("file:///android_asset/indexAND_13.html", page.getLastLoadedUrl());
		activity.getAssets().open("indexAND_13.html").close();
		assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
		assertNotNull(bridge);
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
		// The default screen is shorter than 1080, yet both views are set to 1920x1080.
		assertTrue(display().y < 1080);
		assertSize(1920, 1080, R.id.webView);
		assertSize(1920, 1080, R.id.surfaceView1);
		assertEquals("2", activity.play);
		assertEquals("3", activity.saze);

		// On a 1200dp tall screen the display reaches 1080 or more, and both views then take the
		// display's height.
		RuntimeEnvironment.setQualifiers("w1920dp-h1200dp");
		launch();
		assertTrue(display().y >= 1080);
		assertSize(1920, display().y, R.id.webView);
		assertSize(1920, display().y, R.id.surfaceView1);
	}

	@Test
	public void aStreamUrlPlaysOnTheSurfaceAndANewOneReplacesIt() throws Exception {
		launch();
		// Before any wait, PLAY is already 1 and the display size and ops(11) have been sent;
		// after the wait ops(7) follows.
		bridge.getName(STREAM);
		idle();
		assertEquals("1", prefs.getString("PLAY", null));
		Point size = display();
		assertTrue(page.scripts.contains("javascript:heig(" + size.y + ")"));
		assertTrue(page.scripts.contains("javascript:wide(" + size.x + ")"));
		assertTrue(page.scripts.contains("javascript:ops(11)"));
		waitOut(1300);
		assertEquals("2", prefs.getString("PLAY", null));
		MediaPlayer first = player();
		assertTrue(first.isPlaying());
		assertTrue(page.scripts.contains("javascript:ops(7)"));
		// No SAZE saved yet: the display's size.
		assertSize(size.x, size.y, R.id.surfaceView1);

		// The new URL ends the first player and plays its own data source; destroying the activity
		// then ends the second player too.
		play(OTHER);
		assertEquals(State.END, shadowOf(first).getState());
		assertEquals(DataSource.toDataSource(OTHER), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
		MediaPlayer second = player();
		controller.pause().stop().destroy();
		assertEquals(State.END, shadowOf(second).getState());
	}

	@Test
	public void theTickReportsDurationAndPosition() throws Exception {
		launch();
		play(STREAM);
		page.scripts.clear();
		// Command 3 starts the tick; within 700 ms it saves DURA and POSI and sends both, the
		// reported position matching the saved POSI.
		bridge.getName("3");
		waitOut(700);
		assertEquals(600000, prefs.getLong("DURA", -1));
		assertTrue(page.scripts.contains("javascript:duration(600000)"));
		long position = prefs.getLong("POSI", -1);
		assertTrue(position > 0);
		assertTrue(page.scripts.contains("javascript:position(" + position + ")"));
	}

	@Test
	public void pauseToggleAndStart() throws Exception {
		launch();
		play(STREAM);
		page.scripts.clear();
		// 4 pauses and sends ops(702); then 2 toggles twice and 3 resumes, and with two scripts in
		// total the two toggles send just one between them.
		bridge.getName("4");
		idle();
		assertFalse(player().isPlaying());
		assertEquals("[javascript:ops(702)]", page.scripts.toString());
		bridge.getName("2");
		idle();
		assertTrue(player().isPlaying());
		bridge.getName("2");
		idle();
		assertFalse(player().isPlaying());
		assertEquals(2, page.scripts.size());
		bridge.getName("3");
		idle();
		assertTrue(player().isPlaying());
	}

	@Test
	public void stopReleasesThePlayer() throws Exception {
		launch();
		play(STREAM);
		MediaPlayer playing = player();
		// Within 600 ms the stop ends the player, clears the field, saves PLAY as 5 and sends
		// ops(8).
		bridge.getName("1");
		waitOut(600);
		assertNull(player());
		assertEquals(State.END, shadowOf(playing).getState());
		assertEquals("5", prefs.getString("PLAY", null));
		assertTrue(page.scripts.contains("javascript:ops(8)"));
	}

	@Test
	public void skipsSeekFromTheCurrentPosition() throws Exception {
		launch();
		play(STREAM);
		// Pausing first holds the position still, so each skip must move it by exactly its step.
		bridge.getName("4");
		idle();
		int start = player().getCurrentPosition();
		String[] commands = {"p", "v", "m", "t"};
		// Steps in command order: p +300000, v +60000, m -60000, t -300000. From a start s the
		// position goes s+300000, s+360000, s+300000, back to s, staying under 600000.
		int[] moves = {300000, 60000, -60000, -300000};
		int expected = start;
		for (int i = 0; i < commands.length; i++) {
			bridge.getName(commands[i]);
			idle();
			expected += moves[i];
			assertEquals(commands[i], expected, player().getCurrentPosition());
		}
	}

	@Test
	public void seekToTakesWholeMilliseconds() throws Exception {
		launch();
		play(STREAM);
		// Surrounding spaces are accepted and the new position comes back as ops(120000); text
		// such as 2:00 throws out of the bridge.
		bridge.getName2(" 120000 ");
		idle();
		assertEquals(120000, player().getCurrentPosition());
		assertEquals("javascript:ops(120000)", page.getLastEvaluatedJavascript());
		assertThrows(NumberFormatException.class, () -> bridge.getName2("2:00"));
		// A seek just before the stop tick: the tick releases the player before the report runs.
		bridge.getName("1");
		// The sleep, with no idling, lets the stop timer post its release before the seek is
		// called.
		Thread.sleep(1000);
		bridge.getName2("1000");
		idle();
		assertNull(player());
		assertTrue(page.scripts.contains("javascript:ops(8)"));
	}

	@Test
	public void screenSizeGoesToThePage() throws Exception {
		launch();
		page.scripts.clear();
		// z sends exactly two scripts, height first, then width, both from the display size.
		bridge.getName("z");
		idle();
		Point size = display();
		assertEquals("[javascript:heig(" + size.y + "), javascript:wide(" + size.x + ")]", page.scripts.toString());
	}

	@Test
	public void videoSizeCyclesAndIsSavedForTheNextStream() throws Exception {
		// A saved SAZE of 5 gives the first stream 1920x960; each r moves to the next step,
		// wrapping from 5 to 0, saves it and sends sazes with it.
		prefs.edit().putString("SAZE", "5").commit();
		launch();
		play(STREAM);
		assertSize(1920, 960, R.id.surfaceView1);
		Point size = display();
		String[] steps = {"0", "1", "2", "3", "4", "5"};
		// Step 1 takes the display size; the other steps are fixed sizes, e.g. step 3 is
		// 1440x1080.
		int[][] sizes = {{1920, 800}, {size.x, size.y}, {1920, 1080}, {1440, 1080}, {1920, 1536}, {1920, 960}};
		for (int i = 0; i < steps.length; i++) {
			page.scripts.clear();
			bridge.getName("r");
			waitOut(600);
			assertSize(sizes[i][0], sizes[i][1], R.id.surfaceView1);
			assertEquals(steps[i], prefs.getString("SAZE", null));
			assertTrue(page.scripts.contains("javascript:sazes(" + steps[i] + ")"));
		}
	}

	@Test
	public void exitKillsTheProcess() {
		launch();
		// ShadowProcess records the kill of the app's own process rather than ending the run.
		bridge.getName("s");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void playerEventsReachThePageAndTheEndClearsThePlayer() throws Exception {
		String shortStream = "http://127.0.0.1:8089/short.ts";
		MediaInfo info = new MediaInfo(4000, 10);
		// Info events 701 and 3 fire 10 ms into the 4000 ms stream, and each must reach the page
		// as ops with the same number.
		info.scheduleInfoAtOffset(10, 701, 0);
		info.scheduleInfoAtOffset(10, 3, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shortStream), info);
		launch();
		play(shortStream);
		assertTrue(page.scripts.contains("javascript:ops(701)"));
		assertTrue(page.scripts.contains("javascript:ops(3)"));
		bridge.getName("3");
		waitOut(700);
		assertTrue(page.scripts.contains("javascript:duration(4000)"));

		// Advancing 4 s plays the stream to its end; completion clears the player and sends
		// ops(5).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(player());
		assertTrue(page.scripts.contains("javascript:ops(5)"));
		page.scripts.clear();
		waitOut(1300);
		bridge.getName("3");
		waitOut(700);
		// With no player left, command 3 sends nothing.
		assertEquals("[]", page.scripts.toString());
	}

	@Test
	public void theSurfaceFollowsItsHolderWhileAPlayerExists() throws Exception {
		launch();
		play(STREAM);
		SurfaceView surface = activity.findViewById(R.id.surfaceView1);
		// Calling the callbacks the activity registered resizes the surface to 640x360 while a
		// player exists; after the stop a new size leaves it unchanged.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 360);
		}
		assertSize(640, 360, R.id.surfaceView1);
		bridge.getName("1");
		waitOut(600);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, 1280, 720);
		}
		assertSize(640, 360, R.id.surfaceView1);
	}

	@Test
	public void backGoesToThePageOnlyWithHistory() {
		launch();
		// With no page history, back finishes the activity and nothing new loads in the page.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(back);
		activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
		assertTrue(activity.isFinishing());
		assertEquals("file:///android_asset/indexAND_13.html", page.getLastLoadedUrl());

		launch();
		// With history, onKeyDown returns true and loads ops(12) into the page instead of
		// finishing.
		page.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("javascript:ops(12)", page.getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void appPagesStayInTheWebViewAndOtherLinksGoOut() {
		launch();
		WebView web = activity.findViewById(R.id.webView);
		WebViewClient client = page.getWebViewClient();
		// Asset pages and the app's own site stay in the WebView: the client returns true and
		// loads the URL itself.
		for (String url : new String[] {"file:///android_asset/help.html", "https://tv.zalvino.ru/live"}) {
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			assertEquals(url, page.getLastLoadedUrl());
		}
		// A path climbing out of the assets folder and a host that only begins with the site's
		// name go out as ACTION_VIEW intents.
		for (String url : new String[] {"file:///android_asset/../databases/x", "https://zalvino.ru.example.com/"}) {
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(url), intent.getData());
		}
		// With checkActivities on, no activity resolves the intent; the client still returns true
		// and starts nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theStreamUrlAndLabelSurviveRecreation() throws Exception {
		launch();
		// A URL passed to getName sets name; recreate must keep that URL and the label's text.
		bridge.getName(STREAM);
		((TextView) activity.findViewById(R.id.tvView)).setText("live");
		controller.recreate();
		MainActivity again = controller.get();
		assertEquals(STREAM, again.name);
		assertEquals("live", ((TextView) again.findViewById(R.id.tvView)).getText().toString());
	}

	@Test
	public void commandsWithoutAPlayerOrWithUnknownLettersDoNothing() throws Exception {
		launch();
		page.scripts.clear();
		// Player commands, r and an unknown letter all run with no player; no script may result
		// and neither PLAY nor SAZE may be saved.
		for (String command : new String[] {"1", "2", "3", "4", "t", "m", "v", "p", "r", "x"}) {
			bridge.getName(command);
		}
		bridge.getName2("not a number");
		waitOut(600);
		assertEquals("[]", page.scripts.toString());
		assertFalse(prefs.contains("PLAY"));
		assertFalse(prefs.contains("SAZE"));
	}
}
