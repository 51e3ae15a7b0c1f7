/*
 * Static helpers that classify a Uri as an app, non-web or phone link and turn links or missing
 * text into display strings.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.net.Uri;
import android.webkit.URLUtil;

/**
 * Tells what kind of link a Uri is and gives its parts in a readable form.
 */
public final class UriChecks {
    /** True for the app's own andromo: links. */
    public static boolean isAppLink(Uri uri) {
        // The literal is the receiver, so a Uri with no scheme gives false instead of throwing.
        return "andromo".equals(uri.getScheme());
    }

    /** True for any link that is not an http or https address. */
    public static boolean isCustomScheme(Uri uri) {
        // A link without any scheme also counts as custom.
        return !URLUtil.isNetworkUrl(uri.toString());
    }

    /** The link as a reader sees it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A text fit for a message: empty in place of none. */
    public static String display(String text) {
        return (text != null) ? text : "";
    }

    /** A tel: link holding only the number of the given tel: link. */
    public static Uri getPhoneNumber(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
