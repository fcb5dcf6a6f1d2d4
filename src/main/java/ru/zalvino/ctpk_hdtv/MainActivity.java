/*
 * Plays a stream URL with MediaPlayer on a SurfaceView behind a transparent full-screen WebView
 * that shows a bundled HTML control page. The page sends string commands through the
 * AndroidFunction bridge. A URL is stored in name, PLAY is set to "1" and a timer tick is
 * scheduled. Each tick runs SborkaPlayera.doIt on the UI thread: it builds and prepares the player
 * when play starts with "1", and otherwise acts on play, where "2" reports duration and position,
 * "3" steps the video size and "4" releases the player, re-arming itself every 600 ms while a
 * player exists. The codes play and saze persist in default SharedPreferences as PLAY and SAZE,
 * and results go back to the page as javascript: calls such as ops, duration, position, sazes,
 * heig and wide.
 */
package ru.zalvino.ctpk_hdtv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	public static final Configuration Configuration = null;
	/**
	 * Bundle keys for the stream URL in name and the tvView text, written by onSaveInstanceState
	 * and read back by onRestoreInstanceState.
	 */
	static final String nameVariableKey = "NAME_VARIABLE";
	static final String textViewTexKey = "TEXTVIEW_TEXT";
	private SurfaceView surface;
	private SurfaceHolder holder;
	/**
	 * The one live MediaPlayer, or null when there is none; it is set in doIt and cleared by
	 * clearMediaPlayer and releaseMP, and the command methods that use it return early when it is
	 * null.
	 */
	private MediaPlayer player;
	public View VideoView;
	ToggleButton enableMediaController;
	WebView webview;
	Button btnOk;
	/**
	 * wid and hei hold the last display size read by onCreate or Razmer, used by size mode 1;
	 * sentHeight and sentWidth are the copies sent to the page; duration and position are the last
	 * values read in doIt, kept as fields so the posted runnables can read them; infoCode is the
	 * last code seen by onInfo.
	 */
	int duration,position,wid,hei,sentHeight,wide,sentWidth,heig,d,infoCode;
	/**
	 * play is tested by its first character in doIt: "1" builds a player for name, "2" reports
	 * progress, "3" steps the size, "4" releases, and "5" is written after a release. name stays
	 * "undefined" until the page sends an http or https URL. saze is the size mode whose first
	 * character, 0 to 5, picks the surface size.
	 */
	String play="undefined",name = "undefined",bum,saze;
	TextView tvView;
	Timer timer;
	TimerTask mTimerTask;
	/**
	 * The SborkaPlayera last registered as callback on the surface holder, kept so doIt can remove
	 * it before registering the next one and only the newest instance gets surface events.
	 */
	SurfaceHolder.Callback holderCallback;
	/**
	 * Reads the display size, makes the window full-screen and keeps the screen on, then sets up
	 * the WebView with JavaScript, the AndroidFunction bridge and DOM and database storage, and
	 * loads the bundled page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager w=getWindowManager();
		Display d=w.getDefaultDisplay();
		Point size=new Point();
		d.getSize(size);
		wid=size.x;
		hei=size.y;
		Window wind = MainActivity.this.getWindow();
		wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		wind.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		webview = findViewById(R.id.webView);
		tvView = findViewById(R.id.tvView);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webview.getSettings().setJavaScriptEnabled(true);
		// The bridge instance carries this activity as its context; only methods marked
		// @JavascriptInterface, here getName and getName2, can be called from the page on API 17
		// and later, and they run on a WebView background thread, not the UI thread.
		webview.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidFunction");
		webview.setWebViewClient(new HelloWebViewClient());
		webview.loadUrl("file:///android_asset/indexAND_13.html");
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true); 
		webview.getSettings().setUseWideViewPort(true);
		surface = findViewById(R.id.surfaceView1);
		//Если экран планшета меньше 1080
		if(hei < 1080)
		{
			// Below 1080 pixels of display height both views are forced to 1920 by 1080, so a 1280
			// by 800 display still gets a 1920 by 1080 layout; otherwise they take width 1920 and
			// the display height.
			final ViewGroup.LayoutParams params=webview.getLayoutParams();
	    	params.height=1080;
	        params.width=1920;
	        webview.setLayoutParams(params);
	        final ViewGroup.LayoutParams params1 = surface.getLayoutParams();
	        params1.height=1080;
	        params1.width=1920;
	        surface.setLayoutParams(params1);
		}
		else
		{
			//Если экран планшета не меньше 1080
			final ViewGroup.LayoutParams params=webview.getLayoutParams();
	    	params.height=hei;
	        params.width=1920;
	        webview.setLayoutParams(params);
	        final ViewGroup.LayoutParams params1 = surface.getLayoutParams();
	        params1.height=hei;
	        params1.width=1920;
	        surface.setLayoutParams(params1);
		}
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		DisplayMetrics metrics =new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		// Here name is still "undefined", so this doIt call goes to its second branch and returns
		// at the player null check; doIt reads neither argument.
		final MyJavaScriptInterface mjsi = new MyJavaScriptInterface();
		SborkaPlayera s = new SborkaPlayera();
		s.doIt(tvView, mjsi);
		// включаем Web Storage
		String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webview.getSettings().setDatabasePath(databasePath);
		webview.setWebChromeClient(new WebChromeClient() {
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		      Uri uri = Uri.parse(url);
		      if(isAppPage(uri)) {
		        return false;
		      }
		      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		      view.getContext().startActivity(intent);
		      return true;
		    }
		  });
		//включим JavaScript
		webview.getSettings().setJavaScriptEnabled(true);
		// Runs a trivial script and logs its result under the tag LogName; evaluateJavascript
		// hands the value back JSON-encoded, so the log shows the word in quotes.
		webview.evaluateJavascript(
			    "(function() { return \"this\"; })();",new ValueCallback<String>() {
			        @Override
			        public void onReceiveValue(String s) {
			        	Log.d("LogName", s); 
			        }
			    });
		// Restores saze and play from preferences. saze stays null until this runs or saveSaze is
		// called, and doIt reads saze only once play starts with "1", which needs a URL first.
		MainActivity.this.loadSavedPreferences();
	} 
    /**
     * Called from getName2 on the bridge thread, and synchronized on the activity like
     * clearMediaPlayer and releaseMP, so the player cannot be released mid-call. The argument is
     * trimmed and parsed as milliseconds, so " 90000" seeks to 90 s, while a non-numeric string
     * throws NumberFormatException back to the caller. The page then gets the position the player
     * reports, through ops.
     */
    private synchronized void seekTo(String milliseconds)
    {		
        if(player == null){return;}
        player.seekTo(Integer.parseInt(milliseconds.trim()));
        webview.post(new Runnable(){
            public void run(){
                // A stop tick may have released the player since the seek.
                if(player == null){return;}
                String test = "javascript:ops("+player.getCurrentPosition()+")";
                webview.evaluateJavascript(test, null);
            }});
    }
	/**
	 * Requests a stop: play becomes "4" in memory only, and the tick scheduled 400 ms later
	 * reaches the "4" branch of doIt, which releases the player and persists PLAY as "5". Returns
	 * "4".
	 */
	public String stop()
	{
		timer = new Timer();
        mTimerTask = new MyTimerTask(); 
        timer.schedule(mTimerTask, 400);
		play = "4";
		return play;
	} 
	/**
	 * Pauses without checking whether the player is playing, schedules a tick in 400 ms and
	 * reports the pause to the page as ops(702), the value of MEDIA_INFO_BUFFERING_END and the
	 * same code onInfo forwards when buffering ends.
	 */
	private synchronized void Pauza()
	{
		if(player == null){return;}
        player.pause();
        timer = new Timer();
        mTimerTask = new MyTimerTask(); 
        timer.schedule(mTimerTask, 400);
		webview.post(new Runnable(){
		  public void run() {
		       	  String script = "javascript:ops("+MediaPlayer.MEDIA_INFO_BUFFERING_END+")";
		          webview.evaluateJavascript(script, null);
		  }});
	}
	/**
	 * Toggles playback: a playing player is paused and the page gets ops(702) as in Pauza, while a
	 * paused one is started with no message. Either way a tick follows in 400 ms.
	 */
	private synchronized void pauzastart()
	{
		if(player == null){return;}
		if(player.isPlaying())
		{
		 player.pause();
		 webview.post(new Runnable(){
			  public void run() {
			       	  String script = "javascript:ops("+MediaPlayer.MEDIA_INFO_BUFFERING_END+")";
			          webview.evaluateJavascript(script, null);
			  }});
		}
		else{player.start();}
        timer = new Timer();
        mTimerTask = new MyTimerTask(); 
        timer.schedule(mTimerTask, 400);
		webview.post(new Runnable(){
		  public void run() {
		  }});
	}
	/**
	 * Starts playback if it is not already running and reattaches the player to the surface
	 * holder, then schedules a tick in 400 ms; like the other commands' ticks, this one can start
	 * the 600 ms chain in doIt after a new player is built.
	 */
	private synchronized void start()
	{
		if(player == null){return;}
		if(!player.isPlaying())
		{
		  player.start();
		}
		player.setDisplay(surface.getHolder());  
        timer = new Timer();
        mTimerTask = new MyTimerTask(); 
        timer.schedule(mTimerTask, 400);
		webview.post(new Runnable(){
		  public void run() {
		  }});
	}
	/**
	 * Jumps one minute (60000 ms) forward from the current position, so at 2:00 it seeks to
	 * 180000; minus1 goes back the same amount, and plus5 and minus5 use five minutes (300000 ms).
	 */
	private synchronized void plus1()
	{
		if(player == null){return;}
        player.seekTo(player.getCurrentPosition()+60000);
		webview.post(new Runnable(){
		  public void run() {
		  }});
	}
	private synchronized void minus1()
	{
		if(player == null){return;}
        player.seekTo(player.getCurrentPosition()-60000);
		webview.post(new Runnable(){
		  public void run() {
		  }});
	}
	private synchronized void plus5()
	{
		if(player == null){return;}
        player.seekTo(player.getCurrentPosition()+300000);
		webview.post(new Runnable(){
		  public void run() {
		  }});
	}
	private synchronized void minus5()
	{
		if(player == null){return;}
        player.seekTo(player.getCurrentPosition()-300000);
		webview.post(new Runnable(){
		  public void run() {
		  }});
	}
	/**
	 * Called from getName on the bridge thread with a URL. Razmer sends the display size, the
	 * posted runnable sets PLAY to "1" and sends ops(11) on the UI thread, and the tick 1000 ms
	 * later runs doIt, which by then finds play starting with "1" and name set, and builds a
	 * player for the new URL.
	 */
	public String setName(String nam)
	{
		Razmer();
        timer = new Timer();
        mTimerTask = new MyTimerTask(); 
        timer.schedule(mTimerTask, 1000);
		webview.post(new Runnable(){
		  public void run() {
		       	  MainActivity.this.savePlay("PLAY", "1");
		          String playPause = "javascript:ops(11)";
		          webview.evaluateJavascript(playPause, null);
		  }});
		this.name = nam;
		return name;
	}	
    /**
     * Rereads the display size into wid and hei, which size mode 1 uses, and sends it to the page
     * as heig and wide; the posted runnable reads the copies in sentHeight and sentWidth. A 1920
     * by 1080 display gives heig(1080), then wide(1920).
     */
    public void Razmer()
    {
	    WindowManager w=getWindowManager();
	    Display d=w.getDefaultDisplay();
	    Point size=new Point();
	    d.getSize(size);
	    this.wid=size.x;
	    this.hei=size.y;
	    this.sentHeight=hei;
	    this.sentWidth=wid;
		webview.post(new Runnable(){
		  public void run() {
		       	  String http ="javascript:heig("+sentHeight+")";
        		webview.evaluateJavascript(http, null);
        		String http2 ="javascript:wide("+sentWidth+")";
        		webview.evaluateJavascript(http2, null);
		  }});
    }
	/**
	 * Only the URL and the tvView text go into the bundle; play and saze survive through
	 * preferences instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(nameVariableKey, name);
		outState.putString(textViewTexKey, ((TextView) findViewById(R.id.tvView)).getText().toString());
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle onSavedInstanceState) {
		super.onRestoreInstanceState(onSavedInstanceState);
		name = onSavedInstanceState.getString(nameVariableKey);
		String tex = onSavedInstanceState.getString(textViewTexKey);
		((TextView) findViewById(R.id.tvView)).setText(tex);
	}
	@Override
	protected void onDestroy() {
		// The player holds the decoder and the stream: it goes with the activity.
		releaseMP();
		super.onDestroy();
	}
	/**
	 * Builds the player and serves as its prepared, info, error, size and completion listener and
	 * as the surface holder callback. A new instance is made for each tick; the instance that
	 * builds a player stays registered on it and on the holder.
	 */
	private class SborkaPlayera implements MediaPlayer.OnPreparedListener,
View.OnClickListener, MediaPlayer.OnCompletionListener,
SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener 
    {
		// Запуск плеера по новому адресу или обработка текущего состояния PLAY
		void doIt(View target, Object behaviorData) {
		    // equals guards against the initial "undefined"; play is matched by its first
		    // character, so any value starting with 1 starts a new player.
		    if (!"undefined".equals(name) && play.indexOf("1")==0)
		    {
		    	// PLAY goes to "2" before the build, so the next tick takes the reporting branch
		    	// instead of building again; releaseMP drops any earlier player first.
		    	savePlay("PLAY","2");
				releaseMP();
				try {
					// The holder format is set to TRANSPARENT and then OPAQUE, the same pair the
					// "4" branch applies after a release.
					surface.getHolder().setFormat(PixelFormat.TRANSPARENT);
		            surface.getHolder().setFormat(PixelFormat.OPAQUE);
					player = new MediaPlayer();
					holder = surface.getHolder();
	            	// Surface size by the first character of saze, matching the makeItFullScreen
	            	// methods: 5 gives 1920 by 960, 4 gives 1920 by 1536, 0 gives 1920 by 800, 3
	            	// gives 1440 by 1080, 2 gives 1920 by 1080, and 1 or anything else, such as
	            	// the preference default, uses wid by hei.
	            	if(saze.indexOf("0")==0 || saze.indexOf("4")==0 || saze.indexOf("5")==0)    
		            {
		            	if(saze.indexOf("5")==0)
		            	{
		            	final ViewGroup.LayoutParams params = surface.getLayoutParams();
                        params.height = 960;
		                params.width = 1920;
		                surface.setLayoutParams(params);
		                DisplayMetrics metrics2 = new DisplayMetrics();
		                getWindowManager().getDefaultDisplay(
		            	).getMetrics(metrics2);
		            	}
		            	else if(saze.indexOf("4")==0)
			            {
		            	final ViewGroup.LayoutParams params = surface.getLayoutParams();
                        params.height = 1536;
		                params.width = 1920;
		                surface.setLayoutParams(params);
		                DisplayMetrics metrics2 = new DisplayMetrics();
		                getWindowManager().getDefaultDisplay(
		            	).getMetrics(metrics2);
			            }
		            	else{
		            	final ViewGroup.LayoutParams params = surface.getLayoutParams();
	                    params.height = 800;
	                    params.width = 1920;
	                    surface.setLayoutParams(params);
          	            DisplayMetrics metrics2 = new DisplayMetrics();
	    	            getWindowManager().getDefaultDisplay(
		            	).getMetrics(metrics2);}
		            }	
	            	else if(saze.indexOf("3")==0)    
		            {
		            	final ViewGroup.LayoutParams params = surface.getLayoutParams();
                        params.height = 1080;
		                params.width = 1440;
		                surface.setLayoutParams(params);
		                DisplayMetrics metrics2 = new DisplayMetrics();
		                getWindowManager().getDefaultDisplay(
		            	).getMetrics(metrics2);
		            }	
	            	else
	            	{
	            		if(saze.indexOf("2")==0)    
			            {
			            	final ViewGroup.LayoutParams params = surface.getLayoutParams();
                            params.height = 1080;
			                params.width = 1920;
			                surface.setLayoutParams(params);
			                DisplayMetrics metrics2 = new DisplayMetrics();
			                getWindowManager().getDefaultDisplay(
			            	).getMetrics(metrics2);
			            }
	            		else if(saze.indexOf("1")==0)
	            		{
					        final ViewGroup.LayoutParams params = surface.getLayoutParams();
					        params.height = hei;
					        params.width = wid;
					        surface.setLayoutParams(params);
					        DisplayMetrics metrics2 = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay(
					        ).getMetrics(metrics2);
			            }
	            		else
	            		{
					        final ViewGroup.LayoutParams params = surface.getLayoutParams();
					        params.height = hei;
					        params.width = wid;
					        surface.setLayoutParams(params);
					        DisplayMetrics metrics2 = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay(
					        ).getMetrics(metrics2);
	            		}
	            	}
	            player.setDataSource(name);
	            player.setDisplay(surface.getHolder());
	            player.setOnPreparedListener(this);
		        // The previous instance's holder callback is removed so that only this instance
		        // receives surfaceChanged.
		        holder.removeCallback(holderCallback);
		        holderCallback = this;
		        holder.addCallback(this);	            
                 // Preparation runs asynchronously; onPrepared starts playback once the stream is
                 // ready.
                 player.prepareAsync();
		            
		        } catch (Exception e) {

		            // Any failure during setup, for example setDataSource rejecting the URL, is
		            // only printed, and the listener registration below still runs.
		            e.printStackTrace();
		        }      
			    // This branch schedules no next tick; reporting starts with the tick that the next
			    // bridge command schedules, such as start or pauzastart.
			    player.setOnVideoSizeChangedListener(this);
			    player.setOnPreparedListener(this);
				player.setOnErrorListener(this);
				player.setOnInfoListener(this);
				webview.post(new Runnable(){
				  public void run() {
				  }});
		}
		else
		{
			// Without a player the tick ends here and nothing is rescheduled, which is how the
			// chain stops.
			if(player == null){return;}
			//Это для сохраннения данных
		        		// The timer that fired this tick is done: its thread ends before the next one.
		        		timer.cancel();
		        		// Re-arms the chain: while a player exists, each tick schedules the next
		        		// one 600 ms later, whatever play holds.
		        		timer = new Timer();
		                mTimerTask = new MyTimerTask(); 
		                timer.schedule(mTimerTask, 600);
		        // Reports progress: duration and position are stored in fields for the posted
		        // runnables and persisted as DURA and POSI, so a one-hour stream at two minutes
		        // gives duration(3600000) and position(120000).
		        if(play.indexOf("2")==0)
		        {
		        	duration = player.getDuration();
					saveDuration("DURA",duration);
					webview.post(new Runnable(){
						  public void run() {
						       	  webview.getSettings().setJavaScriptEnabled(true);
					              final String http = "javascript:duration("+duration+")";
					              webview.evaluateJavascript(http, null);
					  }});
					position = player.getCurrentPosition();
					savePosition("POSI",position);
					webview.post(new Runnable(){
						  public void run() {
						       	  webview.getSettings().setJavaScriptEnabled(true);
		                      final String http = "javascript:position("+position+")";
		                      webview.evaluateJavascript(http, null);
					  }});
		        }
		        else if(play.indexOf("3")==0)
		        {
		            // PLAY is set back to "2" before the size step, so one "3" tick changes the
		            // size once and reporting resumes on the next tick.
		            savePlay("PLAY","2");
		        	Saze();
		        }
		        else if(play.indexOf("4")==0)
		        {
		        	if(player == null){return;}
		        	// After release, player is null, so the next tick stops the chain and the
		        	// other commands return early until a new URL is set. clearMediaPlayer holds the
		        	// bridge commands' lock, so none of them uses the player while it is released.
		        	clearMediaPlayer(player);
		        	surface.getHolder().setFormat(PixelFormat.TRANSPARENT);
		        	surface.getHolder().setFormat(PixelFormat.OPAQUE);
		        	// PLAY "5" matches no branch, and with player null the next tick returns
		        	// early; ops(8) is then sent to the page.
		        	savePlay("PLAY","5");
					webview.post(new Runnable(){
					  public void run() {
					        	String stop = "javascript:ops(8)";
	                            webview.evaluateJavascript(stop, null);
					  }});
		        }
		       
		}
	}
@Override
public void onClick(View v) { }

/**
 * Releases the finished player, which sets player to null so the next tick ends the chain, and
 * sends ops(5) to the page. This listener is attached only in onInfo, so it fires only for a
 * player that has started rendering.
 */
@Override
public void onCompletion(MediaPlayer mp) {
clearMediaPlayer(mp);
webview.post(new Runnable(){
	  public void run() {
		  String script = "javascript:ops(5)";
          webview.evaluateJavascript(script, null);
	  }});
}

/**
 * Starts playback as soon as preparation ends and sends ops(7) to the page.
 */
@Override
public void onPrepared(MediaPlayer mp)
{	
	mp.start();
	webview.post(new Runnable(){
	  public void run() {
	      String script = "javascript:ops(7)";
	          webview.evaluateJavascript(script, null);
	  }});
}
/**
 * Returning false leaves the error unhandled, and MediaPlayer then calls the completion listener;
 * because that listener is attached only after rendering starts, an error before the first frame
 * leaves the player in place.
 */
@Override
public boolean onError(MediaPlayer mp, int what, int extra) {
return false;
}
@Override
public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { }

@Override
public void surfaceCreated(SurfaceHolder holder) { }
/**
 * Whenever the surface reports a new size while a player exists, the SurfaceView's layout takes
 * that width and height, replacing the size set by the saze mode.
 */
@Override
public void surfaceChanged(SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
if(player == null){return;}
final ViewGroup.LayoutParams params=surface.getLayoutParams();
params.height=height;
params.width=width;
surface.setLayoutParams(params);
DisplayMetrics metrics =new DisplayMetrics();
getWindowManager().getDefaultDisplay().getMetrics(metrics);
}
@Override
public void surfaceDestroyed(SurfaceHolder holder) { }
/**
 * Forwards every info code to the page as ops(what), the same function that receives the
 * activity's own codes 5, 7, 8, 11 and 12 and the positions from seekTo. Returning false marks the
 * info as not handled.
 */
@Override
public boolean onInfo(MediaPlayer mp, final int what, int extra) {
	infoCode = what;
	// The completion listener is attached only once frames are rendering.
	if(infoCode==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){player.setOnCompletionListener(this);}
	webview.post(new Runnable(){
	  public void run() {
	        String infoScript = "javascript:ops("+what+")";
			webview.evaluateJavascript(infoScript, null);
	  }});
   return false;
}

    }  
    /**
     * Stops and releases the given player and clears the field; it is synchronized on the
     * activity, so bridge commands wait while it runs. Callers pass the current player or the one
     * handed to onCompletion.
     */
    public synchronized void clearMediaPlayer(MediaPlayer mCurrentPlayer) {
		mCurrentPlayer.stop();
		mCurrentPlayer.release();
		player = null;
	}
	/**
	 * Releases without stopping, before a new player is built and in onDestroy; the field is
	 * cleared only if release returns, and an exception is only printed.
	 */
	private synchronized void releaseMP() {
		if (player != null) {
			try {
				player.release();
				player = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}   
	/**
	 * Timer runs run() on the timer's own thread, so the work is handed to the UI thread, where
	 * doIt can touch the views, the WebView and preferences; each tick uses a fresh SborkaPlayera.
	 */
	class MyTimerTask extends TimerTask {
		  @Override
		  public void run()
		  {
		    runOnUiThread(new Runnable() { 
		      @Override
		      public void run() {
		    	final MyJavaScriptInterface mjsi = new MyJavaScriptInterface();
				SborkaPlayera s = new SborkaPlayera();
				s.doIt(tvView, mjsi);
		      } // public void run()
		    }); // runOnUiThread
		  } // public void run()
	}
		/**
		 * Missing keys yield default strings that match none of the digit codes: for saze, doIt
		 * then uses the wid by hei size and Saze steps to "2"; for play, a tick neither builds nor
		 * reports.
		 */
		private void loadSavedPreferences() {
			SharedPreferences preferences = 
			PreferenceManager.getDefaultSharedPreferences(this);
			saze=preferences.getString("SAZE", "op!");
			play=preferences.getString("PLAY", "op2!");
		}
		/**
		 * commit writes synchronously before the in-memory saze is updated, so preferences and
		 * field agree once this returns; the stored value is returned.
		 */
		public String saveSaze(String key, String value) {
			Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(
			this).edit();	
			preferencesEditor.putString(key, value);
			preferencesEditor.commit();
			saze=value;
			return saze;
		}
		/**
		 * Same as saveSaze, but for play. Every persisted PLAY change goes through here.
		 */
		public String savePlay(String key, String value) {
			// Every savePlay call in this class runs on the UI thread, inside doIt or a posted
			// runnable.
			Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(
			this).edit();
			preferencesEditor.putString(key, value); 
			preferencesEditor.commit();
			play=value;
			return play;
		}
		/**
		 * The int is stored with putLong, so reading DURA back needs getLong; savePosition does
		 * the same for POSI.
		 */
		protected int saveDuration(String key, int value) {
			Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(
			this).edit();
			preferencesEditor.putLong(key, value);
			preferencesEditor.commit();
			return value;
		}
		protected int savePosition(String key, int value) {
			Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(
			this).edit();
			preferencesEditor.putLong(key, value);
			preferencesEditor.commit();
			return value;
		}
	// Переключает размер видео на следующий по кругу и сохраняет его
	private void Saze()
	{
		// Without a player the size mode does not change.
		if(player == null){return;}
		// Cycle of modes: 1 or unknown to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 0 and 0 back to 1, each
		// applying the size doIt uses for the new mode; for example "3" calls makeItFullScreen4
		// (1920 by 1536) and stores "4".
		if(!(saze.indexOf("0")==0 || saze.indexOf("4")==0 || saze.indexOf("5")==0))
		{
			if(saze.indexOf("3")==0)
			{
			    this.makeItFullScreen4();
			    saveSaze("SAZE","4");
			}
			else if(saze.indexOf("2")==0)
			{
		        this.makeItFullScreen3();
				saveSaze("SAZE","3");
			}
			else
			{
			    this.makeItFullScreen2();
	            saveSaze("SAZE","2");
			}
	    }
		else
		{
			if(saze.indexOf("5")==0)
			{
			   this.makeItFullScreen6();
			   saveSaze("SAZE","0");
			}
			else if(saze.indexOf("4")==0)
			{
				this.makeItFullScreen5();
				saveSaze("SAZE","5");
			}
			else
			{
			    WindowManager w=getWindowManager();
			    Display d=w.getDefaultDisplay();
			    Point size=new Point();
			    d.getSize(size);
			    // Mode 1 takes wid and hei as last set by onCreate or Razmer.
			    this.makeItFullScreen();
				saveSaze("SAZE","1");
			}
		}
		
		webview.post(new Runnable(){
	 		  public void run() {
	 		  // The mode is spliced in unquoted, so "4" becomes sazes(4) and the page gets a
	 		  // number.
	 		  String sazeScript = "javascript:sazes("+saze+")";
	          webview.evaluateJavascript(sazeScript, null); 
	 		  }});
	}
    /**
     * Size for mode 1: the display size from wid and hei.
     */
    private void makeItFullScreen()
    {
        final ViewGroup.LayoutParams params = surface.getLayoutParams();
        params.height = hei;
        params.width = wid;
        surface.setLayoutParams(params);
        DisplayMetrics metrics2 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay(
    	).getMetrics(metrics2);
    }
   /**
    * Size for mode 2.
    */
   private void makeItFullScreen2()
   {
	   final ViewGroup.LayoutParams params = surface.getLayoutParams();
       params.height = 1080;
       params.width = 1920;
       surface.setLayoutParams(params);
       DisplayMetrics metrics2 = new DisplayMetrics();
       getWindowManager().getDefaultDisplay(
   	   ).getMetrics(metrics2);
   }
   /**
    * Size for mode 3.
    */
   private void makeItFullScreen3()
   {
   	   final ViewGroup.LayoutParams params = surface.getLayoutParams();
       params.height = 1080;
       params.width = 1440;
       surface.setLayoutParams(params);
       DisplayMetrics metrics2 = new DisplayMetrics();
       getWindowManager().getDefaultDisplay(
   	   ).getMetrics(metrics2);
   }
   /**
    * Size for mode 4.
    */
   private void makeItFullScreen4()
   {
   	   final ViewGroup.LayoutParams params = surface.getLayoutParams();
       params.height = 1536;
       params.width = 1920;
       surface.setLayoutParams(params);
       DisplayMetrics metrics2 = new DisplayMetrics();
       getWindowManager().getDefaultDisplay(
   	   ).getMetrics(metrics2);
   }
   /**
    * Size for mode 5.
    */
   private void makeItFullScreen5()
   {
   	   final ViewGroup.LayoutParams params = surface.getLayoutParams();
       params.height = 960;
       params.width = 1920;
       surface.setLayoutParams(params);
       DisplayMetrics metrics2 = new DisplayMetrics();
       getWindowManager().getDefaultDisplay(
   	   ).getMetrics(metrics2);
   }
   /**
    * Size for mode 0.
    */
   private void makeItFullScreen6()
   {
   	   final ViewGroup.LayoutParams params = surface.getLayoutParams();
       params.height = 800;
       params.width = 1920;
       surface.setLayoutParams(params);
       DisplayMetrics metrics2 = new DisplayMetrics();
       getWindowManager().getDefaultDisplay(
   	   ).getMetrics(metrics2);
   }	
	/**
	 * Bridge object exposed as AndroidFunction. The no-argument constructor leaves mContext null;
	 * such instances are only passed to doIt, which does not read them.
	 */
	class MyJavaScriptInterface {

		Context mContext;

		MyJavaScriptInterface(Context c) {
			mContext = c;
		}
		public MyJavaScriptInterface() {
		}

		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		public void openAndroidDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
			dialog.setTitle("ОПАСНОСТЬ!");
			dialog.setMessage("Вы можете делать то, что хотите!");
			dialog.setPositiveButton("Далее", null);
			dialog.show();
		}
		/** Функция в которой мы принимаем значение, введенное пользователем **/
		@JavascriptInterface
		public String getName(String aName) {
			// Dispatches on the first character, so at most one branch matches: an http or https
			// URL goes to setName, "s" kills the process, 1 stops, 2 toggles, 3 starts, 4 pauses,
			// t and p go five minutes back and forward, m and v one minute back and forward, z
			// resends the size and r steps the size; 5, 8 and anything else do nothing. The
			// argument is returned, except for r.
			if(aName.indexOf("http://")==0 || aName.indexOf("https://")==0)
			{
				setName(aName);
				return aName;
			}
			if(aName.indexOf("s")==0)
			{
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			if(aName.indexOf("1")==0)
			{
				stop();
			}
			if(aName.indexOf("2")==0)
			{
				pauzastart();
			}
			if(aName.indexOf("3")==0)
			{
				start();
			}
			if(aName.indexOf("4")==0)
			{
				Pauza();
			}
			if(aName.indexOf("5")==0)
			{
			}
			if(aName.indexOf("8")==0)
			{
			}
			if(aName.indexOf("t")==0)
			{
				minus5();
			}
			if(aName.indexOf("p")==0)
			{
				plus5();
			}
			if(aName.indexOf("m")==0)
			{
				minus1();
			}
			if(aName.indexOf("v")==0)
			{
				plus1();
			}
			if(aName.indexOf("z")==0)
			{
				Razmer();
			}
			if(aName.indexOf("r")==0)
			{
				// r sets play to "3" directly, in memory only, and the tick 400 ms later runs Saze
				// through doIt; "3" is returned to the page.
				timer = new Timer();
				mTimerTask = new MyTimerTask();
				timer.schedule(mTimerTask, 400);
				play = "3";
				return play;
			}
			return aName;
		}
		@JavascriptInterface
		public String getName2(String aName) {
           // The page passes a position in milliseconds as text, and the same string is returned.
           seekTo(aName);
		return aName;		  
		}
	}
	/**
	 * Pages stay inside the WebView only if they are files under /android_asset/ with no ".." in
	 * the path, or http/https pages on zalvino.ru or its subdomains.
	 */
	private boolean isAppPage(Uri uri) {
		// A URI without a scheme, or with any scheme other than file, http or https, is not an app
		// page.
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			String path = uri.getPath();
			return path != null && path.startsWith("/android_asset/") && !path.contains("..");
		}
		// The leading dot in the suffix test keeps a host that merely ends in the same letters,
		// with no dot before them, from matching, while subdomains at any depth pass.
		String host = uri.getHost();
		return ("http".equals(scheme) || "https".equals(scheme)) && host != null
				&& (host.equals("zalvino.ru") || host.endsWith(".zalvino.ru"));
	}
	/**
	 * App pages load in the WebView through an explicit loadUrl; anything else goes to whatever
	 * app handles ACTION_VIEW, and if none does, the exception is printed and nothing opens.
	 * Returning true in both cases keeps the WebView from navigating on its own.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (isAppPage(uri)) {
				view.loadUrl(url);
				return true;
			}
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}
	}
	/**
	 * Переопределяем выход по нажатию клавиши возврат и
	 * возвращение назад в webview
	 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With WebView history, Back is consumed and ops(12) is sent to the page instead of
		// navigating back; without history the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.loadUrl("javascript:ops(12)");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
