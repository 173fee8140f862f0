/*
 * Keeps one banner ad view in static fields and moves it between parent layouts. attach builds and
 * loads the banner on first use, after taking it out of any previous parent. detach takes it out
 * of a parent and pads that parent by the banner's height. destroy releases the view so that the
 * next attach builds a new one. Failures are logged and swallowed rather than thrown.
 */
package ru.dalvalia.android.utils.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import ru.dalvalia.android.utils.DebugLog;

public class BannerAds {

    /**
     * Created by attach on first use; null before that and after destroy.
     */
    private static AdView adView = null;
    /**
     * The layout that currently holds adView, or null when the banner is not attached anywhere.
     */
    private static ViewGroup container = null;

    public static void destroy() {
        try {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Throwable t) {
            DebugLog.logError(t);
        }
    }

    public static void attach(Activity activity, ViewGroup parent) {
        try {
            // Attaching again to the same parent does nothing, so the same view is never added to
            // that parent twice.
            if (container != null && container == parent && adView != null)
                return;
            // A view can have only one parent, so the banner leaves the old container before being
            // added to a new one.
            if (container != null)
                detach(null, container);
            if (adView == null && activity != null && parent != null) {
                MobileAds.initialize(activity.getApplicationContext(),
                        "ca-app-pub-0000000000000000~0000000000");
                adView = new AdView(activity);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            if (adView == null || parent == null)
                return;
            try {
                // Clears the bottom padding that detach leaves in place of the banner.
                parent.setPadding(0, 0, 0, 0);
                parent.addView(adView);
                container = parent;
            } catch (Throwable t) {
                DebugLog.logError(t);
            }
        } catch (Throwable t) {
            DebugLog.logError(t);
        }
    }

    public static void detach(Activity activity, ViewGroup parent) {
        try {
            if (parent != null && adView != null &&
                    parent.indexOfChild(adView) != -1) {
                parent.removeView(adView);
                // Keeps the space the banner took; getHeight is 0 if the view was never laid out.
                parent.setPadding(0, 0, 0, adView.getHeight());
                container = null;
            }
        } catch (Throwable t) {
            DebugLog.logError(t);
        }
    }
}
