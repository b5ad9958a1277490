/*
 * Stand-in for the sign-in service, which is not rebuilt here: it holds the login token that a
 * sign-in gave. The example and the tests play the sign-in's part through setAutoLoginToken.
 */
package com.ixrorio.hspls.api;

public class AuthDataManager {

	private static volatile String sAutoLoginToken;

	public static void setAutoLoginToken(String autoLoginToken) {
		sAutoLoginToken = autoLoginToken;
	}

	public static String getAutoLoginTokenWithoutObject() {
		return sAutoLoginToken;
	}
}
