/*
 * Asks the system for the permissions stored in PermissionsUtil.mPermissions and reports the
 * outcome through PermissionsUtil.mCallback, so PermissionsUtil.requestPermissions must fill both
 * static fields before starting this activity. On Android M and above the runtime permission
 * dialog is shown and onRequestPermissionsResult reports the answer; below M success is reported
 * at once and the activity finishes.
 */
package com.ixrorio.hsp.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ResourceUtil;

public class GetPermissionsActivity extends Activity {


	private static final String TAG = GetPermissionsActivity.class.getSimpleName();

	private static final int MY_PERMISSION_REQUEST = 10;

	public GetPermissionsActivity () {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate " + PermissionsUtil.mPermissions);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// When launched through PermissionsUtil.requestPermissions the list is non-empty,
			// because empty lists are rejected before this activity starts.
			String[] permissions = PermissionsUtil.mPermissions.toArray(new String[PermissionsUtil.mPermissions.size()]);
			requestPermissions(permissions, MY_PERMISSION_REQUEST);
		}else{
			Log.d(TAG, "low build target");

			if (PermissionsUtil.mCallback != null) {
				PermissionsUtil.mCallback.onReceive(HSPResult.getSuccessResult("PERMISSION"));
			}
			finish();
		}
		Log.d(TAG, "requestPermissions after");

		View layout = ResourceUtil.getLayout("hsp_get_permissions");
		if(layout == null){
			onDestroy();
		}else{
			setContentView(layout);

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult requestCode " + requestCode);
		switch (requestCode) {
			case MY_PERMISSION_REQUEST:
				// An interrupted request gives no results; it counts as denied.
				if (grantResults.length == 0) {
					grantResults = new int[] {PackageManager.PERMISSION_DENIED};
				}
				// A single permission that is not granted is enough to report the error and stop;
				// success needs every entry granted. Example: results {GRANTED, DENIED} report the
				// error on the second entry.
				for (int grantResult : grantResults){
					if (grantResult != PackageManager.PERMISSION_GRANTED){
						Log.d(TAG, "grantResult :  " + grantResult);
						if (PermissionsUtil.mCallback != null) {
							PermissionsUtil.mCallback.onReceive(HSPResult.getResult("PERMISSION", 16401));
						}
						finish();
						return;
					}
				}
				if (PermissionsUtil.mCallback != null) {
					PermissionsUtil.mCallback.onReceive(HSPResult.getSuccessResult("PERMISSION"));
				}
				finish();
				break;
			default:
				break;
		}
	}
}
