/*
 * Hosts the Play Cards game, a page loaded from the app's assets into a WebView, and sends its
 * results to Play Games. The page calls the Android bridge: setScore records the latest score in
 * the static bestScore, and setData reports "Won" or "Game Over". A win marks the Play Cards
 * achievement, sends the score and shows a toast saying the whole game series is complete; a loss
 * sends only the score. AccomplishmentsOutbox holds the unsent flag and score and writes them to
 * the prefs1 preferences after each attempt, so a signed-out player's results wait for a later
 * call while signed in.
 */
package com.cyrotor.galore2048;

import android.annotation.SuppressLint;
import android.content.Context;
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
public class PlayCards extends BaseGameActivity {
	private WebView mWebView;
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	private static boolean DEF_FULLSCREEN = true;
	// Written by setScore from the page and read by updateScore; being static, it holds the last
	// value set.
	public static int bestScore;
	public static boolean gameOver = false;
	public static boolean playcardsAch = false;
	public static boolean highscoreAch = false;
	final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
	// Pending results for Play Games; their saved state is reloaded at the end of onCreate.
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the window is fullscreen from its first layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Disables automatic sign-in attempts at startup.
		getGameHelper().setMaxAutoSignInAttempts(0);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Left false when the setting is missing, so the portrait lock is kept.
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
		// On large or extra-large screens with auto-rotate enabled, sensor orientation replaces
		// the portrait lock set above.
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
		// The page reaches MyJavascriptInterface as Android; it is registered before the page
		// loads so scripts see it.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this),
				"Android");
		String packageName = getPackageName();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath("/data/data/" + packageName + "/databases");

		// A saved state means the WebView is restored rather than reloaded, keeping the current
		// game.
		if (savedInstanceState != null)
			mWebView.restoreState(savedInstanceState);
		else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/playcards.html");
		}

		// Brings back results stored while signed out, so they survive between sessions.
		mOutbox.loadLocal(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}


	// Example: with 800 pending and bestScore 950, 950 becomes pending; when signed in it is
	// submitted and pending resets to -1.
	public void updateScore() {
		updateLeaderboard(bestScore);
		submitScore();
	}

	// The outbox flag must be set before pushAccomplishments runs, or nothing is sent or saved.
	public void updateAchievement() {
		checkForAchievements(playcardsAch);
		pushAccomplishments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public void onSignInFailed() {

	}

	@Override
	public void onSignInSucceeded() {

	}

	private void saveFullScreen(boolean isFullScreen) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();

		editor.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
		editor.commit();
	}

	// Falls back to DEF_FULLSCREEN when nothing has been saved yet.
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
	
	
	// Marks the achievement as owed; the actual unlock is sent by pushAccomplishments.
	void checkForAchievements(boolean playCards) {
		if (playCards) {
			mOutbox.mPlayCardsAchievement = true;
			achievementToast(getString(R.string.achievement_plcards_text));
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

	// When signed out, the flag is only persisted. When signed in, it is unlocked, cleared, and
	// the cleared flag is saved so a restart does not resend it.
	void pushAccomplishments() {
		if (!isSignedIn()) {
			mOutbox.saveLocal(this);
			return;
		}

		if (mOutbox.mPlayCardsAchievement) {
			Games.Achievements.unlock(getApiClient(),
					getString(R.string.achievement_plcards));
			mOutbox.mPlayCardsAchievement = false;
		}

		mOutbox.saveLocal(this);

	}

	// The value -1 means no score is pending. When signed in, a pending score is submitted and
	// reset; in every case the outbox is saved afterward.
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

	// Keeps the maximum score: with 2000 pending, 1500 is ignored and 2400 replaces it.
	void updateLeaderboard(int score) {
		if (mOutbox.mHighScore < score) {
			mOutbox.mHighScore = score;
		}
	}

	// Its methods are invoked from the page's scripts on a WebView background thread.
	public class MyJavascriptInterface {
		Context mContext;

		MyJavascriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void setData(String data) {
			Log.d("My Tag", data);
			// Sets the static flag first, because updateAchievement reads playcardsAch to decide
			// whether to mark the achievement.
			if ("Won".equals(data)) {
				playcardsAch = true;
				updateAchievement();
				updateScore();
				Toast.makeText(mContext, "Congratulations,  you completed the 2048 Galore Game!", Toast.LENGTH_LONG).show();
				
			}
			if ("Game Over".equals(data)) {
				gameOver = true;
				updateScore();
			}
		}

		@JavascriptInterface
		public void setScore(String score) {
			// A non-numeric string makes parseInt throw NumberFormatException, leaving bestScore
			// unchanged.
			bestScore = Integer.parseInt(score.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
		}
	}

	// mPlayCardsAchievement true means an unlock is owed, and mHighScore -1 means no score is
	// owed.
	class AccomplishmentsOutbox {

		String FILENAME = "tempstorage";
		boolean mPlayCardsAchievement = false;
		int mHighScore = -1;

		boolean isEmpty() {
			return !(mPlayCardsAchievement) && mHighScore < 0;
		}

		/**
		 * Planets writes its outbox to the same prefs1 file under the same HighScore_ key, so a
		 * pending score saved by either activity is loaded by both.
		 */
		public void saveLocal(Context ctx) {
			SharedPreferences prefs = ctx.getSharedPreferences("prefs1",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("PlayCardsAchieve_",
					mPlayCardsAchievement);
			editor.putInt("HighScore_", mHighScore);
			editor.commit();

		}

		/**
		 * Absent keys give the empty state: no achievement and a score of -1.
		 */
		public void loadLocal(Context ctx) {
			SharedPreferences prefs = ctx.getSharedPreferences("prefs1",
					Context.MODE_PRIVATE);
			mPlayCardsAchievement = prefs.getBoolean(
					"PlayCardsAchieve_", false);
			mHighScore = prefs.getInt("HighScore_", -1);
		}

	}

}
