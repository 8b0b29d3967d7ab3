/*
 * Hosts the astrology 2048 page from the app's assets in a WebView and turns messages from its
 * script into Google Play Games achievements, leaderboard scores and theme unlocks. The page calls
 * the bridge named Android: setScore stores the latest score in the static bestScore, and setData
 * reacts to "Won", "Game Over" and "Next". A win marks the achievement pending, pushes it, submits
 * the best score and raises shared theme progress, while "Next" starts the following game and
 * finishes this one. Pending results sit in an outbox mirrored to the "prefs1" preferences, so
 * those gained while signed out are kept until a later push or submit runs signed in.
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
public class Astrology extends BaseGameActivity {
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	private static boolean DEF_FULLSCREEN = true;
	// Latest score sent by the page through setScore; updateScore reads it when the game is won or
	// over.
	public static int bestScore;
	public static boolean highscoreAch = false;
	// Set once the page reports a win and passed on by updateAchievement to checkForAchievements.
	public static boolean astrologyAch = false;
    public static boolean gameOver = false;
	private WebView mWebView;
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flag is set before super.onCreate so the window starts without the status bar;
		// applyFullScreen below then changes it from the stored preference.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		// With zero automatic sign-in attempts no sign-in starts on launch, so isSignedIn can be
		// false and the outbox caching paths handle that case.
		getGameHelper().setMaxAutoSignInAttempts(0);

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		applyFullScreen(isFullScreen());

		boolean isScreenRotationOn = false;
		try {
			// The system rotation setting reads 1 when auto-rotate is on; if the setting is
			// missing the exception is swallowed and rotation counts as off.
			isScreenRotationOn = (1 == Settings.System.getInt(
					getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		} catch (SettingNotFoundException e) {
		}


		// Masking screenLayout keeps only the size class, so a tablet reporting
		// SCREENLAYOUT_SIZE_LARGE passes the check below.
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if (isScreenRotationOn) {
				// On large or extra-large screens with auto-rotate on, this replaces any portrait
				// lock set above and lets the sensor choose.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}

		setContentView(R.layout.webview2048);

		findViewById(R.id.imageAchieve).setOnClickListener(
				new View.OnClickListener()  {
					@Override
					public void onClick(View arg0) {
						onShowAchievementsRequested();
					}
				});

		findViewById(R.id.imageLeader).setOnClickListener(
				new View.OnClickListener()  {
					@Override
					public void onClick(View arg0) {
						onShowLeaderboardRequested();
					}
				});

		mWebView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = mWebView.getSettings();
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Exposes the inner bridge to the page's script as Android; being an inner class, its
		// calls reach this activity's outbox methods.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android");

		String packageName = getPackageName();

		// Script, DOM storage and the database are enabled so the page can keep its own state,
		// with the database path built from the package name as /data/data/<package>/databases.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		final String databasePath = "/data/data/" + packageName + "/databases";
		webSettings.setDatabasePath(databasePath);

		
		// After recreation, such as a rotation, the saved WebView state is restored instead of
		// reloading the page, so a game in progress is kept.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			mWebView.loadUrl("file:///android_asset/2048galore/astrology.html");
		}
		
		// Reloads an achievement flag and high score cached earlier; mOutbox is a field
		// initialised before onCreate runs.
		mOutbox.loadLocal(this);
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView state in the bundle that onCreate later hands to restoreState.
		mWebView.saveState(outState);
	}

	public void updateScore(){
		updateLeaderboard(bestScore);
		submitScore();
	}
	
	public void updateAchievement(){
		checkForAchievements(astrologyAch);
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

	// Falls back to DEF_FULLSCREEN, which is true, when saveFullScreen has never stored a value.
	private boolean isFullScreen() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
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



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
		public void setData(String data) {
			Log.d("My Tag", data);

			// Each message is compared exactly, case included; any other string is only logged.
			if ("Won".equals(data)) {
				astrologyAch = true;
				// Order on a win: mark and push the achievement, submit the score, then raise
				// theme progress.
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
		public void setScore(String data) {
			// A string that is not a whole number makes Integer.parseInt throw
			// NumberFormatException.
			bestScore =  Integer.parseInt(data.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
		}

		private void unlockNextGame() {
			// Progress only moves forward: at 13 or above nothing is written and no theme is
			// added, so repeated wins add no duplicate entries.
			if (MainActivity.themeNum < 13) {
			MainActivity.themeNum = 13;

			// "prefs2" under "themeNum_" keeps how far the theme unlocks have gone; this page raises
			// it to 13.
			SharedPreferences sf2 = mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sf2.edit();
			editor.putInt("themeNum_", MainActivity.themeNum);
			editor.commit();
			MainActivity.themes.add("Chinese Zodiac");
			}
			Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));
			

		}
		
		private void nextGame(){
			// Starts the next game by intent action and finishes this activity so Back does not
			// return here.
			Intent myIntent = new Intent("com.cyrotor.galore2048.ChiZodiac");
			startActivity(myIntent);
			finish();
		}
	}

	//achievements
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
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),
					RC_UNUSED);
		} else {
			showAlert(getString(R.string.achievements_not_available));
		}
	}


	// The parameter shadows the static flag; when true it marks the achievement pending in the
	// outbox and shows a toast only if signed out.
	void checkForAchievements(boolean astrologyAch) {
		if (astrologyAch) {
			mOutbox.mAstrologyAchievement = true;
			achievementToast(getString(R.string.achievement_astrology_text));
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

	// Signed out, the pending flag is only saved; signed in, it is unlocked once and cleared
	// before saving, so the next push does not unlock it again.
	void pushAccomplishments() {
		if (!isSignedIn()) {
			// can't push to the cloud, try caching instead
			mOutbox.saveLocal(this);
		} else {
			if (mOutbox.mAstrologyAchievement) {
				Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_astrology));
				mOutbox.mAstrologyAchievement = false;
			}
			mOutbox.saveLocal(this);
		}

	}
	
	// Example: a pending 512 while signed in is submitted, reset to -1 and saved; signed out it
	// stays 512 in prefs1 for a later submit.
	private void submitScore(){
		if (!isSignedIn()) {
            // can't push to the cloud, try caching instead
            mOutbox.saveLocal(this);
        } else {
        	if (mOutbox.mHighScore >= 0) {
        		Games.Leaderboards.submitScore(getApiClient(),
        				getString(R.string.leaderboard_best), mOutbox.mHighScore);
        		mOutbox.mHighScore = -1;
        	}
        	mOutbox.saveLocal(this);
        }
	}

	// A true flag means an unlock not yet sent, and mHighScore of -1 means no score is waiting.
	class AccomplishmentsOutbox {
		boolean mAstrologyAchievement =  false;
		int mHighScore =  -1;
		String FILENAME = "tempstorage";

		boolean isEmpty() {
			return !mAstrologyAchievement && mHighScore < 0;
		}

		/**
		 * Both fields are written with commit, which blocks until stored; the HighScore_ key in
		 * prefs1 is also the one Chess writes.
		 */
		public void saveLocal(Context ctx) {
			 SharedPreferences prefs1 = ctx.getSharedPreferences("prefs1", MODE_PRIVATE);
		     SharedPreferences.Editor  editor1 = prefs1.edit();
		     editor1.putBoolean("AstrologyAchieve_", mAstrologyAchievement);
		     editor1.putInt("HighScore_", mHighScore);
		     editor1.commit();
		}

		public void loadLocal(Context ctx) {
			 SharedPreferences sprefs1 = ctx.getSharedPreferences("prefs1", MODE_PRIVATE);
			 mAstrologyAchievement = sprefs1.getBoolean("AstrologyAchieve_", false);
			 mHighScore = sprefs1.getInt("HighScore_", -1);

		}
	}

	// Keeps the maximum: with 512 pending a later 256 leaves 512, while 1024 replaces it.
	void updateLeaderboard(int bestScore) {
		if (mOutbox.mHighScore < bestScore) {
			mOutbox.mHighScore = bestScore;
		}
	}
	
	// The sign-in callbacks do nothing, so cached results go out only on the next push or submit.
	@Override
    public void onSignInFailed(){
    }

    @Override
    public void onSignInSucceeded(){
    }
}
