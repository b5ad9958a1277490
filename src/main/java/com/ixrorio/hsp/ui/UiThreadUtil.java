/*
 * On the main thread the action runs before this returns. From any other thread it is only queued,
 * so the caller cannot rely on its effects yet.
 */
package com.ixrorio.hsp.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main looper.
 */
public class UiThreadUtil {

	/**
	 * Runs the action at once on the main thread, or posts it there from any other thread.
	 */
	public static void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			new Handler(Looper.getMainLooper()).post(action);
		}
	}
}
