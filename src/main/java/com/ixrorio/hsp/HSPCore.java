/*
 * Holds the SDK's process-wide state in one static instance. The game's Activity and number are
 * fixed when createInstance runs, and setLoginMember may change the logged-in member from any
 * thread while getters read it. Other SDK code reaches all of it through getInstance, so
 * createInstance must run before any other SDK call.
 */
package com.ixrorio.hsp;

import android.app.Activity;

/**
 * The SDK's core: the game's Activity and game number, given at start, and the member that is
 * logged in. A member number below 1 means nobody is logged in.
 */
public class HSPCore {

	/**
	 * Null until createInstance runs; each later call replaces it with a new instance.
	 */
	private static HSPCore sInstance;

	private final Activity mGameActivity;
	private final int mGameNo;
	private volatile long mMemberNo;
	private volatile boolean mGuestLogin;

	private HSPCore(Activity gameActivity, int gameNo) {
		mGameActivity = gameActivity;
		mGameNo = gameNo;
	}

	/**
	 * Called by the game at start.
	 */
	public static synchronized HSPCore createInstance(Activity gameActivity, int gameNo) {
		sInstance = new HSPCore(gameActivity, gameNo);
		return sInstance;
	}

	public static synchronized HSPCore getInstance() {
		return sInstance;
	}

	/**
	 * Records the member that the sign-in gave; memberNo below 1 logs out.
	 */
	public void setLoginMember(long memberNo, boolean guestLogin) {
		mMemberNo = memberNo;
		mGuestLogin = guestLogin;
	}

	public Activity getGameActivity() {
		return mGameActivity;
	}

	public int getGameNo() {
		return mGameNo;
	}

	public long getMemberNo() {
		return mMemberNo;
	}

	public boolean isGuestLogin() {
		return mGuestLogin;
	}
}
