/*
 * Checks the write-external-storage permission and then does one of three things: reports the
 * permission as granted through the callback, asks the callback to show a rationale, or starts the
 * system request.
 */
package ru.dalvalia.android.utils;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class StoragePermissionHelper
{
	public interface PermissionCallback
	{
		void onPermissionResult(boolean grant);
		void onCancel();
		void onStart();
		void onShowRationale();
	}
	
	/**
	 * onStart always runs first. onPermissionResult is called here only when the permission is
	 * already held. When the system request starts, the answer goes to the activity's
	 * onRequestPermissionsResult with request code 1.
	 */
	public static void requestStoragePermission(AppCompatActivity activity, PermissionCallback callback)
	{
		if ((activity == null)||(callback == null))
			return;
		callback.onStart();
		int permissionWriteExternal = ContextCompat.checkSelfPermission(activity,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWriteExternal != PackageManager.PERMISSION_GRANTED)
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
            		android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
                callback.onShowRationale();
            else
            {
                ActivityCompat.requestPermissions(activity,
                		new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                		1);
            }
        }
        else
        	callback.onPermissionResult(true);
	}
	
}
