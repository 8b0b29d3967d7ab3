package com.cyrotor.galore2048;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
public class Dice extends BaseGameActivity {

	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	private static boolean DEF_FULLSCREEN = true;
	public static boolean gameOver = false;

	private WebView mWebView;

	public static int bestScore;
	public static boolean diceAch;
	public static boolean highscoreAch;

	// RC_UNUSED is passed as the request code for the leaderboard and achievement screens.
	// RC_RESOLVE is never read in this class.
	final int RC_RESOLVE = 5000, RC_UNUSED = 5001;

	// Holds unsynced accomplishments. It is refilled from "prefs1" at the end of onCreate, so any
	// value set before that point is overwritten.
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A hack to achieve full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The fullscreen flag is set before super.onCreate so that the window starts without the
		// status bar.
		super.onCreate(savedInstanceState);

		// Zero auto sign-in attempts means Play Games connects only when the user signs in
		// explicitly. Until then, progress stays in the outbox.
		getGameHelper().setMaxAutoSignInAttempts(0);
		
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		/*
		 * Restrict rotation to portrait for small screens, always allow
		 * landscape for larger screens
		 */

		boolean autoRotateOn = false;

		// See if Android's autorotation is turned on
		try {
			autoRotateOn = (Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION) == 1);
		} catch (SettingNotFoundException e1) {
		}

		// Check current screen size. Large screen need landscape to fully
		// display menus etc.

		int size = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// Sensor rotation is requested only on large or xlarge screens with system auto-rotate on.
		// On those screens it overrides the portrait lock applied above.
		if ((size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				&& autoRotateOn) {

			// enable autorotation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		setContentView(R.layout.webview2048);
		findViewById(R.id.imageAchieve).setOnClickListener(
				new OnClickListener() {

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
		WebSettings ws = mWebView.getSettings();
		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The page reaches this bridge as the global "Android". Its callbacks run on a WebView
		// thread, not on the UI thread.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this),
				"Android");
		String packageName = this.getPackageName();

		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		// The database path is built from the package name. This keeps WebView storage inside the
		// app's data directory.
		ws.setDatabasePath("/data/data/" + packageName + "/databases");

		// if this is the initial start, load the url
		if (savedInstanceState != null) {
			// A saved bundle restores the WebView's own state instead of reloading, so a rotation
			// does not restart the game page.
			mWebView.restoreState(savedInstanceState);

		} else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/dice.html");
		}

		// load outbox from file
		mOutbox.loadLocal(this);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The WebView state goes into the bundle beside the views' and the activity's own.
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);

	}

	// bestScore is first merged into the outbox high score, then pushed or persisted.
	public void updateScore() {
		// record the best score if it is higher
		updateLeaderboard(bestScore);

		// Push those accomplishments to the cloud, if signed in
		submitScore();

	}

	// diceAch is static and is never reset, so once it is set every later call re-marks the
	// achievement.
	public void updateAchievement() {

		// check for achievements
		checkForAchievements(diceAch);

		// Push those accomplishments to the cloud, if signed in
		pushAccomplishments();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** Store the user's current setting in the shared preference */
	private void saveFullScreen(boolean isFullScreen) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
		editor.commit();
	}

	/** Load the last known setting of full screen from the shared preference */
	private boolean isFullScreen() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		return preferences.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
	}

	/** Apply the full screen setting to the screen */
	private void applyFullScreen(boolean isFullScreen) {

		// A true argument clears FLAG_FULLSCREEN and a false argument sets it. This is the reverse
		// of what the parameter name suggests.
		if (isFullScreen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// A hack to achieve full screen
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onSignInSucceeded() {
		// Nothing done here

	}

	@Override
	public void onSignInFailed() {
		// Nothing done here

	}

	// /////////////////////////////////////////////////////////
	//
	// ACCOMPLISHMENTS
	//
	// /////////////////////////////////////////////////////////

	protected void onShowLeaderboardRequested() {

		if (isSignedIn()) {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(
					getApiClient(), getString(R.string.leaderboard_best)),
					RC_UNUSED);
		} else
			showAlert(getString(R.string.leaderboard_not_available));
	}

	/**
	 * Show achievements requested
	 */
	protected void onShowAchievementsRequested() {

		if (isSignedIn()) {
			startActivityForResult(
					Games.Achievements.getAchievementsIntent(getApiClient()),
					RC_UNUSED);
		} else
			showAlert(getString(R.string.achievements_not_available));
	}

	/**
	 * Mark the dice achievement in the outbox if it has been met, and show a
	 * toast when not signed in
	 * 
	 * @param diceAchievement
	 *            whether the dice game was won
	 */
	void checkForAchievements(boolean diceAchievement) {

		// dice achieve
		if (diceAchievement) {

			mOutbox.mDiceAchievement = true;
			achievementToast(getString(R.string.achievement_dice_text));
		}
	}

	/**
	 * Unlock an achievement on Google Play services if signed in, otherwise
	 * show a toast
	 * 
	 * @param achievementId
	 *            The string resource ID holding the Google Play services
	 *            achievement ID
	 * @param fallbackString
	 *            A string to show on the toast when not signed in
	 */
	void unlockAchievement(int achievementId, String fallbackString) {

		if (isSignedIn()) {
			Games.Achievements.unlock(getApiClient(), getString(achievementId));
		} else {
			Toast.makeText(
					this,
					getString(R.string.achievement) + ": " + fallbackString,
					Toast.LENGTH_LONG).show();
		}
	}

	/** Display an achievement toast */
	void achievementToast(String achievement) {

		if (!isSignedIn()) {
			Toast.makeText(
					this,
					getString(R.string.achievement) + ": " + achievement,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Push locally-tracked accomplishments to the cloud. For achievement it
	 * would unlock the google play version
	 */
	void pushAccomplishments() {

		if (!isSignedIn()) {
			// cache them locally
			mOutbox.saveLocal(this);
		} else {

			// The flag is cleared only after the unlock call is issued. The following saveLocal
			// then persists the cleared flag.
			if (mOutbox.mDiceAchievement) {
				Games.Achievements.unlock(getApiClient(),
						getString(R.string.achievement_dice));
				mOutbox.mDiceAchievement = false;

			}
			// Ensure that unsynced achievements are also saved locally
			mOutbox.saveLocal(this);
		}
	}

	/**
	 * If a pending highscore is stored in the outbox, submit it to the cloud
	 */
	private void submitScore() {

		// When signed out, the pending score stays in the outbox and is saved to "prefs1" for a
		// later session.
		if (!isSignedIn()) {
			// cache them locally
			mOutbox.saveLocal(this);
		} else {

			// SUBMIT UPDATED HIGHSCORE
			if (mOutbox.mHighScore >= 0) {
				Games.Leaderboards.submitScore(getApiClient(),
						getString(R.string.leaderboard_best), mOutbox.mHighScore);
				Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
				// The score is reset after submission so the next updateLeaderboard starts from
				// -1. Any score above -1 will then replace it.
				mOutbox.mHighScore = -1;
			}

			// Ensure that unsynced scores are also saved locally

			mOutbox.saveLocal(this);
		}
	}

	/**
	 * Figure out (locally) if the score is more than previous highscore. The
	 * new score gets updated in the variable mHighScore
	 * 
	 * @param score
	 *            Best score
	 */
	void updateLeaderboard(int score) {

		// Only a larger score is kept. Example: with 512 pending, a score of 256 is ignored and
		// 1024 replaces it.
		if (mOutbox.mHighScore < score) {
			mOutbox.mHighScore = score;
		}
	}

	/** A convenience class to keep track of the things we should push to the cloud. */
	class AccomplishmentsOutbox {
		boolean mDiceAchievement = false;
		int mHighScore = -1;

		boolean isEmpty() {
			// The outbox is empty when there is no pending achievement and the high score is
			// negative.
			return !mDiceAchievement && mHighScore < 0;
		}

		// unused file name
		String FILENAME = "tempstorage";

		/** Save this object locally */
		public void saveLocal(Context context) {
			// use shared preference based storage

			SharedPreferences sprefs1 = context.getSharedPreferences("prefs1",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor1 = sprefs1.edit();
			editor1.putBoolean("DiceAchieve_", mDiceAchievement);
			// The "HighScore_" key in "prefs1" is also written by the Fruits outbox. Each activity
			// therefore sees the other's pending score.
			editor1.putInt("HighScore_", mHighScore);
			editor1.commit();
		}

		/** Load a previously saved local object */
		public void loadLocal(Context context) {
			// use shared preference based storage
			SharedPreferences sprefs1 = context.getSharedPreferences("prefs1",
					Context.MODE_PRIVATE);

			mDiceAchievement = sprefs1.getBoolean("DiceAchieve_", false);
			// The -1 default matches the "nothing pending" marker.
			mHighScore = sprefs1.getInt("HighScore_", -1);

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

			String TAG = "My Tag";
			Log.d(TAG, data);

			// data sent from the webview decides whether an achievement is
			// set, the score is updated or the next game is started

			// game won
			if ("Won".equals(data)) {

				// Order matters. The achievement is handled first, then the score, then the next
				// theme is unlocked.
				diceAch = true;

				// check for achievement

				updateAchievement();

				// check for Highscore and update
				updateScore();
				unlockNextGame();

			}

			// game over
			if ("Game Over".equals(data)) {

				gameOver = true;

				// check for Highscore and update
				updateScore();

			}

			// start the next game if the next button is pressed
			if ("Next".equals(data)) {

				nextGame();

			}

		}

		private void unlockNextGame() {

			// The stored theme number is only raised: winning here records 2 unless a later theme is
			// already unlocked.
			if (MainActivity.themeNum < 2) {
			MainActivity.themeNum = 2;

			// update number of themes attempted

			SharedPreferences sprefs2 = mContext.getSharedPreferences("prefs2",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor2 = sprefs2.edit();

			editor2.putInt("themeNum_", MainActivity.themeNum);
			editor2.commit();

			// The entry is added with the unlock only, so repeated wins add "Colors" once.
			MainActivity.themes.add("Colors");
			}

			Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));

		}

		private void nextGame() {

			Intent i = new Intent(
					"com.cyrotor.galore2048.Colors");
			startActivity(i);
			// This activity is finished after the next one starts, so Back does not return to this
			// game.
			Dice.this.finish();

		}

		@JavascriptInterface
		public void setScore(String data) {

			// receive score from webView and update the variable bestScore
			bestScore = Integer.parseInt(data.toString());

			String TAG = "Score Tag";
			Log.d(TAG, String.valueOf(bestScore));

		}
	}

}
