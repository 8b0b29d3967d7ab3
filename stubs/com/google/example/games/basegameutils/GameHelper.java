/*
 * Stand-in for the game-helper of Google Play games services, a sign-in service that is not
 * rebuilt here. It never signs in by itself: only beginUserInitiatedSignIn does, and the sign-in
 * then holds until signOut, on every screen.
 */
package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final GoogleApiClient mClient = new GoogleApiClient();
	private final GameHelperListener mListener;

	public GameHelper(GameHelperListener listener) {
		mListener = listener;
	}

	// No attempt is ever made by itself here, whatever the number.
	public void setMaxAutoSignInAttempts(int max) {
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	/** Tells the listener whether the player is signed in, as a screen starts. */
	void onStart() {
		if (isSignedIn()) {
			mListener.onSignInSucceeded();
		} else {
			mListener.onSignInFailed();
		}
	}

	/**
	 * Succeeds at once; the real helper connects asynchronously and may fail.
	 */
	public void beginUserInitiatedSignIn() {
		mClient.connect();
		mListener.onSignInSucceeded();
	}

	public void signOut() {
		mClient.disconnect();
	}
}
