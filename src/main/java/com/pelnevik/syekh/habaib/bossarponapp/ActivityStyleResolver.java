package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;

/**
 * Resolves the app's own resources that the screens show, such as its name.
 */
public final class ActivityStyleResolver {
    /** The string resource of the app's name (its label). */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
