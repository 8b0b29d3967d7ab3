/*
 * Stand-in for Google Play games services, a sign-in service that is not rebuilt here. The
 * signed-in player is this machine's user; unlocked achievements and the best score of each
 * leaderboard are kept in memory, and the screens that show them get an intent carrying them.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Games {
	private static final String EXTRA_UNLOCKED = "unlocked";
	private static final String EXTRA_LEADERBOARD = "leaderboard";
	private static final String EXTRA_BEST_SCORE = "best_score";

	public static final class Players {
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.isConnected() ? new Player(System.getProperty("user.name")) : null;
		}
	}

	public static final class Achievements {
		private static final ArrayList<String> sUnlocked = new ArrayList<String>();

		/**
		 * Ignores the client and keeps ids in memory; Play games services records unlocks on its
		 * servers.
		 */
		public static void unlock(GoogleApiClient client, String id) {
			if (!sUnlocked.contains(id)) {
				sUnlocked.add(id);
			}
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
					.putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<String>(sUnlocked));
		}
	}

	public static final class Leaderboards {
		private static final Map<String, Long> sBestScores = new HashMap<String, Long>();

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Long best = sBestScores.get(leaderboardId);
			if (best == null || score > best) {
				sBestScores.put(leaderboardId, score);
			}
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD")
					.putExtra(EXTRA_LEADERBOARD, leaderboardId);
			Long best = sBestScores.get(leaderboardId);
			if (best != null) {
				intent.putExtra(EXTRA_BEST_SCORE, best.longValue());
			}
			return intent;
		}
	}
}
