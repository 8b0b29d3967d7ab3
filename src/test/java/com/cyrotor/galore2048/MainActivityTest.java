/*
 * Drives the menu activity under Robolectric. Each start first commits an unlocked level to prefs2
 * under themeNum_, then builds the activity and drains the main looper. The tests check four
 * things: the theme spinner lists the prefix of ALL_THEMES that the level allows, a spinner choice
 * is written to two preference stores and selected again on the next start, the play image
 * launches the activity at the chosen position, and sign-in and sign-out swap the two buttons and
 * show or hide the greeting.
 */
package com.cyrotor.galore2048;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Display names in spinner order; each position matches the class name at the same position in
	 * ALL_ACTIVITIES.
	 */
	private static final List<String> ALL_THEMES = Arrays.asList("Classic", "Chess", "Dice",
			"Colors", "Currencies", "Planets", "Wonders", "Mahjong (Circles)", "Mahjong (Bamboo)",
			"Shapes (2D)", "Shapes (3D)", "Fruits", "Musical Instruments", "Astrology",
			"Chinese Zodiac", "Playing Cards");
	private static final List<String> ALL_ACTIVITIES = Arrays.asList("Classic", "Chess", "Dice",
			"Colors", "Currencies", "Planets", "Wonders", "MJCircles", "MJBamboo", "Shapes2D",
			"Shapes3D", "Fruits", "Musical", "Astrology", "ChiZodiac", "PlayCards");

	private final Context context = RuntimeEnvironment.getApplication();

	private MainActivity startMenu(int themeNum) {
		// commit writes synchronously, so the level is already stored when the activity is built
		// on the next line.
		context.getSharedPreferences("prefs2", 0).edit().putInt("themeNum_", themeNum).commit();
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static List<String> offered(MainActivity menu) {
		Spinner spinner = menu.findViewById(R.id.themeSpinner);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			names.add(spinner.getItemAtPosition(i).toString());
		}
		return names;
	}

	private static void choose(MainActivity menu, int position) {
		((Spinner) menu.findViewById(R.id.themeSpinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void themeListFollowsTheUnlockedCount() {
		// Worked levels: 0 offers the first two themes, 14 offers all 16 (level plus two), and 15
		// goes past the list and offers none.
		assertEquals(ALL_THEMES.subList(0, 2), offered(startMenu(0)));
		assertEquals(ALL_THEMES, offered(startMenu(14)));
		assertEquals(new ArrayList<String>(), offered(startMenu(15)));
	}

	@Test
	public void chosenThemeIsStoredAndSelectedOnTheNextStart() {
		// Level 2 offers Classic, Chess and Dice, so position 2 is Dice. The test expects it under
		// savedValue1 in the default preferences and as a full class name under theme_ in prefs1.
		choose(startMenu(2), 2);
		assertEquals("Dice", PreferenceManager.getDefaultSharedPreferences(context)
				.getString("savedValue1", null));
		assertEquals("com.cyrotor.galore2048.Dice",
				context.getSharedPreferences("prefs1", 0).getString("theme_", null));

		// A second activity started at the same level must restore the stored choice as its
		// selection.
		Spinner spinner = startMenu(2).findViewById(R.id.themeSpinner);
		assertEquals("Dice", spinner.getSelectedItem());
	}

	@Test
	public void playStartsTheChosenTheme() {
		MainActivity menu = startMenu(14);
		// Level 14 offers every theme, so each position can be chosen; each started intent is
		// resolved through the package manager to its activity class name.
		for (int position = 0; position < ALL_ACTIVITIES.size(); position++) {
			choose(menu, position);
			menu.findViewById(R.id.imagePlay).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals("com.cyrotor.galore2048." + ALL_ACTIVITIES.get(position),
					context.getPackageManager().resolveActivity(started, 0).activityInfo.name);
		}
	}

	@Test
	public void signInGreetsThePlayerAndSignOutHidesTheGreeting() {
		MainActivity menu = startMenu(0);
		TextView greeting = menu.findViewById(R.id.tvGreeting);
		View signIn = menu.findViewById(R.id.sign_in_button);
		View signOut = menu.findViewById(R.id.sign_out_button);

		// The clicks act without idling the looper, and the greeting must carry the local
		// user.name system property.
		signIn.performClick();
		assertEquals(View.VISIBLE, greeting.getVisibility());
		assertEquals("Welcome, " + System.getProperty("user.name"), greeting.getText().toString());
		assertEquals(View.VISIBLE, signOut.getVisibility());
		assertEquals(View.GONE, signIn.getVisibility());

		signOut.performClick();
		assertEquals(View.GONE, greeting.getVisibility());
		assertEquals(View.GONE, signOut.getVisibility());
		assertEquals(View.VISIBLE, signIn.getVisibility());
	}
}
