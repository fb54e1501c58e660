/*
 * Checks groups of runtime permissions for one Activity and requests the ones that are missing. On
 * API 23 and later, each is...Allowed method rebuilds notAllowedPermissionsList with the denied
 * permissions of its group and returns true only when that list is empty. Below API 23 each
 * returns true and leaves the list untouched. requestPermissions asks for whatever the last check
 * left in the list, so a check must run first, and the result reaches the Activity tagged with
 * PERMISSONS_REQUEST_CODE.
 */
package com.norrolor.android.bca.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Shared by the check methods and requestPermissions; it stays null until a check runs on API
     * 23 or later.
     */
    public ArrayList<String> notAllowedPermissionsList;
    /**
     * The Activity compares this code in onRequestPermissionsResult to recognise the answer to
     * this request.
     */
    public final int PERMISSONS_REQUEST_CODE = 2018;

    Activity mActivity;

    public PermissionUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * The private no-argument constructor keeps every instance tied to an Activity.
     */
    private PermissionUtils(){

    }

    /**
     * Precondition: a check method must have run on API 23 or later, or the list is still null.
     */
    public void requestPermissions() {
        String[] notAllowedPermissionsArray =
                new String[notAllowedPermissionsList.size()];
        // toArray fills the pre-sized array and returns it, because the array has room for every
        // element.
        notAllowedPermissionsArray =
                notAllowedPermissionsList.toArray(notAllowedPermissionsArray);
        ActivityCompat.requestPermissions(mActivity,notAllowedPermissionsArray,PERMISSONS_REQUEST_CODE);
    }


    /**
     * From API 16, finishAffinity finishes this activity and those below it in the task with the
     * same affinity; older platforms can only finish this one activity.
     */
    public void closeApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mActivity.finishAffinity();
        } else {
            mActivity.finish();
        }
    }

    /**
     * Checks READ_CONTACTS and WRITE_CONTACTS. Example: read granted and write denied leaves the
     * list holding WRITE_CONTACTS alone, and the method returns false.
     */
    public boolean isContactPermissionsAllowed() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= 23) {
            if (notAllowedPermissionsList != null) {
                notAllowedPermissionsList = null;
            }
            // A fresh list on each check, so permissions denied in an earlier check are dropped.
            notAllowedPermissionsList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.READ_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.READ_CONTACTS);

            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.WRITE_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.WRITE_CONTACTS);

            if (notAllowedPermissionsList.size() != 0)
                allowed = false;
            else
                allowed = true;
        } else {
            // Before API 23 permissions are granted at install time, so no runtime check is made.
            allowed = true;
        }

        return allowed;
    }

    /**
     * The same pattern applied to both contact permissions plus READ_PHONE_STATE and CALL_PHONE;
     * each denied permission is added to the list and makes the result false.
     */
    public boolean isContactAndPhonePermissionsAllowed() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= 23) {
            if (notAllowedPermissionsList != null) {
                notAllowedPermissionsList = null;
            }
            notAllowedPermissionsList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.READ_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.READ_CONTACTS);
            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.WRITE_CONTACTS) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.WRITE_CONTACTS);
            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.READ_PHONE_STATE);
            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.CALL_PHONE);


            if (notAllowedPermissionsList.size() != 0)
                allowed = false;
            else
                allowed = true;
        } else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Checks READ_EXTERNAL_STORAGE and CAMERA, so after it the list holds zero, one or two
     * entries.
     */
    public boolean isStorageAndCameraPermissionsAllowed() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= 23) {
            if (notAllowedPermissionsList != null) {
                notAllowedPermissionsList = null;
            }
            notAllowedPermissionsList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (ContextCompat.checkSelfPermission(mActivity,Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.CAMERA);


            if (notAllowedPermissionsList.size() != 0)
                allowed = false;
            else
                allowed = true;
        } else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Checks RECORD_AUDIO alone, so after it the list holds at most one entry.
     */
    public boolean isMicrophonePermissionAllowed() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= 23) {
            if (notAllowedPermissionsList != null) {
                notAllowedPermissionsList = null;
            }
            notAllowedPermissionsList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED)
                notAllowedPermissionsList.add(Manifest.permission.RECORD_AUDIO);

            if (notAllowedPermissionsList.size() != 0)
                allowed = false;
            else
                allowed = true;
        } else {
            allowed = true;
        }

        return allowed;
    }

}
