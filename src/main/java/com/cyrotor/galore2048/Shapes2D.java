package com.cyrotor.galore2048;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
public class Shapes2D extends BaseGameActivity {
	
	private WebView mWebView;
	public static int bestScore;
	public static boolean shapes2dAch;
	public static boolean gameOver = false;
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001; 
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	public static boolean highscoreAch;
	private static boolean DEF_FULLSCREEN = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Making it full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window flags are set before super.onCreate and setContentView so the first frame is
		// already drawn without the status bar.
		super.onCreate(savedInstanceState);
		// Zero auto sign-in attempts means the game helper never starts a sign-in by itself;
		// isSignedIn() stays false until the player signs in some other way.
		getGameHelper().setMaxAutoSignInAttempts(0);

		/* ---------- For orientation change ---------- */
		Resources res = getResources();
		//Decide what orientation we should use
		final boolean isPortrait_Only = res.getBoolean(R.bool.portrait_only);
		if (isPortrait_Only){
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		} 

		//If this is large Tablet
		boolean isLargeTablet = false;
		boolean canRotateScreen = false;
		//Check whether auto-rotation is switched on
		try {
		    // A missing setting throws SettingNotFoundException, which is swallowed, so
		    // canRotateScreen keeps its default of false and the tablet stays locked.
		    if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1){
		        canRotateScreen = true;
		    }else{
		        canRotateScreen = false;
		    }
		} catch (SettingNotFoundException e) {
		}
		int screenSize = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra large screens follow the sensor when auto-rotation is on
		isLargeTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
		// This runs after the portrait check, so on a large or extra large screen with
		// auto-rotation on, sensor orientation overrides a portrait_only lock.
		if (  isLargeTablet && canRotateScreen)    {
		    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} 

		/* ---------- End for orientation change ---------- */
		setContentView(R.layout.webview2048);
		findViewById(R.id.imageAchieve).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onShowAchievementsRequested();
			}
		});
		findViewById(R.id.imageLeader).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onShowLeaderboardRequested();			
			}
		});
		
		
		mWebView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = mWebView.getSettings();
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The page sees this object as "Android"; only methods marked @JavascriptInterface are
		// callable from script.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android");
		String packageName = this.getPackageName();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Database storage is pinned under the app's own package directory, so saved page data
		// stays private to this app.
		settings.setDatabasePath("/data/data/" + packageName + "/databases");
		
		// On recreation the WebView restores its saved page and history instead of reloading, so
		// an in-progress board survives rotation.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		
		} else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/shapes2d.html"); 
		}
		// Pending accomplishments are reloaded from "prefs1" so anything queued while signed out
		// can be pushed once signed in.
		mOutbox.loadLocal(this);
	}
	
	// Methods here are called by the WebView on a background thread, not the UI thread, and they
	// touch static and outbox state without locking.
	public class MyJavascriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		MyJavascriptInterface(Context c) {
			mContext = c;

		}

		/**
		 * Handle game events sent from the web page
		 */
		@JavascriptInterface
		public void setData(String text) {
			Log.d("My Tag", text);
			// A win records the achievement, queues the score and opens the next theme, in that
			// order; the three strings are matched exactly and anything else is ignored.
			if ("Won".equals(text)) {
				shapes2dAch = true;
				updateAchievement();
				updateScore();
				unlockNextGame();
			}
			if ("Game Over".equals(text)) {
				gameOver = true;
				updateScore();
			}
			if("Next".equals(text)){
				nextGame();
			}
		}

		private void unlockNextGame() {
			// Theme 9 is written both to the static field and to "prefs2" so the unlock persists
			// across restarts; both happen only over a lower level, so repeated wins add no
			// duplicates.
			if (MainActivity.themeNum < 9) {
			MainActivity.themeNum = 9;
			SharedPreferences prefs2 = mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs2.edit();
			editor.putInt("themeNum_",MainActivity.themeNum);
			editor.commit();
			MainActivity.themes.add("Shapes (3D)");
			}
			Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));
		}

		private void nextGame() {
			// finish() follows startActivity so Back from the next game does not return to this
			// one.
			Intent i = new Intent("com.cyrotor.galore2048.Shapes3D");
			startActivity(i);
			finish();
		}

		@JavascriptInterface
		public void setScore(String text) {
			// Integer.parseInt throws NumberFormatException on empty, null or non-numeric text,
			// and the exception escapes to the JavaScript bridge.
			bestScore = Integer.parseInt(text.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
		}

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The WebView state goes into the bundle beside the views' and the activity's own.
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private void saveFullScreen(boolean setFullScreen) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edit = sp.edit();
		
		edit.putBoolean(IS_FULLSCREEN_PREF, setFullScreen);
		edit.commit();
	}

	private boolean isFullScreen() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
	}

	private void applyFullScreen(boolean requestFullScreen) {
		if(requestFullScreen){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
	}
	


	/**
	 *  Calling the Leaderboards
	 */
	protected void onShowLeaderboardRequested() {
		if (isSignedIn()) {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent( 
					getApiClient(), getString(R.string.leaderboard_best)), RC_UNUSED); 
		} else { 
			showAlert(getString(R.string.leaderboard_not_available));
		}
	}
	/**
	 *  Calling the Achievements
	 */
	protected void onShowAchievementsRequested() { 
		if (isSignedIn()) { 
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED); 
		} else { 
			showAlert(getString(R.string.achievements_not_available)); 
		} 
	} 

	
	@Override
	public void onSignInFailed() {

	}
	@Override
	public void onSignInSucceeded() {

	}
	
	/**
	 *  Updating score and achievements
	 */
	//AccomplishmentsOutbox
	class AccomplishmentsOutbox { 
		//privates to update achievements based on parameters// 
		//and Storing locally
		String FILENAME = "tempstorage";
		/**
		 * Outbox invariant: a true flag or a score of 0 or more means work is waiting to be sent;
		 * -1 means no score is pending.
		 */
		boolean mShapes2DAchievement = false; 
		int mHighScore  =-1;
		boolean isEmpty(){ 
			return !mShapes2DAchievement && mHighScore < 0;
		} 
		public void saveLocal(Context ctx) { 
			SharedPreferences prefs1 = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
			Editor edit = prefs1.edit();
			edit.putBoolean("Shapes2DAchieve_", mShapes2DAchievement);
			// Every theme activity shares the "prefs1" file and the "HighScore_" key, so a pending
			// score saved here can be read and submitted by another theme.
			edit.putInt("HighScore_",mHighScore);
			edit.commit();
		} 
		public void loadLocal(Context ctx) { 
			SharedPreferences sprefs1 = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
			mShapes2DAchievement = sprefs1.getBoolean("Shapes2DAchieve_", false);
			mHighScore = sprefs1.getInt("HighScore_",-1);
		}
	}
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();
	void pushAccomplishments(){ 	
		// When signed out, flags are only persisted; nothing is cleared, so they are sent on a
		// later signed-in call.
		if (!isSignedIn()) { 			
			//If it is not signed in then store locally.
			mOutbox.saveLocal(this);
		}else { 
			// If it is signed in then store locally and to server.
			if (mOutbox.mShapes2DAchievement){ 
				Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_shapes2d)); 
				// The flag is cleared after unlock is requested and then saved, so the achievement
				// is not queued again.
				mOutbox.mShapes2DAchievement = false; 
			}
			mOutbox.saveLocal(this); 
		}
	}
	
	//private function to push high scores
	private void submitScore(){ 
		if (!isSignedIn()) { 			
			//If it is not signed in then store locally.
			mOutbox.saveLocal(this);
		}else { 
			// The score is reset to -1 after submitting so the same value is not sent twice; the
			// next update stores any higher score.
			if (mOutbox.mHighScore >= 0){
				Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_best), mOutbox.mHighScore); 
				Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
				mOutbox.mHighScore=-1;				
			}
			mOutbox.saveLocal(this); 
		}
	}
	/* check for needed achievements
	 */
	void checkForAchievements(boolean won) { 
		if (won) { 
			mOutbox.mShapes2DAchievement = true; 
			achievementToast(getString(R.string.achievement_shapes2d_text));
		} 
	} 
	
	/*
	 * Unlocking the achievement and also depending on the login it will show a Toast. 
	 */
	void unlockAchievement(int achievementId, String fallbackString) { 
		if (isSignedIn()) { 
			Games.Achievements.unlock(getApiClient(), getString(achievementId)); 
		} else { 
			Toast.makeText(this, getString(R.string.achievement)
					+": "+fallbackString, Toast.LENGTH_LONG)
					.show();
		}

	}
	/* Depending on the sign in or sign out status Toast will be shown
	 * 
	 */
	void achievementToast(String achievement) { 
		if (!isSignedIn()) { 
			Toast.makeText(this, getString(R.string.achievement)+": "+achievement, Toast.LENGTH_LONG).show(); 
		} 
	}
	void updateLeaderboard(int score) { 
		// Only a score above the pending one is kept; for example, pending 512 and a new score of
		// 256 leaves 512.
		if (mOutbox.mHighScore < score){ 
			mOutbox.mHighScore = score; 
		} 
	} 


	public void updateAchievement() {
		checkForAchievements(shapes2dAch);
		pushAccomplishments();
	}
	
	public void updateScore() {
		// bestScore holds whatever setScore last received, so a game ending before any setScore
		// call queues 0.
		updateLeaderboard(bestScore);
		submitScore();
	}

}
