/*
 * Stand-in for Google Play services' API client, a sign-in service that is not rebuilt here.
 * It only holds whether the player is signed in: one sign-in for the whole app, as a signed-in
 * account holds for every screen.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
	/**
	 * Static: every client shares one sign-in, unlike Play services clients.
	 */
	private static boolean sConnected;

	public void connect() {
		sConnected = true;
	}

	public void disconnect() {
		sConnected = false;
	}

	public boolean isConnected() {
		return sConnected;
	}
}
