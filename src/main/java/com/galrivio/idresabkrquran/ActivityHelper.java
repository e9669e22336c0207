/*
 * Static screen helpers: loadContentAd clears the given container and hides it with GONE, launch
 * runs the starter at once on the caller's thread, and the resume, restart and stopped hooks have
 * empty bodies.
 */
package com.galrivio.idresabkrquran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Screen housekeeping shared by the screens.
 * Stand-in: ads are not rebuilt here. loadContentAd leaves the ad container empty, and the
 * lifecycle hooks that would pace ad loading have nothing to do.
 */
public final class ActivityHelper {
    /**
     * Private because the class has only static members and is never instantiated.
     */
    private ActivityHelper() {
    }

    /** Stand-in for the ad network: the container stays empty and hidden. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(android.view.View.GONE);
        }
    }

    /** Starts a screen. */
    public static void launch(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    public static void resume() {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
