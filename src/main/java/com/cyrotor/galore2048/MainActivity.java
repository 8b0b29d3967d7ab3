/*
 * Runs the main menu. It rebuilds the list of unlocked themes from a stored unlock level and shows
 * it in a spinner. Each selection maps the spinner position to an activity action string, kept in
 * the static theme field, which the play button launches. A choice is saved twice: the display
 * name goes to default preferences so the spinner can be restored, and the action string goes to
 * the prefs1 file. The static themeNum and themes fields are also changed by game activities when
 * a theme is won, and the sign-in buttons and greeting follow the game services sign-in state.
 */
package com.cyrotor.galore2048;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;

/**
 * Listens to its own theme spinner through OnItemSelectedListener, while the sign-in callbacks
 * below come from BaseGameActivity.
 */
public class MainActivity extends BaseGameActivity implements OnItemSelectedListener {
	public Context context;
	/**
	 * Action string of the current theme. onItemSelected sets it and the play button reads it, so
	 * it stays null until a selection event arrives.
	 */
	public static String theme;
	/**
	 * Unlock level read from prefs2 under themeNum_, defaulting to 0. Level k lists k plus 2
	 * themes, so 0 gives Classic and Chess and 14 gives all 16 names.
	 */
	public static int themeNum;
	/**
	 * Display names in spinner order. The index of each name must match its case in
	 * onItemSelected, because the position alone picks the action string.
	 */
	public static ArrayList<String> themes;
	public int n;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set on the window before super.onCreate and setContentView run.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = MainActivity.this.getApplicationContext();
		
		// A new list is built on every creation and replaces the static one, so names a game
		// activity appended are rebuilt here from themeNum instead.
		themes = new ArrayList<String>();
		
		SharedPreferences spref2 = getApplicationContext().getSharedPreferences("prefs2", Context.MODE_PRIVATE);
		themeNum = spref2.getInt("themeNum_", 0);
		
		// Each level's block repeats the previous level's names and appends exactly one more, so
		// the order, and therefore each position, is the same at every level.
		if (themeNum == 0) {
			themes.add("Classic");
			themes.add("Chess");
		}
		if (themeNum == 1) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
		}
		if (themeNum == 2) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
		}
		if (themeNum == 3) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
		}
		if (themeNum == 4) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
		}
		if (themeNum == 5) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
		}
		if (themeNum == 6) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
		}
		if (themeNum == 7) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
		}
		if (themeNum == 8) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
			themes.add("Shapes (2D)");
		}
		if (themeNum == 9) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
			themes.add("Shapes (2D)");
			themes.add("Shapes (3D)");
		}
		if (themeNum == 10) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
			themes.add("Shapes (2D)");
			themes.add("Shapes (3D)");
			themes.add("Fruits");
		}
		if (themeNum == 11) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
			themes.add("Shapes (2D)");
			themes.add("Shapes (3D)");
			themes.add("Fruits");
			themes.add("Musical Instruments");
		}
		if (themeNum == 12) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
			themes.add("Shapes (2D)");
			themes.add("Shapes (3D)");
			themes.add("Fruits");
			themes.add("Musical Instruments");
			themes.add("Astrology");
		}
		if (themeNum == 13) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
			themes.add("Shapes (2D)");
			themes.add("Shapes (3D)");
			themes.add("Fruits");
			themes.add("Musical Instruments");
			themes.add("Astrology");
			themes.add("Chinese Zodiac");
		}
		if (themeNum == 14) {
			themes.add("Classic");
			themes.add("Chess");
			themes.add("Dice");
			themes.add("Colors");
			themes.add("Currencies");
			themes.add("Planets");
			themes.add("Wonders");
			themes.add("Mahjong (Circles)");
			themes.add("Mahjong (Bamboo)");
			themes.add("Shapes (2D)");
			themes.add("Shapes (3D)");
			themes.add("Fruits");
			themes.add("Musical Instruments");
			themes.add("Astrology");
			themes.add("Chinese Zodiac");
			themes.add("Playing Cards");
		}
		// The count of entries added above, for example themeNum 3 gives 5 themes. It bounds the
		// restore loop below, and a stored value outside 0 to 14 gives none.
		n = themes.size();

		
		Spinner themeSpinner = (Spinner) findViewById(R.id.themeSpinner);
		themeSpinner.setOnItemSelectedListener(this);
	    // The adapter is backed by the themes list itself, so the spinner shows what that list
	    // holds.
	    ArrayAdapter<String> ts = new ArrayAdapter<String>(this, R.layout.spinner_item, themes);
	    themeSpinner.setAdapter(ts);
	    
	    SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
	    // Restores the last chosen theme by matching its display name, not its position. If the
	    // name is not in the current list, as with the empty default, the spinner keeps its first
	    // entry.
	    String savedValue1 = prefManager.getString("savedValue1", "");
	    for(int i=0; i<n; i++) {
	    	if(savedValue1.equals(themeSpinner.getItemAtPosition(i).toString())){
	    		themeSpinner.setSelection(i);
	    		break;
	    	}
	    }
	    
	    ImageButton play = (ImageButton) findViewById(R.id.imagePlay);
	    play.setOnClickListener(new OnClickListener(){
	    	
	    
		@Override
		public void onClick(View v) {
			// Builds an implicit intent whose action is the stored string. For example, picking
			// position 1 gives com.cyrotor.galore2048.Chess, and the activity declared for that
			// action is started.
			Intent i = new Intent(theme);
			startActivity(i);
			
		}
	    });
	    
	    findViewById(R.id.sign_in_button).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				beginUserInitiatedSignIn();
			}
	    });
        
        findViewById(R.id.sign_out_button).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // After signOut the signed-out layout is set by hand: the sign-out button and the
                // greeting are hidden and the sign-in button is shown.
                signOut();
                ImageButton SignOut = (ImageButton) findViewById(R.id.sign_out_button);
                SignOut.setVisibility(View.GONE);
                ImageButton SignIn = (ImageButton) findViewById(R.id.sign_in_button);
		        SignIn.setVisibility(View.VISIBLE);
		        TextView mGreet = (TextView) findViewById(R.id.tvGreeting);
		        mGreet.setVisibility(View.GONE);
            }
        });
	}
	

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The cast assumes this listener is only set on spinners, and the id check limits the
		// handling to the theme spinner.
		Spinner spinner = (Spinner) parent;
		if(spinner.getId() == R.id.themeSpinner)
		 {
			// Positions map to action strings in the same order the names are added in onCreate.
			// For example, position 7, Mahjong (Circles), gives com.cyrotor.galore2048.MJCircles.
			// A position with no case leaves theme unchanged.
			switch(pos) {
			case 0:
				theme = "com.cyrotor.galore2048.Classic";
				break;
			case 1:
				theme = "com.cyrotor.galore2048.Chess";
				break;
			case 2:
				theme = "com.cyrotor.galore2048.Dice";
				break;
			case 3:
				theme = "com.cyrotor.galore2048.Colors";
				break;
			case 4:
				theme = "com.cyrotor.galore2048.Currencies";
				break;
			case 5:
				theme = "com.cyrotor.galore2048.Planets";
				break;
			case 6:
				theme = "com.cyrotor.galore2048.Wonders";
				break;
			case 7:
				theme = "com.cyrotor.galore2048.MJCircles";
				break;
			case 8:
				theme = "com.cyrotor.galore2048.MJBamboo";
				break;
			case 9:
				theme = "com.cyrotor.galore2048.Shapes2D";
				break;
			case 10:
				theme = "com.cyrotor.galore2048.Shapes3D";
				break;
			case 11:
				theme = "com.cyrotor.galore2048.Fruits";
				break;
			case 12:
				theme = "com.cyrotor.galore2048.Musical";
				break;
			case 13:
				theme = "com.cyrotor.galore2048.Astrology";
				break;
			case 14:
				theme = "com.cyrotor.galore2048.ChiZodiac";
				break;
				
			case 15:
				theme = "com.cyrotor.galore2048.PlayCards";
				break;
			}
		 
			// Stores the chosen display name for the restore loop in onCreate. commit writes
			// synchronously before returning.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = prefs.edit();
		    prefEditor.putString("savedValue1", spinner.getSelectedItem().toString());
		    prefEditor.commit();
		    
		    // The action string is also written to prefs1 under theme_. Game activities keep their
		    // pending achievement and score keys in that same file.
		    SharedPreferences spref = context.getSharedPreferences("prefs1", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = spref.edit();
			editor.putString("theme_", theme);
			editor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	

	/**
	 * Sign-in failure callback. It shows the sign-in button and hides sign-out and the greeting,
	 * the same layout as after a sign-out.
	 */
	@Override
	public void onSignInFailed() {
		ImageButton SignOut = (ImageButton) findViewById(R.id.sign_out_button);
        SignOut.setVisibility(View.GONE);
        ImageButton SignIn = (ImageButton) findViewById(R.id.sign_in_button);
        SignIn.setVisibility(View.VISIBLE);
        TextView mGreet = (TextView) findViewById(R.id.tvGreeting);
        mGreet.setVisibility(View.GONE);
	}
	
	
    @Override
    public void onSignInSucceeded() {
        // Set the greeting appropriately on main menu
        ImageButton SignIn = (ImageButton) findViewById(R.id.sign_in_button);
        SignIn.setVisibility(View.GONE);
        ImageButton SignOut = (ImageButton) findViewById(R.id.sign_out_button);
        SignOut.setVisibility(View.VISIBLE);
        // getCurrentPlayer can return null, and then the greeting uses placeholder text instead of
        // a display name.
        Player p = Games.Players.getCurrentPlayer(getApiClient());
        String displayName;
        if (p == null) {
            displayName = "???";
        } else {
            displayName = p.getDisplayName();
        }
        TextView mGreet = (TextView) findViewById(R.id.tvGreeting);

        mGreet.setText("Welcome, " + displayName);
        mGreet.setVisibility(View.VISIBLE);

    }
}
