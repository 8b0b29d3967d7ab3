/*
 * Runs the Currencies theme of the 2048 game in a full-screen WebView and passes its page events
 * on to Google Play Games leaderboards and achievements and to the theme unlock state. The page,
 * loaded from app assets, calls the "Android" object: setScore stores the latest score in a static
 * field, and setData reports "Won", "Game Over" or "Next". The theme achievement and the best
 * score wait in AccomplishmentsOutbox, which sends them when the player is signed in and otherwise
 * keeps them in the "prefs1" preferences for a later call. A win also raises MainActivity.themeNum
 * to 4 and adds the Planets theme, and "Next" opens that theme and closes this one.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

/**
 * The lint suppressions cover turning on JavaScript in the WebView and the hard-coded
 * "/data/data/" database path built in onCreate.
 */
@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
public class Colors extends BaseGameActivity  {

	// These are the key and default for a full-screen flag kept in the app's default shared
	// preferences; when nothing was saved, isFullScreen returns DEF_FULLSCREEN, which is true.
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
    private static boolean DEF_FULLSCREEN = true;
    public static boolean gameOver=false;
	private WebView mWebView;
	
    final int RC_RESOLVE = 5000;
    // Request code for the leaderboard and achievements screens
    final int RC_UNUSED = 5001;

    // Holds the last score the page reported through setScore, not a running best;
    // updateLeaderboard keeps the maximum in the outbox. Because it is static, the value survives
    // a new instance of this activity within the same process.
    public static int bestScore;
    public static boolean colorsAch;
	public static boolean highscoreAch;
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the window is full screen from its first
		// layout.
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
	            LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		getGameHelper().setMaxAutoSignInAttempts(0);
		boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
		if(isPortraitOnly) {
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Is orientation enabled on the device?
		int isOrientationEnabled = 0;

		// If the setting is missing, the exception is ignored and the value stays 0, so the sensor
		// branch below is not taken.
		try {
		    isOrientationEnabled = Settings.System.getInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION );
		}catch(SettingNotFoundException e) {
		}

		int screenSize = getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK;
		// If orientation is enabled in settings and the screen is large or xlarge, let the sensor choose the orientation.
		if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) && isOrientationEnabled==1) {
		    // This runs after the portrait lock, so on a large or xlarge screen with auto-rotate
		    // on (value 1) the sensor setting replaces it.
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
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
		
		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Registered before loadUrl because the object is exposed to pages loaded after this call;
		// the page reaches it as window.Android.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android"); // class object used to communicate with game.
		String packageName = getPackageName();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath("/data/data/" + packageName + "/databases");

		 
		// After recreation the saved WebView state is restored instead of reloading; on a fresh
		// start the cache is cleared and the game page is loaded from app assets.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/colors.html");
		}
		
        // Restores an achievement flag and a score that were saved while the player was signed
        // out, so the next push or submit can send them.
        mOutbox.loadLocal(this);
	}

	/**
	 * Called to save the state of the {@link WebView}.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mWebView.saveState(outState);
	}

	// Folds the reported score into the outbox first, so submitScore sends the higher of it and
	// any score still pending.
	public void updateScore(){
	   	 updateLeaderboard(bestScore);
	   	 submitScore();
	}
	 // Queues the achievement before pushing, so a signed-in player gets it unlocked in the same
	 // call and a signed-out player has it saved.
	 public void updateAchievement(){
		 checkForAchievements(colorsAch);
		 pushAccomplishments();
	 }
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void saveFullScreen(boolean b) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		Editor edit = preferences.edit();
		edit.putBoolean(IS_FULLSCREEN_PREF, b);
		edit.commit();
	}

	private boolean isFullScreen() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		return preferences.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
	}

	// Passing true clears the full-screen flag and shows the status bar; passing false sets the
	// flag again.
	private void applyFullScreen(boolean b) {
		if (b) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	protected void onShowLeaderboardRequested() {
        // show leaderboard screen (based on the score in leaderboard #1)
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
 
 
    // The parameter hides the static colorsAch field, so only the passed value is tested; a false
    // argument leaves the outbox unchanged.
    void checkForAchievements(boolean colorsAch) {
        // If the theme was won, queue its achievement in the outbox
        if (colorsAch) {
            mOutbox.mColorsAchievement = true;
            achievementToast(getString(R.string.achievement_colors_text));
        }
    }
 
    void unlockAchievement(int achievementId, String fallbackString) {
        if (isSignedIn()) {
            Games.Achievements.unlock(getApiClient(),
                    getString(achievementId));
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
            Toast.makeText(this,
                    getString(R.string.achievement) + ": " + achievement,
                    Toast.LENGTH_LONG).show();
        }
    }
 
 
    // When signed out, the queued flag is saved and kept for a later call; when signed in, it is
    // unlocked once and cleared, and the cleared state is saved.
    void pushAccomplishments() {
        if (!isSignedIn()) {
            mOutbox.saveLocal(this);
            return;
        }
 
        if(mOutbox.mColorsAchievement){
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_colors));
            mOutbox.mColorsAchievement = false;
        }
 
        mOutbox.saveLocal(this);
    }

    // -1 marks that no score is pending. When signed out, the pending value is saved and kept;
    // when signed in, a value of 0 or more is submitted, reset to -1 and saved, so it is sent only
    // once.
    private void submitScore() {
        if (!isSignedIn()) {
            // can't submit to leaderboards, so let's bank the leaderboard update
            mOutbox.saveLocal(this);
            return;
        }
 
        if (mOutbox.mHighScore >= 0) {
            // have a highest score: submit it to leaderboard #1
            Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_best), mOutbox.mHighScore);
            Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
            mOutbox.mHighScore = -1;
        }
 
        mOutbox.saveLocal(this);
    }
  
   // Keeps the larger value: starting from -1, a score of 512 becomes pending, and a later 256
   // leaves 512 in place.
   void updateLeaderboard(int bestScore) {
        if (mOutbox.mHighScore < bestScore) {
            mOutbox.mHighScore = bestScore;
        }
    }
   
    // Holds what still has to reach Play Games: one achievement flag and one high score, with -1
    // meaning none.
    class AccomplishmentsOutbox {
 
    	String FILENAME = "tempstorage";
        boolean mColorsAchievement = false;
        int mHighScore = -1;

        boolean isEmpty() {
            return !mColorsAchievement && mHighScore < 0;
        }
 
 
        /**
         * Writes both fields to the private "prefs1" file with a synchronous commit. Currencies
         * uses the same file and the same "HighScore_" key, so a score saved here is also loaded
         * and submitted there.
         */
        public void saveLocal(Context ctx) {
            SharedPreferences prefs1=ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
          	Editor edit1 = prefs1.edit();    
            edit1.putBoolean("ColorsAchieve_", mColorsAchievement);
            edit1.putInt("HighScore_",mHighScore);
             
            edit1.commit();
        }
 
        public void loadLocal(Context ctx) {
            SharedPreferences sprefs1=ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
            mColorsAchievement = sprefs1.getBoolean("ColorsAchieve_", false);
            mHighScore = sprefs1.getInt("HighScore_",-1);
        }
    }

     
    // Only the methods marked @JavascriptInterface can be called from the page; the constructor
    // and the private helpers cannot be reached from script.
    public class MyJavascriptInterface {
    	 
        Context mContext;

        /** Instantiate the interface and set the context */
        MyJavascriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Matches the exact, case-sensitive message, and any other text is only logged. On "Won"
         * the achievement is queued and pushed, the score is submitted, and then the next theme is
         * unlocked; the page must call setScore first so bestScore is current.
         */
        @JavascriptInterface
        public void setData(String data) {

        	Log.d("My Tag", data);
            if ("Won".equals(data)) {
            	colorsAch = true;
                updateAchievement();
                updateScore();
            	unlockNextGame();
            }
            if ("Game Over".equals(data)) {
            	gameOver=true;
            	updateScore();
            }
            if ("Next".equals(data)) {
            	nextGame();
            }
        }
        private void unlockNextGame(){
            // Theme 3 is hard-coded and is written only over a lower level, so a second win neither
            // relocks later themes nor adds "Currencies" again.
            if (MainActivity.themeNum < 3) {
            MainActivity.themeNum = 3;
            SharedPreferences prefs2=mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
            Editor edit = prefs2.edit();
            edit.putInt("themeNum_", MainActivity.themeNum );
            edit.commit();
            MainActivity.themes.add("Currencies");
            }
            Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));
        }

        /**
         * Starts the next theme by its intent action and finishes this activity, so Back does not
         * return to the Colors game.
         */
        private void nextGame(){
        	Intent i1 = new Intent("com.cyrotor.galore2048.Currencies");
			startActivity(i1);
			finish();
        }
        
        /**
         * parseInt throws NumberFormatException on empty or non-numeric text; any value, even a
         * lower one, replaces bestScore.
         */
        @JavascriptInterface
        public void setScore(String data){
        	bestScore = Integer.parseInt(data.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
        }
        
        
    }
     
    // Both sign-in callbacks are empty, so pending outbox entries go out only with the next
    // updateAchievement or updateScore call.
    @Override
    public void onSignInFailed() {
    }
 
     
    @Override
    public void onSignInSucceeded() {
    }
}
