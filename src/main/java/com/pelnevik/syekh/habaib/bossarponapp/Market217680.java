/*
 * Opens the market link from a string resource, choosing an Amazon store link, a resolved Play
 * Store link or a market: link with a Google Play web fallback by device type.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;
import android.widget.Toast;

public class Market217680 {
    public void runIntent(Context context) {
        String marketLink = context.getApplicationContext().getResources().getString(R.string.Market217680_sublink);

        if (IntentHelper.isAmazonDevice()) {
            String id = IntentHelper.extractId(marketLink);
            // An empty extracted ID shows a toast instead of opening anything.
            if (id.length() > 0) {
                IntentHelper.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isPlayStoreDevice()) {
            String id = IntentHelper.resolveStoreId(context, marketLink);

            // A null or empty resolved ID opens nothing and shows no message.
            if ((id != null) && !id.equals("")) {
                IntentHelper.openLink(context, id, id);
            }
        } else {
            // Fall back to market: links with a Google Play web address
            String marketUrl = "market://" + marketLink;
            String scheme = "http://play.google.com/store/";

            if (marketLink.startsWith("details?") || marketLink.startsWith("developer?")) {
                scheme = "http://play.google.com/store/apps/";
            } else if (marketLink.startsWith("dev?")) {
                scheme = "https://play.google.com/store/apps/";
            }
            String schemeUrl = scheme + marketLink;

            IntentHelper.openLink(context, marketUrl, schemeUrl);
        }
    }
}
