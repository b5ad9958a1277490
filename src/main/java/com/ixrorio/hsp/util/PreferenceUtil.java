/*
 * Stores a boolean in the preferences file named after the package. apply updates memory at once
 * and writes to disk in the background.
 */
package com.ixrorio.hsp.util;

import android.content.Context;

import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * The SDK's preferences, kept under the app's package name.
 */
public class PreferenceUtil {

	public static void savePreferenceWithPackg(String key, boolean value) {
		Context context = ResourceUtil.getContext();
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.edit().putBoolean(key, value).apply();
	}
}
