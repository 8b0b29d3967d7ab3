/*
 * Starts each theme screen by resolving the action PACKAGE plus its name and building it under
 * Robolectric. It then calls, by reflection, the methods of the object registered as the WebView's
 * "Android" interface, as the page would. The tests check the loaded asset URL, the toasts, the
 * achievement flags and HighScore_ in prefs1, the level in prefs2, MainActivity's static themeNum
 * and themes, and which screen Next or the achievement and leaderboard buttons start. The menu is
 * started before the screen, and sign-in state is shared by all screens, so the tests set or clear
 * stored state first.
 */
package com.cyrotor.galore2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The theme screens, started as the app starts them and driven through their Android bridge. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private static final String PACKAGE = "com.cyrotor.galore2048.";
	/**
	 * The double space is part of the expected toast text, which must match exactly.
	 */
	private static final String DONE = "Congratulations,  you completed the 2048 Galore Game!";

	// activity, next activity, level it unlocks, next theme's name, achievement text
	private static final Object[][] SCREENS = {
			{ "Classic", "Chess", null, null, R.string.achievement_classic_text },
			{ "Chess", "Dice", 1, "Dice", R.string.achievement_chess_text },
			{ "Dice", "Colors", 2, "Colors", R.string.achievement_dice_text },
			{ "Colors", "Currencies", 3, "Currencies", R.string.achievement_colors_text },
			{ "Currencies", "Planets", 4, "Planets", R.string.achievement_currencies_text },
			{ "Planets", "Wonders", 5, "Wonders", R.string.achievement_planets_text },
			{ "Wonders", "MJCircles", 6, "Mahjong (Circles)", R.string.achievement_wonders_text },
			{ "MJCircles", "MJBamboo", 7, "Mahjong (Bamboo)", R.string.achievement_mjcircles_text },
			{ "MJBamboo", "Shapes2D", 8, "Shapes (2D)", R.string.achievement_mjbamboo_text },
			{ "Shapes2D", "Shapes3D", 9, "Shapes (3D)", R.string.achievement_shapes2d_text },
			{ "Shapes3D", "Fruits", 10, "Fruits", R.string.achievement_shapes3d_text },
			{ "Fruits", "Musical", 11, "Musical Instruments", R.string.achievement_fruits_text },
			{ "Musical", "Astrology", 12, "Astrology", R.string.achievement_musical_text },
			{ "Astrology", "ChiZodiac", 13, "Chinese Zodiac", R.string.achievement_astrology_text },
			{ "ChiZodiac", "PlayCards", 14, "Playing Cards", R.string.achievement_chizodiac_text },
			{ "PlayCards", null, null, null, R.string.achievement_plcards_text } };

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * prefs1 holds the achievement flags and HighScore_; prefs2 holds the unlocked level under
	 * themeNum_.
	 */
	private final SharedPreferences prefs1 = context.getSharedPreferences("prefs1", 0);
	private final SharedPreferences prefs2 = context.getSharedPreferences("prefs2", 0);

	private MainActivity startMenu() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String resolve(Intent intent) {
		// resolveActivity returns null when no activity matches the action, so an unregistered
		// screen fails here with a NullPointerException.
		return context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	private Activity startScreen(String name) throws Exception {
		// The intent carries only an action; the same intent is also handed to the screen as its
		// launch intent.
		Intent intent = new Intent(PACKAGE + name);
		return Robolectric.buildActivity(Class.forName(resolve(intent)).asSubclass(Activity.class),
				intent).setup().get();
	}

	private static WebView webView(Activity screen) {
		return screen.findViewById(R.id.webView1);
	}

	private static void send(Activity screen, String method, String value) throws Exception {
		Object bridge = shadowOf(webView(screen)).getJavascriptInterface("Android");
		// Each method is found by name with one String parameter, so a renamed or retyped method
		// fails with NoSuchMethodException.
		bridge.getClass().getMethod(method, String.class).invoke(bridge, value);
	}

	/** The page's report of a game's end: its score, then the event. */
	private static void report(Activity screen, String score, String event) throws Exception {
		send(screen, "setScore", score);
		send(screen, "setData", event);
	}

	private static void click(Activity screen, int button) {
		screen.findViewById(button).performClick();
		// Idling runs work posted by the click before its result is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent clicked(Activity screen, int button) {
		click(screen, button);
		// The buttons must start their screens for a result; otherwise the shadow returns null
		// here and the access throws.
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	private String alertAfterClicking(Activity screen, int button) {
		click(screen, button);
		// Reads the most recent dialog, which is the one opened by the click just made.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void everyScreenLoadsItsPageAndAWinUnlocksTheNextThemeThatNextStarts() throws Exception {
		for (Object[] row : SCREENS) {
			String name = (String) row[0];
			// Both stores are wiped on each pass, so every row starts at level 0 with no
			// achievement or high score.
			prefs1.edit().clear().commit();
			prefs2.edit().clear().commit();
			ShadowToast.reset();
			startMenu();
			Activity screen = startScreen(name);

			String url = shadowOf(webView(screen)).getLastLoadedUrl();
			assertTrue(url, url.startsWith("file:///android_asset/"));
			// Opening the asset proves the URL names a file that exists; open throws otherwise.
			context.getAssets().open(url.substring("file:///android_asset/".length())).close();

			report(screen, "2048", "Won");
			String text = context.getString((Integer) row[4]);
			assertTrue(name, ShadowToast.showedToast("Achievement: " + text));
			assertTrue(name, prefs1.getBoolean(name + "Achieve_", false));
			assertEquals(name, 2048, prefs1.getInt("HighScore_", -1));
			// Classic unlocks nothing, so the level stays 0 with the two starting themes. For
			// example, winning Chess must store level 1 in both places and make the themes
			// Classic, Chess, Dice.
			if (row[2] == null) {
				assertEquals(name, 0, MainActivity.themeNum);
				assertEquals(name, Arrays.asList("Classic", "Chess"), MainActivity.themes);
			} else {
				assertEquals(name, row[2], MainActivity.themeNum);
				assertEquals(name, row[2], prefs2.getInt("themeNum_", -1));
				assertEquals(name, Arrays.asList("Classic", "Chess", row[3]), MainActivity.themes);
			}

			send(screen, "setData", "Next");
			Intent next = shadowOf(screen).getNextStartedActivity();
			// After the last screen, Next must toast DONE, start nothing and leave the screen
			// running; every other screen starts the next row's action and finishes.
			if (row[1] == null) {
				assertTrue(ShadowToast.showedToast(DONE));
				assertNull(next);
				assertFalse(screen.isFinishing());
			} else {
				assertEquals(PACKAGE + row[1], next.getAction());
				assertEquals(PACKAGE + row[1], resolve(next));
				assertTrue(name, screen.isFinishing());
			}
		}
	}

	@Test
	public void aWinOnlyRaisesALowerLevel() throws Exception {
		for (Object[] row : SCREENS) {
			if (row[2] == null) {
				continue;
			}
			// 14 is the highest level any row unlocks, so each win here must leave the level, the
			// stored level and all 16 themes unchanged.
			prefs2.edit().putInt("themeNum_", 14).commit();
			startMenu();
			report(startScreen((String) row[0]), "2048", "Won");
			assertEquals((String) row[0], 14, MainActivity.themeNum);
			assertEquals((String) row[0], 14, prefs2.getInt("themeNum_", -1));
			assertEquals((String) row[0], 16, MainActivity.themes.size());
		}
	}

	@Test
	public void signedInAWinAndGameOverReachTheGameServices() throws Exception {
		// The sign-in holds for every screen, so signing in on the menu carries over to Chess; the
		// finally block signs out so that later tests start signed out.
		MainActivity menu = startMenu();
		menu.findViewById(R.id.sign_in_button).performClick();
		try {
			Activity screen = startScreen("Chess");
			report(screen, "2048", "Won");
			// The defaults differ from the expected values, so these pass only if the screen has
			// written ChessAchieve_ as false and HighScore_ as -1 when signed in.
			assertFalse(prefs1.getBoolean("ChessAchieve_", true));
			assertEquals(-1, prefs1.getInt("HighScore_", 0));
			assertFalse(ShadowToast.showedToast(
					"Achievement: " + context.getString(R.string.achievement_chess_text)));
			// The unlocked list must contain the Chess achievement id, showing that the win was
			// sent as an unlock.
			Intent achievements = clicked(screen, R.id.imageAchieve);
			assertTrue(achievements.getStringArrayListExtra("unlocked")
					.contains(context.getString(R.string.achievement_chess)));

			report(screen, "3000", "Game Over");
			assertEquals(-1, prefs1.getInt("HighScore_", 0));
			Intent leaderboard = clicked(screen, R.id.imageLeader);
			assertEquals(context.getString(R.string.leaderboard_best),
					leaderboard.getStringExtra("leaderboard"));
			// The best score of 3000 shows that the Game Over score was submitted while HighScore_
			// stayed -1.
			assertEquals(3000, leaderboard.getLongExtra("best_score", -1));
		} finally {
			menu.findViewById(R.id.sign_out_button).performClick();
		}
	}

	@Test
	public void signedOutGameOverKeepsTheBestPendingScore() throws Exception {
		// Signed out, Game Over keeps the higher of the stored and reported scores: 100 leaves
		// 4096, and 5000 replaces it.
		prefs1.edit().putInt("HighScore_", 4096).commit();
		startMenu();
		Activity screen = startScreen("Dice");
		report(screen, "100", "Game Over");
		assertEquals(4096, prefs1.getInt("HighScore_", -1));

		report(screen, "5000", "Game Over");
		assertEquals(5000, prefs1.getInt("HighScore_", -1));
	}

	@Test
	public void signedOutTheButtonsSayThatSignInIsNeeded() throws Exception {
		startMenu();
		Activity screen = startScreen("Planets");
		// Signed out, each button shows an alert with its not-available message.
		assertEquals(context.getString(R.string.achievements_not_available),
				alertAfterClicking(screen, R.id.imageAchieve));
		assertEquals(context.getString(R.string.leaderboard_not_available),
				alertAfterClicking(screen, R.id.imageLeader));
	}
}
