/*
 * Hosts one 2048 theme as a local HTML page in a full-screen WebView and forwards its results to
 * Google Play Games. Page script calls a bridge named "Android": setScore keeps the newest score
 * in the static bestScore, while setData handles "Won", "Game Over" and "Next". Winning flags and
 * pushes the achievement, submits the score and records a higher unlocked theme in "prefs2";
 * "Next" opens the following theme. Unsent values live in an outbox stored in "prefs1", reloaded
 * in onCreate and delivered by the next push made while signed in.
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

@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
public class MJCircles  extends BaseGameActivity{
	private static final String IS_FULLSCREEN_PREF = "is_fullscreen_pref";	
	private static boolean DEF_FULLSCREEN = true;
	public static int bestScore;
	public static boolean highscoreAch;
	public static boolean mjcirclesAch;
	public static boolean gameOver = false;
	private WebView mWebView;
	
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;
	
	// Pending achievement and score; its defaults are overwritten by loadLocal at the end of
	// onCreate.
	AccomplishmentsOutbox mOutbox = new AccomplishmentsOutbox();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fullscreen is requested on the window ahead of super.onCreate and setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);        
		super.onCreate(savedInstanceState);
		// Zero automatic sign-in attempts; until the player is signed in, the outbox is only ever
		// saved locally.
		getGameHelper().setMaxAutoSignInAttempts(0);
		
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		boolean autoRotateOn = false;
		try {
			autoRotateOn = (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
		} catch (SettingNotFoundException e) {
			autoRotateOn = false;
		}
		// Keeps just the screen-size bits of screenLayout for the comparison below.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Comes after the portrait request, so a large or extra-large screen with auto-rotate on
		// gets sensor orientation instead; an absent setting is treated as off.
		if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) && autoRotateOn ) {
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
		WebSettings settings =mWebView.getSettings();
		mWebView.getSettings().setRenderPriority(RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);		
		// Page script reaches setData and setScore through the global object "Android".
		mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android"); 
		String PackageName = this.getPackageName();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// The database directory is placed under this app's own data folder.
		settings.setDatabasePath("/data/data/" + PackageName + "/databases");
		
		// A recreated activity restores the WebView from the saved bundle; a fresh start clears
		// the cache and loads the asset page.
		if (savedInstanceState != null) {  
			mWebView.restoreState(savedInstanceState); 
		} else {
		// Load the HTML into the web view.
		mWebView.clearCache(true);
		mWebView.loadUrl("file:///android_asset/2048galore/mjcircles.html");
		}
		
		mOutbox.loadLocal(this);
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores WebView state in the bundle that onCreate hands to restoreState.
		mWebView.saveState(outState);
	}
	
	// Depends on setScore having set bestScore before the page reports a result.
	public void updateScore(){
		updateLeaderboard(bestScore);
		submitScore();
	}
	// Sets the outbox flag only if mjcirclesAch is true, then pushes or saves it.
	public void updateAchievement(){
		checkForAchievements(mjcirclesAch);
		pushAccomplishments();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	
	private void saveFullScreen(boolean isFullScreen) {		
		// Uses the default shared preferences, not "prefs1".
		Editor prefsPrivateEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefsPrivateEditor.putBoolean(IS_FULLSCREEN_PREF, isFullScreen);
		prefsPrivateEditor.commit();
	}
	
	private boolean isFullScreen() {
		SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true through DEF_FULLSCREEN when no value is stored.
		return prefsPrivate.getBoolean(IS_FULLSCREEN_PREF, DEF_FULLSCREEN);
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
			// Both Play Games screens are opened with RC_UNUSED as the request code.
			startActivityForResult(Games.Leaderboards
		                    .getLeaderboardIntent(getApiClient(),
		                            getString(R.string.leaderboard_best)),
		                    RC_UNUSED);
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
	
	@Override
	public void onSignInFailed() {
		
	}
	@Override
	public void onSignInSucceeded() {
		
	}
	// Marks the achievement pending and toasts only for signed-out players; the unlock call is
	// made in pushAccomplishments.
	void checkForAchievements(boolean mjAch) {
		if (mjAch) {
			mOutbox.mMJCirclesAchievement = true;
			achievementToast(getString(R.string.achievement_mjcircles_text));
		}
	}
	
	void unlockAchievement(int achievementId, String fallbackString) {
		if (isSignedIn()) {
		Games.Achievements.unlock(getApiClient(), getString(achievementId));
		} 
		else {
			Toast.makeText(this, getString(R.string.achievement) + ": " + fallbackString,
					Toast.LENGTH_LONG).show();
				}
		}
	
	void achievementToast(String achievement) {
		if (!isSignedIn()) {
		Toast.makeText(this, getString(R.string.achievement) + ": " + achievement,
		Toast.LENGTH_LONG).show();
		}
	}
	
	void pushAccomplishments() {
		// Signed out, the flag is persisted so the achievement can be unlocked after a later
		// sign-in, even across restarts.
		if (!isSignedIn()) {
				mOutbox.saveLocal(this);
			return;
		}
		if (mOutbox.mMJCirclesAchievement) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_mjcircles));
			 
			 // Reset before saving so loadLocal does not restore an achievement already unlocked.
			 mOutbox.mMJCirclesAchievement = false;
		}
	
		mOutbox.saveLocal(this);		
		
		}
	
	private void submitScore() {
		if (!isSignedIn()) {
			// can't push to the cloud, so save locally
			
			mOutbox.saveLocal(this);
			return;
		}
		// Scores are 0 or more, so -1 marks nothing pending; a submitted score is reset and saved
		// to avoid resending it.
		if (mOutbox.mHighScore >= 0) {
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_best), mOutbox.mHighScore);
			Log.d("highScore value", String.valueOf(mOutbox.mHighScore));
			
			mOutbox.mHighScore = -1;
		}
		mOutbox.saveLocal(this);
		
	}
	
	void updateLeaderboard(int bestScore) {
		// Only a larger score replaces the pending one: -1 becomes 512, then 256 leaves 512 in
		// place.
		if (mOutbox.mHighScore < bestScore) {
			mOutbox.mHighScore = bestScore;
		}
	}
	
	
	
	// Keys live in "prefs1"; "HighScore_" is the same key MJBamboo writes, so a pending score
	// saved by one activity is loaded by the other.
	class AccomplishmentsOutbox {
		boolean mMJCirclesAchievement = false;
		int mHighScore = -1;
		
		String FILENAME = "tempstorage";
		
		boolean isEmpty() {
			return !mMJCirclesAchievement && mHighScore < 0;
		}	
		
		public void saveLocal(Context ctx) {			
			SharedPreferences prefs1 = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs1.edit();
			
			edit.putBoolean("MJCirclesAchieve_", mMJCirclesAchievement);			
			edit.putInt("HighScore_", mHighScore);
			   
			// commit saves synchronously before returning.
			edit.commit();
			}

		public void loadLocal(Context ctx) {
			SharedPreferences sprefs1 = ctx.getSharedPreferences("prefs1", Context.MODE_PRIVATE);		
			
			mMJCirclesAchievement = sprefs1.getBoolean("MJCirclesAchieve_", false);
			
			mHighScore = sprefs1.getInt("HighScore_", -1);
			 
		}
	}
	

	
	public class MyJavascriptInterface {
	    Context mContext;
	    
	    /** Instantiate the interface and set the context */
	    MyJavascriptInterface(Context c) {
	        mContext = c;
	    }
	
	    @JavascriptInterface
	   public void setData(String text) {
	        Log.d("My Tag", text);
	        
	        // Exact string matches, checked independently; unmatched text is only logged. On "Won"
	        // the order is achievement, score, then theme unlock.
	        if ("Won".equals(text)) {
	        	mjcirclesAch = true;
	        	updateAchievement();
	        	updateScore();
	        	unlockNextGame();	            	
	        }
	        if ("Game Over".equals(text)) {
	        	gameOver = true;	        	
	        	updateScore();	            	
	        }
	        if ("Next".equals(text)) {	        			
	        	nextGame();
	        }
	   }
	   
	   private void unlockNextGame() {
		   // Unless a later theme is unlocked, records 7 as the unlocked theme level in "prefs2"
		   // and adds the next theme's name to the in-memory list.
		   if (MainActivity.themeNum < 7) {
		   MainActivity.themeNum = 7;
		   SharedPreferences prefs2 = mContext.getSharedPreferences("prefs2", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs2.edit();			
			edit.putInt("themeNum_", MainActivity.themeNum);			
			edit.commit();
			MainActivity.themes.add("Mahjong (Bamboo)");
			}
			Log.d("ThemeNum Tag", String.valueOf(MainActivity.themeNum)); 
	   }
	   
	   private void nextGame() {
		   // Opens the next theme via an implicit intent action and finishes this activity so back
		   // does not return to it.
		   Intent i = new Intent ("com.cyrotor.galore2048.MJBamboo");
		   startActivity(i);
		   finish();
	   }
	   
	   @JavascriptInterface
	   public void setScore(String text) {
		    // Non-integer text makes parseInt throw NumberFormatException and bestScore stays as
		    // it was; the static field keeps its value across recreation in the same process.
		    bestScore = Integer.parseInt(text.toString()); 
	        Log.d("Score Tag", String.valueOf(bestScore));	     		
	   }
}	
	
}
