/*
 * Test host fix: Robolectric 4.18.1's wallpaper shadow names this Android 16 class, which the
 * Android 15 runtime lacks, so WallpaperManager could not load under the test host at all.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
