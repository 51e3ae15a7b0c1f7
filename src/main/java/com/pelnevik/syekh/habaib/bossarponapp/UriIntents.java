/*
 * Both overloads return the link with only its scheme lower-cased, so TEL:5 and tel:5 match the
 * same filter.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.net.Uri;

/**
 * Turns a link into the Uri that an intent carries.
 */
public final class UriIntents {
    /** The link with its scheme in lower case, as intent filters match it. The flags are not used. */
    public static Uri normalize(Uri uri, int flags) {
        return normalize(uri);
    }

    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
