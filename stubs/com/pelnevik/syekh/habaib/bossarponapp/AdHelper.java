package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded and the ad space stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the placeholder; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout placeholder, AdConfig.AdPlacement placement) {
        if (placeholder != null) {
            placeholder.removeAllViews();
        }
    }

    /** Would refresh the ads shown; the stand-in has none. */
    public static void refresh() {
    }
}
