/*
 * Runs the Currencies theme of the 2048 game in a full-screen WebView and passes its page events
 * on to Google Play Games leaderboards and achievements and to the theme unlock state. The page,
 * loaded from app assets, calls the "Android" object: setScore stores the latest score in a static
 * field, and setData reports "Won", "Game Over" or "Next". The theme achievement and the best
 * score wait in AccomplishmentsOutbox, which sends them when the player is signed in and otherwise
 * keeps them in the "prefs1" preferences. A win raises MainActivity.themeNum to 4 and adds the
 * Planets theme, and "Next" opens that theme and closes this one.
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
public class Currencies extends BaseGameActivity  {

	// These are the key and default for a full-screen flag in the default shared preferences; when
	// the flag was never saved, isFullScreen returns true.
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
    private static boolean DEF_FULLSCREEN = true;
    public static boolean gameOver=false;
	private WebView mWebView;
	
    final int RC_RESOLVE = 5000;
    // Request code for the leaderboard and achievements screens
    final int RC_UNUSED = 5001;

    // Holds the last score reported by the page rather than the best one; the maximum is kept in
    // the outbox. Because it is static, it outlives a recreated instance of this activity in the
    // same process.
    public static int bestScore;
    public static boolean currenciesAch;
	public static boolean highscoreAch;
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and setContentView so the first layout is already full
		// screen.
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

		// A missing setting leaves the value at 0, which keeps the sensor branch below from
		// running.
		try {
		    isOrientationEnabled = Settings.System.getInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION );
		}catch(SettingNotFoundException e) {
		}

		int screenSize = getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK;
		// If orientation is enabled in settings and the screen is large or xlarge, let the sensor choose the orientation.
		if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) && isOrientationEnabled==1) {
		    // Because this comes after the portrait lock, large and xlarge screens with
		    // auto-rotate on (value 1) end up following the sensor.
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
		// Added before loadUrl because the object is exposed only to pages loaded after this call;
		// script reaches it as window.Android.
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android"); // class object used to communicate with game.
		String packageName = getPackageName();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath("/data/data/" + packageName + "/databases");

		 
		// A recreated activity restores the saved WebView state; a fresh one clears the cache and
		// loads the Currencies page from app assets.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/currencies.html");
		}
		
        // Brings back an achievement flag and a score that were saved while signed out, so a later
        // push or submit can still send them.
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

	// Updates the pending maximum before submitting; in the reverse order, the score just reported
	// would wait for the next call.
	public void updateScore(){
	   	 updateLeaderboard(bestScore);
	   	 submitScore();
	}
	 // Queues the achievement and then pushes it, so it is unlocked at once when signed in and
	 // kept in preferences otherwise.
	 public void updateAchievement(){
		 checkForAchievements(currenciesAch);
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

	// true clears the full-screen flag so the status bar appears; false sets the flag.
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
 
 
    // The parameter hides the static currenciesAch field; only the argument decides whether the
    // achievement is queued.
    void checkForAchievements(boolean currenciesAch) {
        // If the theme was won, queue its achievement in the outbox
        if (currenciesAch) {
            mOutbox.mCurrenciesAchievement = true;
            achievementToast(getString(R.string.achievement_currencies_text));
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
 
 
    // When signed in, the queued flag is unlocked and cleared, so a repeated win does not unlock
    // it twice; when signed out, it stays set and is saved.
    void pushAccomplishments() {
        if (!isSignedIn()) {
            mOutbox.saveLocal(this);
            return;
        }
 
        if(mOutbox.mCurrenciesAchievement){
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_currencies));
            mOutbox.mCurrenciesAchievement = false;
        }
 
        mOutbox.saveLocal(this);
    }

    // When signed out, nothing is sent and the pending score is saved. When signed in, a score of
    // 0 or more is submitted and then set back to -1, so the same value is not submitted again.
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
  
   // Only raises the pending score: with 1024 pending, a reported 2048 replaces it and a reported
   // 64 does not.
   void updateLeaderboard(int bestScore) {
        if (mOutbox.mHighScore < bestScore) {
            mOutbox.mHighScore = bestScore;
        }
    }
   
    // Queue of results not yet sent to Play Games; -1 in mHighScore and false in the flag mean
    // nothing is pending.
    class AccomplishmentsOutbox {
 
    	String FILENAME = "tempstorage";
        boolean mCurrenciesAchievement = false;
        int mHighScore = -1;

        boolean isEmpty() {
            return !mCurrenciesAchievement && mHighScore < 0;
        }
 
 
        /**
         * Saved with a synchronous commit into "prefs1". The "HighScore_" key is the same one the
         * Colors outbox uses, while the achievement key differs, so the two themes share one
         * pending score but keep separate achievement flags.
         */
        public void saveLocal(Context ctx) {
            SharedPreferences prefs1=ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
          	Editor edit1 = prefs1.edit();    
            edit1.putBoolean("CurrenciesAchieve_", mCurrenciesAchievement);
            edit1.putInt("HighScore_",mHighScore);
             
            edit1.commit();
        }
 
        /**
         * Missing keys give false and -1, an empty outbox.
         */
        public void loadLocal(Context ctx) {
            SharedPreferences sprefs1=ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
            mCurrenciesAchievement = sprefs1.getBoolean("CurrenciesAchieve_", false);
            mHighScore = sprefs1.getInt("HighScore_",-1);
        }
    }

     
    // Script can call only the methods marked @JavascriptInterface; the constructor and private
    // helpers stay hidden from the page.
    public class MyJavascriptInterface {
    	 
        Context mContext;

        /** Instantiate the interface and set the context */
        MyJavascriptInterface(Context c) {
            mContext = c;
        }

        /**
         * The message is compared exactly and case-sensitively, and unknown text is only logged.
         * "Won" pushes the achievement, submits the score and unlocks Planets in that order, using
         * whatever bestScore the last setScore call left.
         */
        @JavascriptInterface
        public void setData(String data) {

        	Log.d("My Tag", data);
            if ("Won".equals(data)) {
            	currenciesAch = true;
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
            // Theme 4 is fixed here and written only over a lower level, so "Planets" is appended
            // once.
            if (MainActivity.themeNum < 4) {
            MainActivity.themeNum = 4;
            SharedPreferences prefs2=mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
            Editor edit = prefs2.edit();
            edit.putInt("themeNum_", MainActivity.themeNum );
            edit.commit();
            MainActivity.themes.add("Planets");
            }
            Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));
        }

        /**
         * Opens the Planets theme by intent action and finishes this activity, so Back does not
         * come back to Currencies.
         */
        private void nextGame(){
        	Intent i1 = new Intent("com.cyrotor.galore2048.Planets");
			startActivity(i1);
			finish();
        }
        
        /**
         * A non-numeric or empty string makes parseInt throw NumberFormatException; a valid value
         * overwrites bestScore even if it is lower.
         */
        @JavascriptInterface
        public void setScore(String data){
        	bestScore = Integer.parseInt(data.toString());
			Log.d("Score Tag", String.valueOf(bestScore));
        }
        
        
    }
     
    // With both sign-in callbacks empty, queued results are sent only by a later updateAchievement
    // or updateScore call.
    @Override
    public void onSignInFailed() {
    }
 
     
    @Override
    public void onSignInSucceeded() {
    }
}
