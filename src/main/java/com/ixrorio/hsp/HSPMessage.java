/*
 * Preference key names, the same as the field names in the terms page's result JSON.
 */
package com.ixrorio.hsp;

/**
 * Keys that the SDK keeps in preferences.
 */
public class HSPMessage {

	public static final String AD_PUSH_KEY = "adPushAgree";
	public static final String AD_NIGHT_PUSH_KEY = "adNightPushAgree";
}
