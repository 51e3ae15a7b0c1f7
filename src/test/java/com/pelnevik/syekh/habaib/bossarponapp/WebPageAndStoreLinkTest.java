/*
 * Opens the web page screen and the store link from the launcher. Fake apps are registered with
 * the shadow package manager so that implicit intents resolve, and with none registered
 * startActivity fails as it does on a device. Started activities, toasts, reload counts and loaded
 * URLs are read back from Robolectric's shadows.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page screen and the store link, each opened from the launcher. Robolectric's WebView
 * loads nothing: the tests load pages into its history and call the screen's WebViewClient as a
 * WebView does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageAndStoreLinkTest {
    /**
     * Prefix of asset URLs; readAsset strips it to get the path inside the assets.
     */
    private static final String ASSETS = "file:///android_asset/";
    private static final String TEL = "tel:+62215550100";
    private static final String MAILTO = "mailto:contact@example.com";
    /**
     * Market link naming the app's own package id.
     */
    private static final String MARKET = "market://details?id=com.pelnevik.syekh.habaib.bossarponapp";

    private DashboardActivity launcher;

    @Before
    public void openLauncher() {
        // startActivity fails, as on a device, when no app takes the intent
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launcher = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @Test
    public void webPageOpensTitledWithItsContent() throws Exception {
        Html107613 screen = openWebPage();
        assertEquals(screen.getString(R.string.Html107613_activity_title), screen.getSupportActionBar().getTitle());
        // The shadow records the URL passed to loadUrl; the test expects it to equal the string
        // resource, an asset URL.
        String url = shadowOf(webView(screen)).getLastLoadedUrl();
        assertEquals(screen.getString(R.string.Html107613_webview_content), url);
        String page = readAsset(screen, url);
        assertTrue(page.contains("href=\"page2.html\"") && page.contains("href=\"" + TEL + "\"") && page.contains("href=\"" + MAILTO + "\""));
    }

    @Test
    public void linkLoadsSecondPageAndBackReturnsThenLeaves() throws Exception {
        Html107613 screen = openWebPage();
        WebView webView = webView(screen);
        ShadowWebView web = shadowOf(webView);
        String first = web.getLastLoadedUrl();
        // Keeps everything up to and including the last slash, so page2.html lies in the same
        // asset folder as the first page.
        String second = first.substring(0, first.lastIndexOf('/') + 1) + "page2.html";
        // Pushed by hand because the shadow's history holds only what the test adds.
        web.pushEntryToHistory(first);

        // Returning false means the client lets the WebView load the link itself instead of
        // handing it to another app.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, second));
        web.pushEntryToHistory(second);
        assertTrue(readAsset(screen, second).contains("<h1>"));

        // The first back is expected to step the history back to the first page; the second, with
        // no history left, finishes the screen.
        pressBack(screen);
        assertEquals(first, webView.getUrl());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshReloadsShowingProgressWhileLoading() {
        Html107613 screen = openWebPage();
        WebView webView = webView(screen);
        // Runs the posted main-thread tasks before the menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // clickMenuItem returns true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Called as a WebView would at load start: refreshItem should then be expanded with a
        // ProgressBar, and the call at load end should collapse it.
        client.onPageStarted(webView, webView.getUrl(), null);
        assertTrue(screen.refreshItem.isActionViewExpanded() && screen.refreshItem.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, webView.getUrl());
        assertFalse(screen.refreshItem.isActionViewExpanded());
    }

    @Test
    public void telMailtoAndMarketLinksGoToTheirApps() {
        Html107613 screen = openWebPage();
        WebView webView = webView(screen);
        // Each row holds a link and the action its started intent must carry: DIAL for tel, VIEW
        // for mailto and market.
        String[][] links = {{TEL, Intent.ACTION_DIAL}, {MAILTO, Intent.ACTION_VIEW}, {MARKET, Intent.ACTION_VIEW}};
        for (String[] link : links) {
            Uri uri = Uri.parse(link[0]);
            // The handler is registered first because, with checkActivities on, startActivity
            // fails when no handler exists.
            installApp(link[1], uri.getScheme());
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(uri.getScheme(), started.getData().getScheme());
            // Scheme and scheme-specific part are compared separately rather than the whole URI
            // string.
            assertEquals(uri.getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void linkWithNoAppForItShowsTheMessage() {
        Html107613 screen = openWebPage();
        WebView webView = webView(screen);
        // No app is installed here, so each startActivity fails and the screen is expected to show
        // the matching toast instead.
        Object[][] links = {{TEL, R.string.dialer_not_available}, {MAILTO, R.string.no_email_clients_configured},
                {MARKET, R.string.no_app_found_to_open_market_link}};
        for (Object[] link : links) {
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, (String) link[0]));
            assertEquals(screen.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
        // Confirms that none of the three links started an activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void storeLinkOpensTheMarketApp() {
        // Only a market handler is installed, so the link should keep the market scheme.
        installApp(Intent.ACTION_VIEW, "market");
        AudioHost.tapLauncherEntry(launcher, Market217680.class);
        assertEquals("market://" + launcher.getString(R.string.Market217680_sublink),
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinkOpensTheWebAddressWithoutAMarketApp() {
        // Only an http handler is installed, so the link is expected to fall back to a web address
        // built from the same sublink.
        installApp(Intent.ACTION_VIEW, "http");
        AudioHost.tapLauncherEntry(launcher, Market217680.class);
        assertEquals("http://play.google.com/store/apps/" + launcher.getString(R.string.Market217680_sublink),
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    private Html107613 openWebPage() {
        AudioHost.tapLauncherEntry(launcher, Html107613.class);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Html107613.class, started).setup().get();
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    private static void installApp(String action, String scheme) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A made-up package named after the scheme, so each scheme gets its own fake app.
        ComponentName app = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Main");
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity resolves only activities whose filter includes CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    private static void pressBack(Activity screen) {
        // Sends a key down and then a key up, because an Activity handles back when the key is
        // released after a tracked press.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String readAsset(Activity screen, String url) throws Exception {
        try (InputStream in = screen.getAssets().open(url.substring(ASSETS.length()))) {
            // The \A delimiter makes the whole stream one token; an empty asset would make next()
            // throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
