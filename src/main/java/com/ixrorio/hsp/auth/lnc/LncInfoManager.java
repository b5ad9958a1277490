/*
 * Keeps the launching server's answer as one static JSON object and reads single string keys from
 * it. The brand checks compare brandType with TOAST or IXRORIO ignoring case, so "toast" also
 * counts and a missing brandType matches neither.
 */
package com.ixrorio.hsp.auth.lnc;

import org.json.JSONObject;

/**
 * The launching info that the launching server gives the game at start.
 */
public class LncInfoManager {

	private static final String BRAND_TOAST = "TOAST";
	private static final String BRAND_IXRORIO = "IXRORIO";

	private static volatile JSONObject sLaunchingInfo;

	/**
	 * Takes the launching server's answer: brandType, idpClientId and
	 * privacyProvidingAgreementUrl. Null clears it.
	 */
	public static void setLaunchingInfo(JSONObject launchingInfo) {
		sLaunchingInfo = launchingInfo;
	}

	public static boolean isExistLaunchingInfo() {
		return sLaunchingInfo != null;
	}

	public static String getBrandType() {
		return get("brandType");
	}

	public static boolean isToastGame() {
		return BRAND_TOAST.equalsIgnoreCase(getBrandType());
	}

	public static boolean isIxrorioBrand() {
		return BRAND_IXRORIO.equalsIgnoreCase(getBrandType());
	}

	public static String getIdpClientId() {
		return get("idpClientId");
	}

	public static String getPrivacyProvidingAgreementUrl() {
		return get("privacyProvidingAgreementUrl");
	}

	private static String get(String key) {
		JSONObject launchingInfo = sLaunchingInfo;
		// Reading into a local first means a concurrent setLaunchingInfo(null) cannot null the
		// object between the check and the lookup. A missing key gives null.
		return launchingInfo == null ? null : launchingInfo.optString(key, null);
	}
}
