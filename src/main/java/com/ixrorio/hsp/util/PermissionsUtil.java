/*
 * Checks whether permissions are granted, requests them, and sends the user to the app's settings
 * page, always using HSPCore's game activity as the Context. requestPermissions passes its list
 * and callback to GetPermissionsActivity through public static fields, so only one request can be
 * pending and a new call replaces the last. showApplicationSettings instead puts the list in the
 * intent and sets ApplicationSettingsActivity's callback by reflection on the UI thread before
 * starting it.
 */
package com.ixrorio.hsp.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.UiThreadUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
    /**
     * Read by GetPermissionsActivity; only requestPermissions sets it, and nothing here clears it.
     */
    public static List<String> mPermissions = null;
    public static HSPPermissionCB mCallback = null;
    private static final String TAG = "PermissionsUtil";

    /** The Constant REQUEST_CODE_APPLICATION_SETTINGS. */
    private static final int REQUEST_CODE_APPLICATION_SETTINGS = 1;

    /** The Intent.Key permissions. */
    public static final String INTENT_KEY_PERMISSIONS = "permissions";

    /**
     * The answer normally arrives later through callback.onReceive; a null or empty list is
     * answered at once with an error result and no activity is started.
     */
    public static void requestPermissions(List<String> permissions, HSPPermissionCB callback){
        Log.d(TAG, "requestPermission permissions : " + permissions);

        if(permissions == null || permissions.size() == 0){
            HSPResult result = HSPResult.getResult("PERMISSION", 16401, "please put permissions in array");
            if(callback != null){
                callback.onReceive(result);
            }
            return;
        }

        // Both fields must be stored before startActivity, because GetPermissionsActivity reads
        // them in its onCreate.
        mPermissions = permissions;
        mCallback = callback;
        Intent i = new Intent(HSPCore.getInstance().getGameActivity(), GetPermissionsActivity.class);

        HSPCore.getInstance().getGameActivity().startActivity(i);
    }

    /**
     * Checks whether all the given permissions are granted.
     * @param permissions
     * @return false ( When there are permission necessary for the device authentication, the return false )
     *         true ( It devices do not require permission, permissions has been acquired )
     */
    public static boolean checkPermissions(List<String> permissions){
        Log.d(TAG, "checkPermissions ");

        // A null or empty list counts as not granted, so ApplicationSettingsActivity reports false
        // for it.
        if(permissions == null || permissions.size() == 0){
            return false;
        }

        // Below M the answer is true without checking. From M on, each permission is checked and
        // the first one not granted returns false. Example: [granted, denied] returns false on the
        // second entry.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            for(String onePermission : permissions) {
                if (ActivityCompat.checkSelfPermission(HSPCore.getInstance().getGameActivity(), onePermission) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "requestPermissions : " + onePermission);
                    return false;
                }
            }
        }else{
            Log.d(TAG, "low build target");
            return true;
        }

        return true;
    }

    /**
     * isGrantedAll arrives later through callback.onCheckResult, either from
     * ApplicationSettingsActivity when it is destroyed or at once with false if the launch fails.
     * The callback must not be null, since every failure path calls it without a check.
     */
    public static void showApplicationSettings(final ArrayList<String> permissions, final HSPApplicationSettingsCB callback){
        Log.d(TAG, "showApplicationSettings()");
        try{
            UiThreadUtil.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    try {
                        // The callback has to be set before the activity starts, because
                        // ApplicationSettingsActivity reads it only in onDestroy; a lookup failure
                        // is reported to the callback as a result with false.
                        Class<?> c = Class.forName("com.ixrorio.hsp.util.ApplicationSettingsActivity");
                        Method setCallback = c.getDeclaredMethod("setCallback", HSPApplicationSettingsCB.class);
                        setCallback.invoke(null, callback);

						Activity activity = HSPCore.getInstance().getGameActivity();
                        Intent i = new Intent(activity, c);
                        // Without this extra the activity reads a null list and reports false with
                        // an error result.
                        if(permissions != null && permissions.size() > 0){
                            if (permissions != null){
                                i.putStringArrayListExtra(INTENT_KEY_PERMISSIONS, permissions);
                            }
                        }else{
                            Log.w(TAG, "A list of permissions is empty. Or failed to cast 'ArrayList<String>'.");
                        }
                        activity.startActivityForResult(i, REQUEST_CODE_APPLICATION_SETTINGS);
                    }catch(ClassNotFoundException e){
                        String resultMessage = "ClassNotFoundException (com.ixrorio.hsp.util.ApplicationSettingsActivity) : " + e.getMessage();
                        Log.w(TAG, resultMessage);
                        callback.onCheckResult(HSPResult.getResult("PERMISSION", 16401, resultMessage), false);
                    }catch(Exception e){
                        String resultMessage = "Exception : " + e.getMessage();
                        Log.w(TAG, resultMessage);
                        callback.onCheckResult(HSPResult.getResult("PERMISSION", 16401, resultMessage), false);
                    }
                }
            });
        }catch (Exception e){
            String resultMessage = "Exception : " + e.getMessage();
            Log.w(TAG, resultMessage);
            // This catches failures to post the Runnable; failures inside it are reported by the
            // inner catches on the UI thread.
            callback.onCheckResult(HSPResult.getResult("PERMISSION", 16401, resultMessage), false);
        }
    }

    /**
     * isGrantedAll is false on every error path and whenever any requested permission is still
     * missing.
     */
    public interface HSPApplicationSettingsCB {
        public void onCheckResult(HSPResult result, Boolean isGrantedAll);
    }

    /**
     * Success and denial are told apart only by the HSPResult passed in.
     */
    public interface HSPPermissionCB {
        public void onReceive(HSPResult result);
    }

}
