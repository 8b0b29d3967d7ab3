/*
 * Hosts the chess 2048 page from the app's assets in a WebView and turns messages from its script
 * into Google Play Games achievements, leaderboard scores and theme unlocks. The page reports
 * scores through setScore and events through setData: "Won" marks and pushes the chess
 * achievement, submits the best score and unlocks the first theme, "Game Over" submits the score,
 * and "Next" opens the dice game. Pending results are held in an outbox saved to the "prefs1"
 * preferences, so work done while signed out is kept until a push or submit runs signed in.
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
import android.provider.Settings.SettingNotFoundException;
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
public class Chess extends BaseGameActivity {
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	private static boolean DEF_FULLSCREEN = true;
	// Latest score from the page; updateScore compares it with the outbox score.
	public static int bestScore;
	public static boolean highscoreAch = false;
	// Set on a win and handed to checkForAchievements by updateAchievement.
	public static boolean chessAch = false;
    public static boolean gameOver = false;
	private WebView mWebView;
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate; this activity never calls applyFullScreen, so the window
		// stays without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
        // No automatic sign-in is attempted on launch, so the signed-out caching paths below often
        // run.
        getGameHelper().setMaxAutoSignInAttempts(0);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		boolean isScreenRotationOn = false;
		try {
			// Auto-rotate reads as 1 in system settings; a missing setting is caught and treated
			// as off.
			isScreenRotationOn = (1 == Settings.System.getInt(
					getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		} catch (SettingNotFoundException e) {
		}

		// Only the size-class bits of screenLayout are kept for the large and extra-large test
		// below.
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if (isScreenRotationOn) {
				// Replaces the portrait lock above on big screens when auto-rotate is on.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}

		setContentView(R.layout.webview2048);

        findViewById(R.id.imageAchieve).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
							public void onClick(View arg0) {
                                onShowAchievementsRequested();
							}
                        });

        findViewById(R.id.imageLeader).setOnClickListener(
                new View.OnClickListener() {
                    @Override
					public void onClick(View arg0) {
                        onShowLeaderboardRequested();
					}
                });

		mWebView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = mWebView.getSettings();
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Overview mode with a wide viewport lets the page's own viewport settings decide its
		// layout width and scale it to fit the view.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);




		// Inner-class bridge published to the page's script as Android, so its methods can call
		// this activity's score and achievement methods.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android");

		String packageName = getPackageName();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Database storage is placed under /data/data/<package>/databases for the page's script.
		final String databasePath = "/data/data/" + packageName + "/databases";
		webSettings.setDatabasePath(databasePath);

		// A saved bundle restores the page and game in progress; only a fresh start clears the
		// cache and loads the asset page.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
			
		} else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/chess.html");
		}
		
		// Restores the pending chess flag and the high score shared in prefs1 under HighScore_.
		mOutbox.loadLocal(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView state into the bundle onCreate reads back.
		mWebView.saveState(outState);
	}
	
	// Example: pending -1 and bestScore 2048 makes the outbox 2048, then submitScore sends or
	// caches it.
	public void updateScore(){
		updateLeaderboard(bestScore);
		submitScore();
	}
	
	public void updateAchievement(){
		checkForAchievements(chessAch);
		pushAccomplishments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void saveFullScreen(boolean isFullScreen) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
		ed.commit();
	}

	private boolean isFullScreen() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns DEF_FULLSCREEN, true, until saveFullScreen has stored a value.
		return sp.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
	}

	private void applyFullScreen(boolean isFullScreen) {
		if (isFullScreen) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}


	
	// bridge exposed to the game page as "Android"
	public class MyJavascriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		MyJavascriptInterface(Context c) {
			mContext = c;
		}
		
		// Create JavaScript interface, here is the way to make a
		// JavaScript call on Android
		@JavascriptInterface
		public void setData(String data){
			Log.d("My Tag", data);
			
			// Messages must match exactly; unknown strings are logged and ignored.
			if ("Won".equals(data)) {
				chessAch = true;
				// On a win the achievement is marked and pushed before the score is submitted and
				// the next theme unlocked.
				updateAchievement();
				updateScore();
				unlockNextGame();
			}
			
			if ("Game Over".equals(data)) {				
				gameOver = true;
				updateScore();
			}
			
			if ("Next".equals(data)) {				
				nextGame();
			}
		}
		
	      
		@JavascriptInterface
		public void setScore(String data)
		{
			// Non-numeric text from the page makes Integer.parseInt throw NumberFormatException.
			bestScore =  Integer.parseInt(data.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
		}
		
		
		private void unlockNextGame(){
			// The first win at chess writes theme 1 to "prefs2" and adds "Dice" to the shared theme
			// list.
			if (MainActivity.themeNum < 1) {
			MainActivity.themeNum = 1;

			SharedPreferences sf2 = mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sf2.edit();
			editor.putInt("themeNum_", MainActivity.themeNum);
			editor.commit();
			MainActivity.themes.add("Dice");
			}
			Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));
			
		}
		
		private void nextGame(){
			// Launches the dice game by action name, then finishes so Back skips this page.
			Intent myIntent = new Intent("com.cyrotor.galore2048.Dice");
			startActivity(myIntent);
			finish();
		}
	}

	//achievements
	protected void onShowLeaderboardRequested() {
		// Without sign-in the player sees an alert instead of the leaderboard.
		if (isSignedIn()) {
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),
					getString(R.string.leaderboard_best)), RC_UNUSED);
		} else {
			showAlert(getString(R.string.leaderboard_not_available));
		}
	}

	protected void onShowAchievementsRequested() {
		if (isSignedIn()) {
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),
					RC_UNUSED);
		} else {
			showAlert(getString(R.string.achievements_not_available));
		}
	}


	// The parameter shadows the static field; true marks the achievement pending and shows the
	// fallback toast when signed out.
	void checkForAchievements(boolean chessAch) {
		if (chessAch) {
			mOutbox.mChessAchievement = true;
			achievementToast(getString(R.string.achievement_chess_text));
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
		// Only show toast if not signed in. If signed in, the standard Google Play
		// toasts will appear, so we don't need to show our own.
		if (!isSignedIn()) {
			Toast.makeText(this, getString(R.string.achievement) + ": " + achievement,
					Toast.LENGTH_LONG).show();
		}
	}
	// Accomplishments this app has achieved.
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

		


	// Signed in, a pending achievement is unlocked and cleared so later pushes skip it; either way
	// the outbox is saved.
	void pushAccomplishments() {
		if (!isSignedIn()) {
			// can't push to the cloud, try caching instead
			mOutbox.saveLocal(this);
		} else {
			if (mOutbox.mChessAchievement) {
				Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_chess));
				mOutbox.mChessAchievement = false;
			}
			mOutbox.saveLocal(this);
		}

	}
	
		// With sign-in the pending score is submitted, logged and reset to -1 so it is not resent;
		// without sign-in it stays saved for later.
		private void submitScore(){
		if (!isSignedIn()) {
            // can't push to the cloud, try caching instead
            mOutbox.saveLocal(this);
        } else {
        	if (mOutbox.mHighScore >= 0) {
        		Games.Leaderboards.submitScore(getApiClient(),
        				getString(R.string.leaderboard_best), mOutbox.mHighScore);
                Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
        		mOutbox.mHighScore = -1;
        	}
        	mOutbox.saveLocal(this);
        }
	}

	// Holds results not yet sent: a true flag is an unsent unlock and -1 means no score is
	// waiting.
	class AccomplishmentsOutbox {
		boolean mChessAchievement =  false;
		int mHighScore =  -1;
		String FILENAME = "tempstorage";

		boolean isEmpty() {
			// True only when both the flag is false and no score is waiting.
			return !mChessAchievement && mHighScore < 0;
		}

		/**
		 * Commits both values synchronously; HighScore_ is the same prefs1 key Astrology uses, so
		 * the two games share one pending score.
		 */
		public void saveLocal(Context ctx) {
     		SharedPreferences prefs1 = ctx.getSharedPreferences("prefs1", MODE_PRIVATE);
		     SharedPreferences.Editor  editor1 = prefs1.edit();
		     editor1.putBoolean("ChessAchieve_", mChessAchievement);
		     editor1.putInt("HighScore_", mHighScore);
		     editor1.commit();
	    }

		public void loadLocal(Context ctx) {
			 SharedPreferences sprefs1 = ctx.getSharedPreferences("prefs1", MODE_PRIVATE);
			 mChessAchievement = sprefs1.getBoolean("ChessAchieve_", false);
			 mHighScore = sprefs1.getInt("HighScore_", -1);

		}
	}
	
	// Only a higher score replaces the pending one: 1024 over 512 is stored, 256 is not.
	void updateLeaderboard(int bestScore) {
		if (mOutbox.mHighScore < bestScore) {
			mOutbox.mHighScore = bestScore;
		}
	}
	
	// Both sign-in callbacks are empty; cached results wait for the next push or submit.
	@Override
    public void onSignInFailed(){
    }

    @Override
    public void onSignInSucceeded(){
    }
}
