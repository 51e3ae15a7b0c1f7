/*
 * Static helpers that build and start ACTION_VIEW or ACTION_SENDTO intents. openLink tries one URI
 * and then a fallback, and tryOpenUri maps a link's host onto a class in the app's package.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens links in other apps: the store, the browser and the app's own screens.
 */
public final class IntentHelper {
    /** True on Amazon devices, whose store takes amzn: links. */
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True on Google's own devices, which come with the Play Store. */
    public static boolean isPlayStoreDevice() {
        return "google".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * The Amazon store's form of a Play sublink (details?id=... or developer?id=...): "android?p=" with the
     * package or "android?s=" with the developer, or "" when the link holds no id.
     */
    public static String extractId(String link) {
        // For example, "details?id=com.x.y&hl=en" gives "android?p=com.x.y", and
        // "developer?id=Dev" gives "android?s=Dev".
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        // The id runs from just after "id=" to the first '&' or to the end.
        String id = link.substring(start + 3).split("&")[0];
        // Any link that does not start with "details?" is treated as a developer link.
        return (id.length() > 0) ? (link.startsWith("details?") ? "android?p=" : "android?s=") + id : "";
    }

    /** The market: link for a Play sublink when an app on the device takes it, otherwise null. */
    public static String resolveStoreId(Context context, String link) {
        // Checked through resolveActivity, so nothing is started here and no exception is thrown
        // when no app takes the link.
        String marketUrl = "market://" + link;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        return (intent.resolveActivity(context.getPackageManager()) != null) ? marketUrl : null;
    }

    /** Opens primaryUri, or fallbackUrl when no app takes primaryUri. */
    public static void openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            openInBrowser(context, primaryUri);
        } catch (ActivityNotFoundException e) {
            // The fallback has no catch of its own, so it throws if no app takes it either.
            openInBrowser(context, fallbackUrl);
        }
    }

    /** Opens url in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** An intent that writes to the link's address for the sms and smsto schemes and views it otherwise. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // Matches "sms", "smsto" and any other scheme that starts with "sms".
        return new Intent(scheme.startsWith("sms") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the app's screen that an andromo: link names by its class (andromo://Html107613). */
    public static boolean tryOpenUri(Activity activity, Uri uri) {
        try {
            // The host is appended to the package name, so only classes directly in that package
            // can be opened.
            activity.startActivity(new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost())));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            // Either there is no such class, or no activity matches it.
            return false;
        }
    }
}
