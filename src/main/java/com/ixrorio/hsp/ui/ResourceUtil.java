/*
 * Finds resources by name in the game's own package, reaching the context through HSPCore's
 * Activity.
 */
package com.ixrorio.hsp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ixrorio.hsp.HSPCore;

/**
 * Finds the SDK's resources, which are merged into the game's package, by name.
 */
public class ResourceUtil {

	/**
	 * The game's application context.
	 */
	public static Context getContext() {
		// HSPCore.createInstance must have run, or getInstance returns null here.
		return HSPCore.getInstance().getGameActivity().getApplicationContext();
	}

	/**
	 * Inflates res/layout/name, or returns null when there is no such layout.
	 */
	public static View getLayout(String name) {
		Context context = getContext();
		int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
		// getIdentifier gives 0 for an unknown name, so a missing layout yields null instead of an
		// exception.
		if (id == 0) {
			return null;
		}
		return LayoutInflater.from(context).inflate(id, null);
	}
}
