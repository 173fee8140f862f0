/*
 * Loads user preferences into static fields that the rest of the app reads directly, and writes
 * two counters back. load() first puts a default into each setting field, then overwrites them
 * from the default shared preferences, so a missing key or a failure partway through still leaves
 * usable values. Only when called from ActivityTemplates does it also track days since first run
 * and a persisted launch count. save() stores only lastTemplates and counterRun, the only settings
 * this class ever writes back.
 */
package ru.dalvalia.android.collage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.dalvalia.android.utils.DebugLog;

public class AppSettings {
	public static boolean jpegFormat;
	public static int jpegQuality;
	public static int lastTemplates;
	public static boolean showRecents;
	public static int counterRun;
	public static boolean kdGalleryType;
	public static float ratio;
	public static long firstRunTime;
	public static long runCounter;
	
	public static void load(Activity ctx) {
		SharedPreferences p;
		jpegFormat = true; showRecents = true; jpegQuality = 90;
		lastTemplates = 0; counterRun = 0; kdGalleryType = true;
		ratio = 1.0f;
		// Any exception, such as a non-numeric quality string, is logged and stops reading; fields
		// already assigned keep their loaded values and the rest keep their defaults.
		try {
			p = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (p != null) {
				jpegFormat = "JPEG".equals(p.getString("image_format", "JPEG"));
				jpegQuality = Integer.parseInt(p.getString("quality_jpeg", "90"));
				showRecents = p.getBoolean("show_recents", true);
				lastTemplates = p.getInt("last_templates", 0);
				counterRun = p.getInt("counter_run", 0);
				kdGalleryType = "kdgallery".equals(p.getString("gallery_type", "kdgallery"));
				float[] arr = {1.0f, 1.5f, 1.3333f, 1.7777f, 0.5625f, 0.6666f, 0.75f};
				String rs = p.getString("ratio_collage", "1");
				// The stored value is a 1-based index into arr: "3" gives si = 2 and ratio
				// 1.3333f; an out-of-range index keeps the default 1.0f.
				int si = Integer.parseInt(rs) - 1;
				if ( si >= 0 && si < arr.length)
					ratio = arr[si];
				if (ctx != null && ctx instanceof ActivityTemplates) {
					runCounter = firstRunTime = 0;
					long currentTime = System.currentTimeMillis();
					if (p.contains("first_run2.3")) {
						long dt = Math.abs(p.getLong("first_run2.3", currentTime) - currentTime);
						// Whole days since the stored first-run time, rounded down: 3 days 5 hours
						// of milliseconds gives 3. On the very first run the time is only stored
						// and firstRunTime stays 0.
						firstRunTime = dt  / 86400000;
					} else {
						SharedPreferences.Editor ed = p.edit();
						ed.putLong("first_run2.3", currentTime);
						ed.commit();
					}
					// The launch count is read, incremented and committed on every load from
					// ActivityTemplates, so it counts those loads rather than app starts.
					runCounter = p.getLong("counter_run2.3", 0);
					runCounter++;
					SharedPreferences.Editor ed = p.edit();
					ed.putLong("counter_run2.3", runCounter);
					ed.commit();
				}
			}
		} catch (Throwable ex) {
			DebugLog.logError(ex);
		}
	}
	
	public static void save(Activity ctx) {
		SharedPreferences p;
		try {
			p = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (p != null) {
				SharedPreferences.Editor ed = p.edit();
				ed.putInt("last_templates", lastTemplates);
				ed.putInt("counter_run", counterRun);
				ed.commit();
			}
		} catch (Throwable ex) {
			DebugLog.logError(ex);
		}
	}
}
