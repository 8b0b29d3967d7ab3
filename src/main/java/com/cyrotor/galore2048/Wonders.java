/*
 * Hosts an HTML game page in a WebView and turns its JavaScript events into Play Games
 * achievements and leaderboard scores. The page calls setScore and setData on the "Android"
 * bridge. setScore stores the static bestScore, and "Won" or "Game Over" then run
 * updateAchievement and updateScore, which stage results in mOutbox. When the player is signed in,
 * pushAccomplishments and submitScore send the staged results and clear them; when signed out, the
 * results are written to the "prefs1" preferences and reloaded by onCreate. "Won" also raises
 * MainActivity.themeNum to 6, and "Next" opens another activity and finishes this one.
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
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
public class Wonders extends BaseGameActivity{
	// Set up in onCreate; its page state is written to the bundle in onSaveInstanceState and
	// restored on recreation.
	private WebView mWebView;
	// Static, so the value outlives this activity instance; the bridge sets it to true when the
	// page reports "Game Over".
	public static boolean gameOver = false;

	// Last score the page sent through setScore; updateScore offers it to the outbox as a
	// candidate high score.
	public static int bestScore;
	// wondersAch is set to true on "Won" and then passed to checkForAchievements.
	public static boolean wondersAch, highscoreAch;

	private static boolean DEF_FULLSCREEN = true;
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";

	
    
	// For our intents
    final int RC_RESOLVE = 5000, RC_UNUSED = 5001;
    
    // Holds results not yet sent to Play Games; onCreate fills it from preferences so results
    // earned while signed out are kept.
    AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is created without the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
        
        // With zero attempts the helper makes no automatic sign-in, so the player signs in only
        // when they choose to.
        getGameHelper().setMaxAutoSignInAttempts(0);
        
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		boolean autoRotateOn = false;

		// A value of 1 means auto-rotate is on; if the setting is missing, rotation counts as off.
		try {
			int value = android.provider.Settings.System.getInt(
					getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
			autoRotateOn = (value == 1);
		} catch (SettingNotFoundException e) {
			autoRotateOn = false;
		}
		// Only large or xlarge screens with auto-rotate on follow the sensor, and this replaces
		// the portrait request made above.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || 
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				&& autoRotateOn) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		setContentView(R.layout.webview2048);

		findViewById(R.id.imageAchieve).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onShowAchievementsRequested();
            }
        });
        
		findViewById(R.id.imageLeader).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onShowLeaderboardRequested();
            }
        });

		mWebView = (WebView) findViewById(R.id.webView1);

		WebSettings webSettings = mWebView.getSettings();
		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// The page reaches this object as window.Android, for example Android.setScore("512") or
		// Android.setData("Won").
		mWebView.addJavascriptInterface(
				new MyJavascriptInterface(this), "Android");
		
		final String packageName = getPackageName();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath("/data/data/"+ packageName + "/databases");


		// Start the game or retrieve it from the saved instance
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {

			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/wonders.html");
		}
		
		
		mOutbox.loadLocal(this);


	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}
	
	// mHighScore of -1 means no score is waiting, and mWondersAchievement true means an unlock is
	// waiting.
	class AccomplishmentsOutbox {
        boolean mWondersAchievement = false;
        int mHighScore = -1;
        
        String FILENAME="tempstorage";

        boolean isEmpty() {
            return !mWondersAchievement && mHighScore < 0;
        }

         /**
          * commit writes synchronously, so the values are on disk before the caller continues.
          */
         public void saveLocal(Context ctx) {
        	 SharedPreferences prefs1;
        	 
        	 prefs1 = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
        	 SharedPreferences.Editor edit = prefs1.edit();
             edit.putBoolean("WondersAchieve_", mWondersAchievement);
             edit.putInt("HighScore_", mHighScore);
             edit.commit();
 	        
         }  

    	 public void loadLocal(Context ctx) {
    		 SharedPreferences sprefs1;
    	        
    		 sprefs1 = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
    	     mWondersAchievement = sprefs1.getBoolean("WondersAchieve_", false);
    	     mHighScore = sprefs1.getInt("HighScore_", -1);
    	    
    	
    	 }
    }
	
	
	@Override
	public void onSignInFailed() { }

	@Override
	public void onSignInSucceeded() { }
	

	// The order matters: updateLeaderboard first stages bestScore if it is higher, then
	// submitScore sends it. For example, with 500 staged and bestScore 800, 800 is submitted and
	// the staged value resets to -1.
	public void updateScore() {
		updateLeaderboard(bestScore);
		submitScore();
    }
	public void updateAchievement() {
		checkForAchievements(wondersAch);
		pushAccomplishments();
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void saveFullScreen(boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(IS_FULLSCREEN_PREF, value);
		edit.commit();
	}

	// Returns the stored choice, or true from DEF_FULLSCREEN when nothing has been saved yet.
	private boolean isFullScreen() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		return prefs.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
	}

	private void applyFullScreen(boolean value) {
		if (value) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}


    protected void onShowLeaderboardRequested() {
        if (isSignedIn()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(),
                    getString(R.string.leaderboard_best)), RC_UNUSED);
        }
        else {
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
    
    // Only flags the achievement in the outbox; the unlock itself happens later in
    // pushAccomplishments.
    void checkForAchievements(boolean wondersAch) {
    	if (wondersAch) {
        	mOutbox.mWondersAchievement = true;
        	achievementToast(getString(R.string.achievement_wonders_text));
        }
	}
    
    void unlockAchievement(int achievementId, String fallbackString) {
        if (isSignedIn()) {
            Games.Achievements.unlock(getApiClient(), getString(achievementId));
        } else {
            Toast.makeText(this, getString(R.string.achievement) + ": " + fallbackString,
                    Toast.LENGTH_LONG).show();
        }
    }

    void achievementToast(String achievement) {
        // Only show toast if not signed in.
        if (!isSignedIn()) {
            Toast.makeText(this, getString(R.string.achievement) + ": " + achievement,
                    Toast.LENGTH_LONG).show();
        }
    }
    
    // When signed out, the flag stays set and is saved, so a later signed-in call can still unlock
    // it.
    void pushAccomplishments() {
        if (!isSignedIn()) {
            // can't push to the cloud, so save locally
            mOutbox.saveLocal(this);
            return;
        }
        if (mOutbox.mWondersAchievement) {
        	Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_wonders));
            mOutbox.mWondersAchievement = false;
        }
        
        mOutbox.saveLocal(this);
    }
    
    private void submitScore() {
        if (!isSignedIn()) {
            // can't push to the cloud, so save locally
            mOutbox.saveLocal(this);
            return;
        }
        // Submits only when a score is staged, then resets it to -1 so the same score is not sent
        // twice.
        if (mOutbox.mHighScore >= 0) {
            Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_best),
                    mOutbox.mHighScore);
            Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
            mOutbox.mHighScore = -1;
        }

        mOutbox.saveLocal(this);
    }
    
    // Keeps the larger value. For example, with 1200 staged and a finalScore of 900, the staged
    // value stays 1200.
    void updateLeaderboard(int finalScore) {
        if (mOutbox.mHighScore < finalScore) {
            mOutbox.mHighScore = finalScore;
        }
    }
    
  //JavaScriptInterface class to communicate with Javascript in webview
	public class MyJavascriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		MyJavascriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void setData(String data) {
			Log.d("My Tag", data);
			// A win stages and pushes the achievement, submits the score and unlocks the next
			// theme, in that order.
			if ("Won".equals(data)) {
				wondersAch = true;
				updateAchievement();
				updateScore();
				unlockNextGame();
			}
			// Submits whatever bestScore the page reported last, so the page must call setScore
			// before sending "Game Over".
			if ("Game Over".equals(data)) {
				gameOver = true;
				updateScore();
			}
			
			if ("Next".equals(data)) {
			
				nextGame();
			}

		}
		
		private void unlockNextGame() {
			
			// Acts only below 6, so repeated wins do not add the same theme name to the list again
			// or rewrite the preference.
			if (MainActivity.themeNum < 6) {
			MainActivity.themeNum = 6;
			SharedPreferences prefs2;

			prefs2 = mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs2.edit();
			edit.putInt("themeNum_", MainActivity.themeNum);
			edit.commit();
			MainActivity.themes.add("Mahjong (Circles)");
			}
			Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));

		}
		
		private void nextGame() {
			// Opens the next game by its action string, and finish removes this game from the back
			// stack.
			Intent i = new Intent("com.cyrotor.galore2048.MJCircles");
			startActivity(i);
			finish();
		}

		@JavascriptInterface
		public void setScore(String score) {

			// parseInt throws NumberFormatException on text that is not a number, and this method
			// does not catch it.
			bestScore = Integer.parseInt(score.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
		}

	}
}
