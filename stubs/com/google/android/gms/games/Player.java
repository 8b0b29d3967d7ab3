/*
 * Stand-in for Google Play games services' player, a sign-in service that is not rebuilt here.
 */
package com.google.android.gms.games;

public class Player {
	private final String mDisplayName;

	Player(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
