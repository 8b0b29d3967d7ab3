/*
 * Hosts the classic 2048 page from the app's assets in a WebView and forwards its events to Google
 * Play Games. The page calls the "Android" object: setScore keeps the latest score in the static
 * bestScore, and "Won" or "Game Over" push it through AccomplishmentsOutbox, with a win also
 * pushing the classic achievement. Without sign-in, the pending score and achievement are written
 * to "prefs1" and read back in onCreate, so a later signed-in push delivers them. "Next" opens the
 * chess screen and closes this one.
 */
package com.cyrotor.galore2048;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.example.games.basegameutils.GameHelper;

@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
public class Classic extends BaseGameActivity {
	// Latest score from the page's setScore, read by updateScore when a win or game over is
	// relayed.
	public static int bestScore;
	public static boolean gameOver=false;
	public static boolean highscoreAch;
	// Set to true by a "Won" event right before updateAchievement passes it on.
	public static boolean classicAch;
	// RC_UNUSED is the request code used when opening the leaderboard and achievement screens.
	final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	private static boolean DEF_FULLSCREEN = true;
	private WebView mWebView;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The status bar is hidden before anything else, regardless of the stored full-screen
		// choice.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		GameHelper gameHelper = getGameHelper();
		// No automatic sign-in is tried, so pushes are saved locally until the player is signed
		// in.
		gameHelper.setMaxAutoSignInAttempts(0);

		// Lock to portrait when the resources ask for it; large screens with
		// auto-rotate enabled follow the sensor instead.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		boolean isScreenRotate = false;
		try {
			// Auto-rotate counts as on only when the setting equals 1; a missing setting counts as
			// off.
			isScreenRotate = 1 == Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		}

		catch (SettingNotFoundException e) {
			isScreenRotate = false;
		}
		int size = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// Runs after the portrait lock and can override it: large or extra-large screens with
		// auto-rotate on follow the sensor.
		if ((size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				&& isScreenRotate) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		setContentView(R.layout.webview2048);

		findViewById(R.id.imageAchieve).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onShowAchievementsRequested();
					}
				});

		findViewById(R.id.imageLeader).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onShowLeaderboardRequested();
					}
				});

		// Get the webview from the view
		mWebView = (WebView) findViewById(R.id.webView1);

		// Get the settings from the webview
		WebSettings settings = mWebView.getSettings();

		// Lets set certain settings for performance
		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Exposes MyJavascriptInterface to the page under the name "Android".
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this),
				"Android");

		String packageName = getPackageName();

		/* We need to enable Java Script */
		settings.setJavaScriptEnabled(true);
		/* DOM Storage is required by HTML5 Web Application to save game information */
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath("/data/data/" + packageName + "/databases");

		// Restoring the saved WebView state keeps a running game across recreation; only a fresh
		// start clears the cache and reloads classic.html.
		if (savedInstanceState != null)
			mWebView.restoreState(savedInstanceState);
		else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/classic.html");
		}

		// Reloads anything left pending in "prefs1" by an earlier run.
		mOutbox.loadLocal(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	// Pending classic achievement and high score; -1 means no score is pending.
	class AccomplishmentsOutbox {
		boolean mClassicAchievement = false;
		int mHighScore = -1;
		String FILENAME = "tempstorage";

		AccomplishmentsOutbox() {
		}

		boolean isEmpty() {
			return !mClassicAchievement && mHighScore < 0;
		}

		/**
		 * "HighScore_" in "prefs1" is the same key ChiZodiac uses, so both screens share one
		 * pending score.
		 */
		public void saveLocal(Context ctx) {
			SharedPreferences prefs1 = ctx.getSharedPreferences("prefs1",
					Context.MODE_PRIVATE);
			Editor edit = prefs1.edit();
			edit.putBoolean("ClassicAchieve_", mClassicAchievement);
			edit.putInt("HighScore_", mHighScore);
			edit.commit();
		}

		public void loadLocal(Context ctx) {
			SharedPreferences sprefs1;
			sprefs1 = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
			mClassicAchievement = sprefs1.getBoolean("ClassicAchieve_",
					false);
			// Defaults to -1 so nothing is pending on a first run.
			mHighScore = sprefs1.getInt("HighScore_", -1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void updateScore() {
		updateLeaderboard(bestScore);
		submitScore();
	}

	// checkForAchievements must run first, since it sets the flag pushAccomplishments reads.
	public void updateAchievement() {
		checkForAchievements(classicAch);
		pushAccomplishments();
	}

	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onSignInSucceeded() {
	}

	private void saveFullScreen(boolean isFullScreen) {
		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Editor edit = defaultPrefs.edit();
		edit.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
		edit.commit();
	}

	// Reads the saved full-screen choice, defaulting to DEF_FULLSCREEN (true).
	private boolean isFullScreen() {
		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		return defaultPrefs.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
	}

	private void applyFullScreen(boolean isFullScreen) {
		if (isFullScreen)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void onShowLeaderboardRequested() {
		if (isSignedIn()) {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
					getApiClient(), getString(R.string.leaderboard_best)),
					RC_UNUSED);
		} else {
			showAlert(getString(R.string.leaderboard_not_available));
		}
	}

	protected void onShowAchievementsRequested() {
		if (isSignedIn()) {
			startActivityForResult(
					Games.Achievements.getAchievementsIntent(getApiClient()),
					RC_UNUSED);
		} else {
			showAlert(getString(R.string.achievements_not_available));
		}
	}

	// Marks the outbox and shows a toast only when not signed in; the unlock itself happens in
	// pushAccomplishments.
	void checkForAchievements(boolean classicAch) {

		// Check for Classic achievement
		if (classicAch) {
			mOutbox.mClassicAchievement = true;
			achievementToast(getString(R.string.achievement_classic_text));
		}
	}

	// Signed in: unlocks directly; otherwise only a toast with the fallback text is shown.
	void unlockAchievement(int achievementId, String fallbackString) {
		if (isSignedIn()) {
			Games.Achievements.unlock(getApiClient(),
					getString(achievementId));
		} else {
			Toast.makeText(
					this,
					getString(R.string.achievement) + ": " + fallbackString,
					Toast.LENGTH_LONG).show();
		}
	}

	void achievementToast(String achievement) {
		// Only show our own toast if not signed in.
		if (!isSignedIn()) {
			Toast.makeText(
					this,
					getString(R.string.achievement) + ": " + achievement,
					Toast.LENGTH_LONG).show();
		}
	}

	// A sent achievement is cleared before the save, so it is not sent again after a reload;
	// without sign-in the flag is saved and kept for later.
	void pushAccomplishments() {
		if (!isSignedIn()) {
			// can't push to the cloud, so save locally
			mOutbox.saveLocal(this);
			return;
		}

		if (mOutbox.mClassicAchievement) {
			Games.Achievements.unlock(getApiClient(),
					getString(R.string.achievement_classic));
			mOutbox.mClassicAchievement = false;
		}
		
		mOutbox.saveLocal(this);
	}

	// Example: pending 900 and signed in means 900 is submitted, then -1 is stored; not signed in
	// means 900 is stored for a later call.
	private void submitScore() {
		if (!isSignedIn()) {
			// can't push to the cloud, try again later
			mOutbox.saveLocal(this);
			return;
		}

		if (mOutbox.mHighScore >= 0) {
			// updating leaderboard
			Games.Leaderboards.submitScore(getApiClient(),
					getString(R.string.leaderboard_best), mOutbox.mHighScore);
			Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
			mOutbox.mHighScore = -1;
		}

		mOutbox.saveLocal(this);
	}

	// Only raises the pending score: pending 900 with bestScore 600 stays 900, while -1 with 600
	// becomes 600.
	void updateLeaderboard(int bestScore) {
		if (mOutbox.mHighScore < bestScore) {
			mOutbox.mHighScore = bestScore;
		}
	}

	public class MyJavascriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		MyJavascriptInterface(Context c) {
			mContext = c;
		}

		/** Receive game events from the web page */
		@JavascriptInterface
		public void setData(String data) {
			// Events are matched one by one and unknown strings are only logged; "Won" pushes the
			// achievement before the score.
			Log.d("My Tag", data);
			if ("Won".equals(data)) {
				classicAch = true;
				updateAchievement();
				updateScore();
			}
			if ("Game Over".equals(data)) {
				gameOver = true;
				updateScore();
			}
			if ("Next".equals(data)) {
				nextGame();
			}

		}

		private void nextGame() {
			// Starts the chess screen by its action string and finishes this one, so Back skips
			// it.
			Intent i = new Intent("com.cyrotor.galore2048.Chess");
	        startActivity(i);
			finish();
			
		}

		/** Receive the current score from the web page */
		@JavascriptInterface
		public void setScore(String data) {
			// Throws NumberFormatException for text that is not a whole number; the value is sent
			// only on a later "Won" or "Game Over".
			bestScore = Integer.parseInt(data.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
		}

	}

}
