/*
 * Two static settings that are read when requests are sent. volatile makes a value set on the
 * game's thread visible to the pool thread that sends mashup requests, and an address never set
 * reads as null.
 */
package com.ixrorio.hsp.core;

/**
 * Where the HSP services are, and the kind of game; the game gives these at start.
 */
public class HSPServiceDomain {

	private static volatile boolean sKakaoGame;
	private static volatile String sMashupServerUrl;

	public static void setKakaoGame(boolean kakaoGame) {
		sKakaoGame = kakaoGame;
	}

	public static boolean isKakaoGame() {
		return sKakaoGame;
	}

	public static void setMashupServerUrl(String mashupServerUrl) {
		sMashupServerUrl = mashupServerUrl;
	}

	public static String getMashupServerUrl() {
		return sMashupServerUrl;
	}
}
