/*
 * Stand-in for the game-helper base activity of Google Play games services, a sign-in service
 * that is not rebuilt here. Each screen learns as it starts whether the player is signed in.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {
	private final GameHelper mHelper = new GameHelper(this);

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart();
	}

	public GameHelper getGameHelper() {
		return mHelper;
	}

	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	protected boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
		mHelper.signOut();
	}

	protected void showAlert(String message) {
		new AlertDialog.Builder(this).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).create().show();
	}
}
