/*
 * Hosts the Musical Instruments round in a WebView that loads a bundled HTML page. A JavaScript
 * bridge named Android lets that page report wins, game overs, scores and a request for the next
 * round. A win unlocks the Musical achievement, raises the unlock level shared with MainActivity
 * to 12 and makes Astrology reachable. Achievements and the best score pass through an outbox
 * loaded from prefs1 at creation; it is pushed to the game services when signed in and otherwise
 * saved back to prefs1 for a later push. updateScore reads the bestScore that setScore last
 * parsed, so the page's score has to arrive first for the right value to be submitted.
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
public class Musical extends BaseGameActivity {

	// Key for the fullscreen choice in default preferences. DEF_FULLSCREEN is the value returned
	// when nothing is stored.
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";
	private static boolean DEF_FULLSCREEN = true;
	private WebView mWebView;
	public static boolean gameOver = false;
	final int RC_RESOLVE = 5000;
	// Request code passed when opening the leaderboard and achievements screens. No result is
	// handled for it here.
	final int RC_UNUSED = 5001;
	// musicalAch is set true on a win and passed to checkForAchievements. bestScore holds the last
	// score the page sent through setScore.
	public static boolean musicalAch;
	public static int bestScore;
	public static boolean highscoreAch;

	// Pending accomplishments. The field defaults are replaced from prefs1 at the end of onCreate.
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getGameHelper().setMaxAutoSignInAttempts(0);
		
	    // The portrait lock from resources can be overridden below. On large or extra-large
	    // screens with the system auto-rotate setting on, the later call switches to sensor
	    // orientation, and a missing setting counts as off.
	    if (getResources().getBoolean(R.bool.portrait_only)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    boolean isOrientationEnabled = false;
	    try {
            isOrientationEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (SettingNotFoundException e) {
            isOrientationEnabled = false;
        }
	    // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size-class bits of screenLayout.
	    int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if ((screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                && isOrientationEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
		
		setContentView(R.layout.webview2048);
		
		// Set listeners
        findViewById(R.id.imageAchieve).setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                onShowAchievementsRequested();
            }
        });
        
        findViewById(R.id.imageLeader).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                onShowLeaderboardRequested();
            }
        });
		
		mWebView = (WebView) findViewById(R.id.webView1);
		WebSettings s = mWebView.getSettings();

		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Exposes the bridge's @JavascriptInterface methods to page script as the global object
		// Android, for example Android.setData("Won").
		mWebView.addJavascriptInterface(new MyJavascriptInterface(
				Musical.this), "Android");

		String packageName = getPackageName(); // For setting database path
		// Turn on some options
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setDatabaseEnabled(true);
		s.setDatabasePath("/data/data/" + packageName + "/databases");

		// On recreation the WebView state saved in onSaveInstanceState is restored instead of
		// reloading the page. A fresh start clears the cache and loads the page from the app's
		// assets.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			mWebView.clearCache(true);
			mWebView.loadUrl("file:///android_asset/2048galore/musical.html");
		}
		
		mOutbox.loadLocal(this);
	}
	
	@Override
	  protected void onSaveInstanceState(Bundle outState) {
	     super.onSaveInstanceState(outState);
	     // Pairs with restoreState in onCreate so the running game survives recreation, such as a
	     // rotation.
	     mWebView.saveState(outState);
	  }
	
	// Moves bestScore into the outbox only if it beats the pending value, then submits or saves
	// it.
	public void updateScore() {
     	updateLeaderboard(bestScore);
     	submitScore();
	 }
	
	// Marks the achievement pending when musicalAch is true, then unlocks it now or saves it for
	// later.
	public void updateAchievement() {
		checkForAchievements(musicalAch);
		pushAccomplishments();
	}

	public class MyJavascriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		MyJavascriptInterface(Context c) {
			mContext = c;

		}

		// Receives game events from the web page
		@JavascriptInterface
		public void setData(String data) {
			// Called from page script with an event name, and strings other than the three below
			// are only logged. On Won, the achievement is handled before the score and the unlock.
			// Next leaves for Astrology and closes this activity.
			Log.d("My Tag", data);

			if("Won".equals(data)){
				musicalAch = true;
				updateAchievement();
				updateScore();
				unlockNextGame();
			}
			if("Game Over".equals(data)){
				gameOver = true;
				updateScore();
			}
			
			if("Next".equals(data)){
				nextGame();
			}
		}
	
            /**
             * Raises the unlock level to 12, which makes MainActivity list Astrology, and writes
             * it to prefs2 under themeNum_, where MainActivity reads it. A level already at 12 or
             * higher is left alone, so repeat wins add nothing.
             */
            private void unlockNextGame() {
            	// Only unlock if not already unlocked further
            	if (MainActivity.themeNum < 12) {
            	MainActivity.themeNum = 12;
                SharedPreferences spref = mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = spref.edit();
        		editor.putInt("themeNum_", MainActivity.themeNum);
        		editor.commit();
        		// Appends to the list MainActivity built, so the new name is there without
        		// rebuilding the list.
        		MainActivity.themes.add("Astrology");
            	}
        		Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum));
            }
        
        private void nextGame() {
        	// Starts the activity declared for the Astrology action and finishes this one,
        	// removing it from the back stack.
        	Intent i = new Intent("com.cyrotor.galore2048.Astrology");
    		startActivity(i);
    		finish();
        }
	
	@JavascriptInterface
	public void setScore(String data) {
		// Integer.parseInt throws NumberFormatException for text that is not a plain integer, such
		// as an empty string or a decimal.
		bestScore = Integer.parseInt(data.toString());
		Log.d("Score Tag", String.valueOf(bestScore));
	}
			
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	// Sign-in callbacks required by BaseGameActivity. Both are empty, so this screen does not
	// react to sign-in changes.
	@Override
	public void onSignInFailed() {
	    
	}

		
	@Override
	public void onSignInSucceeded() {
	    
	}
	
	// Stores the fullscreen choice in default preferences. isFullScreen reads it back, returning
	// DEF_FULLSCREEN when nothing is stored.
	private void saveFullScreen(boolean isFullScreen) {
		SharedPreferences spref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = spref.edit();
		editor.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
		editor.commit();
	}
	
	private boolean isFullScreen() {
		SharedPreferences spref = PreferenceManager
				.getDefaultSharedPreferences(this);
		return spref.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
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
        // Opens the leaderboard only when signed in. Otherwise an alert shows the not-available
        // message.
        if (isSignedIn()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.leaderboard_best)), RC_UNUSED);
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
    
    /**
     * Check to see if achievements have been attained.  
     */
    void checkForAchievements(boolean musicalAch) {
        //Check for Musical achievement  
        if (musicalAch) {
            // The flag stays set, across launches through saveLocal, until pushAccomplishments
            // unlocks the achievement while signed in.
            mOutbox.mMusicalAchievement = true;
            achievementToast(getString(R.string.achievement_musical_text));
        }

    }
    
    // Unlocks directly when signed in. When signed out, only a toast is shown and nothing is
    // stored.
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

    
    void pushAccomplishments() {
        // When signed out, the outbox is written to prefs1 and stays pending. When signed in, the
        // pending unlock is sent and its flag cleared before saving, so each win sends it once.
        if (!isSignedIn()) {
            // can't push now
            mOutbox.saveLocal(this);
            return;
        }
        if (mOutbox.mMusicalAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_musical));
            mOutbox.mMusicalAchievement = false;
        }
        mOutbox.saveLocal(this);
    }
    
    private void submitScore() {
        if (!isSignedIn()) {
            // can't submit now
            mOutbox.saveLocal(this);
            return;
        }
        
        // A pending score of minus 1 means nothing to send. For example, with 1500 pending and the
        // player signed in, 1500 goes to the best leaderboard and the outbox drops back to minus
        // 1; if signed out, 1500 stays saved in prefs1.
        if (mOutbox.mHighScore >= 0 ) {
            Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_best), mOutbox.mHighScore);
            Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
            mOutbox.mHighScore = -1;
        }
        mOutbox.saveLocal(this);
    }
    
    
    /**
     * Update leaderboards with the user's score.
     * 
     * @param score The score the user got.
     */
    void updateLeaderboard(int score) {
    	// Keeps only the larger value. A pending 1500 and a new 900 leave 1500, minus 1 and 900
    	// give 900, and an equal score changes nothing.
    	if(mOutbox.mHighScore < score) {
    		mOutbox.mHighScore = score;
        
    	}
	}
    
    
    /**
     * Class to hold all the accomplishments that are waiting for the user to
     * sign in.
     */
    
    class AccomplishmentsOutbox {
        /**
         * The fields mirror the prefs1 keys MusicalAchieve_ and HighScore_, and a high score of
         * minus 1 marks that no score is pending.
         */
        boolean mMusicalAchievement = false;
		int mHighScore = -1;
        
        String FILENAME = "tempstorage";
        
        boolean isEmpty() {
            // True when neither an unlock nor a score is waiting.
            return !mMusicalAchievement && mHighScore < 0;
        }
        
        public void saveLocal(Context ctx) {
        	// Writes both fields every time, so a cleared flag or a score of minus 1 also
        	// overwrites the stored pending values.
        	SharedPreferences spref = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = spref.edit();
        	editor.putBoolean("MusicalAchieve_", mMusicalAchievement);
        	editor.putInt("HighScore_", mHighScore);
        	editor.commit();
        }

        public void loadLocal(Context ctx) {
            SharedPreferences sprefs = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
            // The defaults false and minus 1 apply when nothing was saved, which gives an empty
            // outbox.
            mMusicalAchievement = sprefs.getBoolean("MusicalAchieve_", false);
            mHighScore = sprefs.getInt("HighScore_", -1);
        }
    }
	
}
