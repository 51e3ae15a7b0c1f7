/*
 * Shows HTML content in a WebView with a toolbar refresh item, back-key history navigation and
 * saved-state restore. WebPageClient marks loading through the refresh item and sends mail, phone,
 * SMS, map, store, video and app links to other apps. It records the last handled URL so an
 * about:blank load can replay it. ChromeClient answers geolocation prompts, keeping the callback
 * and origin in fields until onRequestPermissionsResult settles request code 1. onPause and
 * onResume pause and resume the WebView and stop and start cookie sync.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html107613 extends AndromoActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult grants access only if
     * every returned result is granted.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about
     * "material".
     */
    private static AndromoActivity.MaterialChecker materialChecker = new AndromoActivity.MaterialChecker();

    /**
     * -1 means not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int themeStyle = -1;

    private int pendingState = -1;
    /**
     * When true, the SMS branch in handleUrl is skipped and every URL reaching the external block
     * leaves the view, so the asset and about:blank checks after it are never reached.
     */
    private boolean handleExternalSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves geolocation off in the settings and ChromeClient denies every
     * prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a runtime permission is missing;
     * onRequestPermissionsResult acts only when both are non-null, then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name through reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, including inherited ones, taking no
                // parameters.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so WebPageClient can expand and collapse it as pages load and finish.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the menu
     * exists this does nothing.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // The selection counts as handled even when there is no WebView to reload.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    MenuItem refreshItem;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html107613_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    WebView webView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeStyle == -1) {
            themeStyle = ActivityStyleResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html107613_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, mixed HTTP content is loaded in compatibility mode and third-party
        // cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Support zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an ACTION_VIEW intent with the server's MIME type; when no app
        // takes it, the URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(openIntent);
                } catch (ActivityNotFoundException anfe) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent iData = getIntent();
        if (iData != null) {
            navigationPage = iData.getStringExtra("com.pelnevik.syekh.habaib.bossarponapp.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/" + "Html107613" + navigationPage);
        } else if (savedInstanceState == null) {
            webView.loadUrl(getString(R.string.Html107613_webview_content));
        } else {
            webView.restoreState(savedInstanceState);
        }

        // The banner is requested here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adPlaceholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adPlaceholder, AdConfig.AdPlacement.BANNER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is nothing to go back to does the
        // key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume: the WebView is paused and cookie syncing stops until the activity
        // returns.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made in ChromeClient. An empty result array, as from an
        // interrupted request, counts as a denial. The final false stops the WebView from
        // remembering the decision.
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            boolean grantAccess = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantAccess = false;
                        break;
                    }
                }
            } else {
                grantAccess = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, grantAccess, false);
            // Cleared so a later result cannot answer an already-used callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    // Store information about this activity in preparation for pause
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list that onCreate restores when the activity is re-created
        // without a navigation extra.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private class WebPageClient extends WebViewClient {
        /**
         * The URL most recently handled or launched; replayed when about:blank is requested. It
         * starts empty, so an early about:blank parses "" and loads it in the view.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Collapses the indicator that onPageStarted expanded and pushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Make sure cookies are sync'ed
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in handleUrl, so the routing rules are the same whichever one the
            // platform calls.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so nothing loads, and it is still recorded in
            // lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return this.handleUrl(view, Uri.parse(url));
        }

        /**
         * Uses the URI scheme as the action for IntentHelper; any failure ends in a toast and
         * false, which callers ignore.
         */
        private boolean launchUriIntent(Uri uri, String action) {
            lastUrl = uri.toString();

            try {
                final Intent intent = IntentHelper.buildIntent(uri, action);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the URL was consumed here and false when the WebView should load it.
         * Checks run in order: app links, the fixed schemes, the external-scheme block, the webkit
         * asset path, about:blank, then the default. Every external branch returns true even if no
         * app started, so the WebView never tries these schemes itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // If scheme is andromo then handle it internally
            if (UriChecks.isAppLink(uri)) {
                // If no handler opens the app link, the toast names its display form.
                if (!IntentHelper.tryOpenUri(Html107613.this, uri)) {
                    String errorUrl = UriChecks.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, errorUrl), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

                return true;
            }


            // Open the dialer for tel: links
            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
                final Uri telUri = UriIntents.normalize(UriChecks.getPhoneNumber(uri), 5432);

                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);

                return true;
            }

            // If handleExternalSchemes is false then send SMS or SMSTO to the SMS app
            if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri smsUri = UriIntents.normalize(uri, 5432);

                launchUriIntent(smsUri, scheme);

                return true;
            }

            // Special handling for mailto: prefix to open the mail client
            if ("mailto".equals(scheme)) {
                final Uri mailUri = UriIntents.normalize(uri, 5418);

                launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);

                return true;
            }

            if ("geo".equals(scheme)) {
                final Uri geoUri = UriIntents.normalize(uri, 5418);

                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);

                return true;
            }

            // Launch an intent for market: links
            if ("market".equals(scheme)) {
                final Uri marketUri = UriIntents.normalize(uri, 5432);

                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);

                return true;
            }

            // Launch an intent for vnd.youtube: links
            if ("vnd.youtube".equals(scheme)) {
                final Uri youtubeUri = UriIntents.normalize(uri, 5383);

                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);

                return true;
            }


            // Custom schemes are left to the WebView by returning false; anything else is
            // normalized and opened in a browser, and lastUrl keeps the normalized form.
            if (handleExternalSchemes) {
                Uri defaultUri = null;
                String defaultUrl = null;
                try {
                    if (UriChecks.isCustomScheme(uri)) {
                        // Always skip custom schemes
                        lastUrl = url;

                        return false;
                    }

                    defaultUri = UriIntents.normalize(uri);
                    defaultUrl = defaultUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), defaultUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = defaultUrl;

                    return true;
                } catch (Exception exHandler) {
                    // If normalization succeeded before the failure, the toast names the
                    // normalized URL; otherwise it names the custom-scheme or original display
                    // URL. Every path here consumes the URL.
                    String errorUrl;
                    if (UriChecks.isCustomScheme(uri)) {
                        errorUrl = UriChecks.display(UriChecks.getDisplayUrl(uri));
                    } else if (defaultUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(defaultUri)), Toast.LENGTH_SHORT).show();

                        lastUrl = defaultUrl;

                        return true;
                    } else {
                        errorUrl = UriChecks.getDisplayUrl(uri);
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, errorUrl), Toast.LENGTH_SHORT).show();

                    lastUrl = url;

                    return true;
                }
            }

            // Let the WebView load its own webkit asset requests
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // For about:blank, replay the last URL: custom schemes are handled again,
            // anything else is reloaded in the view
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri swapUri = Uri.parse(lastUrl);
                String swapScheme = (swapUri != null) ? swapUri.getScheme() : null;

                boolean usingCustomScheme = ((swapUri != null) && (
                        "andromo".equals(swapScheme) ||
                                "tel".equals(swapScheme) ||
                                "mailto".equals(swapScheme) ||
                                "geo".equals(swapScheme) ||
                                "market".equals(swapScheme) ||
                                "vnd.youtube".equals(swapScheme) ||
                                "sms".equals(swapScheme) ||
                                "smsto".equals(swapScheme)));

                if (usingCustomScheme) {
                    handleUrl(view, swapUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Ordinary URLs load in the view and become the replay target.
            lastUrl = url;

            return false;
        }

        /**
         * A zero errorMessageId suppresses the toast; returns whether an activity started.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded it becomes twice the estimated size, for example
            // 5,000,000 bytes becoming 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean hasPermission = true;

                // Missing either permission sends the prompt through the runtime permission flow.
                if ((ContextCompat.checkSelfPermission(Html107613.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(Html107613.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // Need to open another dialog here to prompt for permissions
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // With no rationale due for either permission, the system request goes out at
                    // once. Otherwise a dialog explains first: OK sends the request, while Cancel
                    // or dismissing denies the origin at once.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html107613.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html107613.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Need to ask for permission first time
                        ActivityCompat.requestPermissions(Html107613.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html107613.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html107613.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, permissionClickListener)
                                .setNegativeButton(android.R.string.cancel, permissionClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }

                    // The callback is answered later, by the dialog or by
                    // onRequestPermissionsResult.
                    hasPermission = false;
                }

                if (hasPermission) {
                    // Both location permissions are already granted
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
