package ru.dalvalia.android.collage;

import android.graphics.Bitmap;

import ru.dalvalia.android.utils.ActivityHolder;

public class WallpaperHelper {
	/**
	 * Any failure, including a missing current activity, is silently ignored, so callers get no
	 * result.
	 */
	public static void setWallpaper2(Bitmap wallpaper) {
        if (ActivityHolder.currentActivity != null) {
            try {
                ActivityHolder.currentActivity.getApplicationContext().setWallpaper(wallpaper);
            } catch (Throwable e) {
            }
        }
    }
}
