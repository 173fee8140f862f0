package ru.dalvalia.android.collage;

import android.graphics.Bitmap;

import ru.dalvalia.android.utils.ActivityHolder;
import ru.dalvalia.android.utils.DebugLog;

public class WallpaperHelper {
	/**
	 * Returns false when the wallpaper was not set: no current activity, or the call failed, which
	 * is logged.
	 */
	public static boolean setWallpaper(Bitmap wallpaper) {
        if (ActivityHolder.currentActivity != null) {
            try {
                ActivityHolder.currentActivity.getApplicationContext().setWallpaper(wallpaper);
                return true;
            } catch (Throwable e) {
                DebugLog.logError(e);
            }
        }
        return false;
    }
}
