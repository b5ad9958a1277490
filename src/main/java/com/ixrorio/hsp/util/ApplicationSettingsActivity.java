/*
 * Sends the user to the system's app details screen for the game's package, then reports once
 * through a static callback whether every permission in the launch intent is now granted.
 * PermissionsUtil.showApplicationSettings stores the callback with setCallback and starts this
 * activity with the permission list as an extra. onCreate copies that list into a static field and
 * opens the settings screen. Returning from settings or pressing back finishes the activity, and
 * onDestroy then runs consumeCallback, which reports and clears the callback so it fires at most
 * once.
 */
package com.ixrorio.hsp.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ResourceUtil;

import java.util.List;

/**
 * The Class ApplicationSettingsActivity.
 * Opens the application's details page in the system settings.
 */
public class ApplicationSettingsActivity extends Activity {
	
	/** 클래스명. */
	private static final String TAG = ApplicationSettingsActivity.class.getSimpleName();
	
	/** The Constant REQUEST_CODE. */
	private static final int REQUEST_CODE = 1;
	
	/** 권한 리스트*/
	private static List<String> mPermissions;
	
	/** The callback. */
	private static PermissionsUtil.HSPApplicationSettingsCB mCallback = null;
	
	/**
	 * The callback is kept in a static field because the system creates the activity instance; it
	 * must be set before the activity starts, since it is read only when the activity is
	 * destroyed.
	 */
	public static void setCallback (PermissionsUtil.HSPApplicationSettingsCB callback){
		mCallback = callback;
	}
	
	/**
	 * Consume callback.
	 */
	private static void consumeCallback () {
		Log.d(TAG, "consumeCallback()");
		
		if(mCallback != null){
            // A null or empty list is reported as a failure result with false, without asking
            // checkPermissions.
            if(mPermissions != null && mPermissions.size() > 0){
                if(PermissionsUtil.checkPermissions(mPermissions)){
                    mCallback.onCheckResult(HSPResult.getSuccessResult("PERMISSION"), true);
                }else{
                    mCallback.onCheckResult(HSPResult.getSuccessResult("PERMISSION"), false);
                }
            }else{
                mCallback.onCheckResult(HSPResult.getResult("PERMISSION", 61441, "The result is false because 'mPermissions' is empty."), false);
            }
            // Cleared after the single report so a later destroy does not call the same callback
            // again.
            mCallback = null;
        }
			
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent(getIntent());
        // A missing extra leaves mPermissions null, which consumeCallback reports as an empty
        // list; if the lookup throws, the value from an earlier launch is kept.
        try{ mPermissions = intent.getStringArrayListExtra(PermissionsUtil.INTENT_KEY_PERMISSIONS);
	    } catch (Exception e) {}
		
		View layout = ResourceUtil.getLayout("hsp_application_settings");
		setContentView(layout);
		// Set up front so the caller receives RESULT_OK however this activity finishes.
		setResult(RESULT_OK);
		
		// Showing 'Application Settings' pop-up
		showApplicationSettingsPopup(HSPCore.getInstance().getGameActivity().getPackageName());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy(){
		Log.d(TAG, "onDestroy()");
		
		// Reporting here covers every exit: return from settings, the back key, or the system
		// destroying the activity.
		consumeCallback();
		super.onDestroy();
	}
	
	/**
	 * Show the settings application pop-up.
	 *
	 * @param packageName The packageName
	 */
	private void showApplicationSettingsPopup (String packageName) {
		if(TextUtils.isEmpty(packageName)){
			Log.w(TAG, "showApplicationSettingsPopup : packageName is empty");
			return;
		}
		Log.d(TAG, "showApplicationSettingsPopup("+ packageName +")");
		
		Intent i = new Intent();
		
		final int apiLevel = Build.VERSION.SDK_INT;
		// From Gingerbread on, the settings action with a package URI is used; older releases
		// address the settings app's InstalledAppDetails component directly, and the extra key for
		// the package name differs on Froyo.
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			i.setData(uri);
		} else {
			final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
			i.setAction(Intent.ACTION_VIEW);
			i.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			i.putExtra(appPkgName, packageName);
		}
		// The request code lets onActivityResult recognise the return from settings and finish,
		// which then triggers the report in onDestroy.
		startActivityForResult(i, REQUEST_CODE);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+ requestCode +", "+ resultCode +")");
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case REQUEST_CODE:
			finish();
			break;
		}
	}
	
}
