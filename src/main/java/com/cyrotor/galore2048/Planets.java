/*
 * Hosts the Planets puzzle, a page loaded from the app's assets into a WebView, and links its
 * JavaScript events to Play Games achievements and a leaderboard. The page calls the Android
 * bridge: setScore stores the latest score in the static bestScore, and setData reports "Won",
 * "Game Over" or "Next". A win flags the planets achievement, sends the score and raises the saved
 * theme number in MainActivity, while "Next" opens the Wonders activity. Unsent achievement and
 * score wait in AccomplishmentsOutbox and are written to the prefs1 preferences after each send
 * attempt, so a signed-out player's results survive until a later call while signed in.
 */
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
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
public class Planets extends BaseGameActivity {
	private WebView mWebView;
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	private static boolean DEF_FULLSCREEN = true;
	// Set by setScore from the page; it is static, so updateScore always reads the value set last.
	public static int bestScore;
	public static boolean gameOver = false;
	public static boolean planetsAch = false;
	public static boolean highscoreAch = false;
	final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
	// Holds the achievement and score not yet sent to Play Games; onCreate reloads its state from
	// preferences as its last step.
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The fullscreen flag is set before super.onCreate so the window starts without the status
		// bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Zero attempts turns off automatic sign-in when the activity starts.
		getGameHelper().setMaxAutoSignInAttempts(0);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Stays false if the setting cannot be read, which keeps the portrait lock in place.
		boolean autoRotateOn = false;
		try {
			autoRotateOn = (android.provider.Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.ACCELEROMETER_ROTATION) == 1);
		} catch (Settings.SettingNotFoundException e) {
		}
		final int screenSize = this.getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra-large screens with auto-rotate on switch to sensor orientation,
		// overriding the portrait lock requested just above.
		if (((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) || ((screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE))) && autoRotateOn) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		setContentView(R.layout.webview2048);

		findViewById(R.id.imageAchieve).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onShowAchievementsRequested();
			}
		});
		findViewById(R.id.imageLeader).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onShowLeaderboardRequested();
			}
		});

		mWebView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = mWebView.getSettings();
		mWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Exposes MyJavascriptInterface to the page as the Android object. It is added before
		// loadUrl so the page's scripts can see it.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this),
				"Android");
		String packageName = getPackageName();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath("/data/data/" + packageName + "/databases");

		// After a configuration change, the saved WebView state is restored instead of loading a
		// fresh page, so a game in progress is kept.
		if (savedInstanceState != null)
			mWebView.restoreState(savedInstanceState);
		else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/planets.html");
		}

		// Restores the pending flag and score saved while signed out, so they are not lost between
		// sessions.
		mOutbox.loadLocal(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView state that onCreate restores.
		mWebView.saveState(outState);
	}

	@Override
	public void onSignInFailed() {

	}

	@Override
	public void onSignInSucceeded() {

	}

	// Merges bestScore into the pending score, then sends or stores it. Example: with -1 pending
	// and bestScore 1200, 1200 becomes pending; if signed in, it is submitted and pending returns
	// to -1.
	public void updateScore() {
		updateLeaderboard(bestScore);
		submitScore();
	}

	// Order matters: the outbox flag must be set before pushAccomplishments sends or saves it.
	public void updateAchievement() {
		checkForAchievements(planetsAch);
		pushAccomplishments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	private void saveFullScreen(boolean isFullScreen) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();

		editor.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
		editor.commit();
	}

	// Returns DEF_FULLSCREEN when the preference has never been saved.
	private boolean isFullScreen() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
	}

	private void applyFullScreen(boolean isFullScreen) {
		if (isFullScreen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	protected void onShowLeaderboardRequested() {
		if (isSignedIn()) {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),
							getString(R.string.leaderboard_best)), RC_UNUSED);
		} else {
			showAlert(getString(R.string.leaderboard_not_available));
		}
	}

	protected void onShowAchievementsRequested() {
		if (isSignedIn()) {
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED);
		} else {
			showAlert(getString(R.string.achievements_not_available));
		}
	}
	
	
	// Only marks the achievement as pending; the unlock itself happens in pushAccomplishments. The
	// toast appears only for signed-out players.
	void checkForAchievements(boolean planets) {
		if (planets) {
			mOutbox.mPlanetsAchievement = true;
			achievementToast(getString(R.string.achievement_planets_text));
		}

	}

	void unlockAchievement(int achievementId, String fallbackString) {
		if (isSignedIn()) {
			Games.Achievements.unlock(getApiClient(), getString(achievementId));
		} else {
			Toast.makeText(this,
					getString(R.string.achievement) + ": " + fallbackString,
					Toast.LENGTH_LONG).show();
		}
	}

	void achievementToast(String achievement) {
		if (!isSignedIn()) {
			Toast.makeText(this,
					getString(R.string.achievement) + ": " + achievement,
					Toast.LENGTH_LONG).show();
		}
	}

	// Signed out, the pending flag is saved for a later push. Signed in, it is unlocked and
	// cleared, and the cleared state is saved so the unlock is not sent again after a restart.
	void pushAccomplishments() {
		if (!isSignedIn()) {
			mOutbox.saveLocal(this);
			return;
		}

		if (mOutbox.mPlanetsAchievement) {
			Games.Achievements.unlock(getApiClient(),
					getString(R.string.achievement_planets));
			mOutbox.mPlanetsAchievement = false;
		}

		mOutbox.saveLocal(this);

	}

	// A pending score of -1 means there is nothing to send. Signed out, the score stays pending in
	// prefs1; signed in, it goes to the leaderboard and resets to -1 before saving.
	private void submitScore() {
		if (!isSignedIn()) {
			mOutbox.saveLocal(this);
			return;
		}
		if (mOutbox.mHighScore >= 0) {
			Games.Leaderboards.submitScore(getApiClient(),
					getString(R.string.leaderboard_best), mOutbox.mHighScore);
			Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
			mOutbox.mHighScore = -1;
		}
		mOutbox.saveLocal(this);
	}

	// Keeps only the highest pending score. With 1500 pending, a score of 900 is ignored and 1800
	// replaces it.
	void updateLeaderboard(int score) {
		if (mOutbox.mHighScore < score) {
			mOutbox.mHighScore = score;
		}
	}

	// The page can call methods marked JavascriptInterface through the Android name; WebView
	// invokes them on a background thread, not the UI thread.
	public class MyJavascriptInterface {
		Context mContext;

		MyJavascriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void setData(String data) {
			Log.d("My Tag", data);
			// The flag is set before updateAchievement reads planetsAch; after that the score is
			// sent and the theme progress is saved.
			if ("Won".equals(data)) {
				planetsAch = true;
				updateAchievement();
				updateScore();
				unlockNextGame();				
			}
			if ("Game Over".equals(data)) {
				gameOver = true;
				updateScore();
			}
			if("Next".equals(data)){
				nextGame();
			}
		}
		
		/**
		 * Raises MainActivity.themeNum to 5 and stores it in prefs2 under themeNum_. A value
		 * already at 5 or above is left unchanged.
		 */
		private void unlockNextGame(){
			if (MainActivity.themeNum < 5) {
			MainActivity.themeNum=5;
			SharedPreferences prefs2=mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor2=prefs2.edit();
			editor2.putInt("themeNum_", MainActivity.themeNum);
			editor2.commit();
			// Only the first win appends "Wonders", so repeated wins add no duplicates to the list.
			MainActivity.themes.add("Wonders");
			}
			Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));

		}
		
		/**
		 * Starts the activity registered for the Wonders action string. It then finishes this one,
		 * so Back does not return to the completed game.
		 */
		private void nextGame(){
			Intent i= new Intent("com.cyrotor.galore2048.Wonders");
			startActivity(i);
			finish();
		}

		@JavascriptInterface
		public void setScore(String score) {
			// A non-numeric string makes parseInt throw NumberFormatException, and bestScore keeps
			// its old value.
			bestScore = Integer.parseInt(score.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
		}
	}

	// Queue of unsent results: mPlanetsAchievement true means the unlock is still owed, and
	// mHighScore -1 means no score is pending.
	class AccomplishmentsOutbox {

		String FILENAME = "tempstorage";
		boolean mPlanetsAchievement = false;
		int mHighScore = -1;

		/**
		 * True only when neither an achievement nor a score is pending.
		 */
		boolean isEmpty() {
			return !(mPlanetsAchievement) && mHighScore < 0;
		}

		/**
		 * commit writes synchronously, so the pending values are stored before the method returns.
		 */
		public void saveLocal(Context ctx) {
			SharedPreferences prefs = ctx.getSharedPreferences("prefs1",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PlanetsAchieve_",
					mPlanetsAchievement);
			editor.putInt("HighScore_", mHighScore);
			editor.commit();

		}

		/**
		 * Missing keys fall back to the empty state: no achievement and a score of -1.
		 */
		public void loadLocal(Context ctx) {
			SharedPreferences prefs = ctx.getSharedPreferences("prefs1",
					Context.MODE_PRIVATE);
			mPlanetsAchievement = prefs.getBoolean(
					"PlanetsAchieve_", false);
			mHighScore = prefs.getInt("HighScore_", -1);
		}

	}

}
