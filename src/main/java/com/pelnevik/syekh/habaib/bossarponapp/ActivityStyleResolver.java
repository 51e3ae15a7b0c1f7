/*
 * Looks up the app's label as a string resource id and turns such an id into its text, so what
 * resolve returns can be passed straight to resolveName.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;

/** The app's name, for the screens' share texts. */
public final class ActivityStyleResolver {
    private ActivityStyleResolver() {
    }

    /** The string resource of the app's name (its label). */
    public static int resolve(Context context) {
        // ApplicationInfo.labelRes is 0 when the manifest label is a literal string rather than a
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of a string resource such as the one above. */
    public static String resolveName(Context context, int res) {
        return context.getString(res);
    }
}
