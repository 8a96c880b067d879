/*
 * Hosts a WebView that shows one of three things: a bundled asset page named by a launch extra, a
 * state restored from a saved bundle, or a default URL taken from resources. PageViewClient routes
 * each link. Phone, message, mail, map, store and video schemes go to other apps through intents,
 * and web links load in place. When handleExternalLinks is set, other non-web links are converted
 * and opened outside. Page start and finish events update the shared fields currentUrl,
 * pageLoading and refreshItem, which drive the refresh menu and the offline dialog. Page
 * geolocation prompts become runtime permission requests, and the callback and origin wait in
 * fields until onRequestPermissionsResult answers.
 */
package com.mivorio.dev391844.app447748;

import android.Manifest;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html132834 extends MivorioActivity {
    /**
     * Static helper shared by every instance; used here only by isParentReachable with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppResources only while it still holds
     * this value.
     */
    int appNameResId = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; showOfflineError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Last URL reported by onPageStarted other than about:blank. Refresh and the offline Retry
     * button reload it, and showOfflineError compares failing URLs against it.
     */
    private String currentUrl;
    private int pendingIndex = -1;
    /**
     * When false, sms and smsto links go through launchIntent and the generic external-link branch
     * of handleUrl is skipped.
     */
    private boolean handleExternalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * refresh indicator for a load that began before the menu existed.
     */
    private boolean pageLoading = false;
    /**
     * When false, the WebView geolocation setting stays off and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Requested with request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Pending geolocation prompt: geoCallback and geoOrigin are set before a permission request
     * and cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (appNameResId == -1) {
            appNameResId = AppResources.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Html132834_activity_title);

        String name = "";

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control only exist from Lollipop on, so older
        // devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Every zoom and viewport setting follows zoomEnabled; the on-screen zoom buttons stay
        // hidden, so zooming is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; if no activity
        // matches, UrlLauncher opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    UrlLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            name = launchingIntent
                    .getStringExtra("com.mivorio.dev391844.app447748.NAVIGATION_PAGE");
        }

        if (name != null && !name.equals("")) {
            String target = "file:///android_asset/Html132834" + name;
            webView.loadUrl(target);
        } else
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                // The string resource is passed straight to loadUrl, so it must hold a loadable
                // URL.
                webView.loadUrl(getString(R.string.Html132834_webview_content));
            }

        // The ad goes into contentAdLayout from the same layout; onDelayedAdLoad repeats this call
        // for deferred loading.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.Type.DEFAULT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()  { return parentChecker.isParentReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html132834_activity_title); }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        // The refresh item exists only after this inflation, so a page that started loading
        // earlier had its startRefreshing call do nothing; the spinner is started here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.Type.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and reaches the default behaviour only when there
        // is no page to go back to or the WebView was dropped after a render crash.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl rather than calling reload matters after an error: the
                // WebView then shows about:blank, and reload would only reload that blank page.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView is paused before cookie sync stops and resumed is cleared; onResume mirrors
        // these steps in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    // Calls the named no-argument WebView method through reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
        // webView is null after a render-process crash. Reflection failures are swallowed, so a
        // missing method is a silent no-op.
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1 && (geoCallback != null) && (geoOrigin != null)) {
            boolean allPermissionsGranted = true;
            // Verify that all required permissions have been granted
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    // Check if result granted.
                    if (result != PackageManager.PERMISSION_GRANTED)
                        allPermissionsGranted = false;
                }
            }
            else
                allPermissionsGranted = false;
            // The third argument false asks WebView not to remember the decision, so the next
            // prompt asks again. Clearing both fields afterwards keeps a later result from reusing
            // this callback.
            geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state is only restored in onCreate when no navigation extra is present, because
        // the extra takes precedence.
        if (webView != null)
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

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it. Does
     * nothing before the menu is created.
     */
    protected final void startRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    private final class ChromeViewClient extends WebChromeClient {

        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier, long quota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 1 MB estimate gets a 2 MB quota.
            quotaUpdater.updateQuota(2*estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // With geolocation off, the prompt is refused without asking the user.
            if (!geolocationEnabled)
                callback.invoke(origin, false, false);
            else {
                // Both fine and coarse location must already be granted to allow the origin
                // without a runtime request.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html132834.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Html132834.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    // Permissions have already been granted
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before asking, so whichever path answers (permission result, dialog
                    // button or cancel) can reach the callback later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Permission not yet granted
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html132834.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html132834.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // When the system says a rationale should be shown, an explanation dialog
                        // comes first; OK continues to the request, while Cancel or dismissing
                        // denies the origin.
                        String prompt = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses request code 1, so the answer arrives in
                                        // onRequestPermissionsResult with the stored callback.
                                        ActivityCompat.requestPermissions(Html132834.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html132834.this.geoCallback.invoke(Html132834.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html132834.this.geoCallback.invoke(Html132834.this.geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html132834.this)
                                .setMessage(prompt)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                    else {
                        // No rationale is needed, so the permission request is made directly.
                        ActivityCompat.requestPermissions(Html132834.this, locationPermissions, 1);
                    }
                }
            }
        }
    }

    /**
     * lastUrl holds the last link handled, including links sent to other apps, so an about:blank
     * navigation can replay it.
     */
    private final class PageViewClient extends WebViewClient {
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Newer overload; it delegates to the shared handleUrl path.
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Null or empty URLs are consumed by returning true, so the WebView loads nothing, and
            // lastUrl records the value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in order, so scheme-specific handling wins over
         * the generic external-link branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Intent-style URIs always leave the WebView; a failed launch shows a toast naming the
            // link.
            if (UriHelper.isIntentUri(uri)) {
                if (!UrlLauncher.launchExternal(Html132834.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Dial opens the dialer with the number rather than calling directly; a missing
                // dialer shows dialer_not_available.
                launchUriWithFallback(Intent.ACTION_DIAL, IntentBuilder.build(UriHelper.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // Only without handleExternalLinks; with it set, sms links fall through to the generic
            // branch below.
            if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentBuilder.build(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchUriWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchUriWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchUriWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchUriWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs still load in place. Other links are converted by IntentBuilder and opened
            // through UrlLauncher, and a missing handler shows a toast.
            if (handleExternalLinks) {
                Uri actionUri = null;
                String actionUrl = null;
                try {
                    if (UriHelper.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    actionUri = IntentBuilder.build(uri);
                    actionUrl = actionUri.toString();
                    try {
                        UrlLauncher.openUrl(view.getContext(), actionUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = actionUrl;
                    return true;
                } catch (final Exception ex) {
                    if (UriHelper.isWebUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.escape(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    else
                        if (actionUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(actionUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = actionUrl;
                            return true;
                        }
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // The webkit asset directory loads in place without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url))
                return false;
            if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the previous link if it was handed to another app, otherwise reload it
                boolean isExternalLink = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    isExternalLink = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (isExternalLink) {
                    handleUrl(view, lastUri);
                    return true;
                }
                else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            // Ordinary links are recorded and left to the WebView to load.
            lastUrl = url;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Flushes cookies to storage after each page so they survive a process restart.
            CookieSyncManager.getInstance().sync();

            // History is cleared on the blank error page so Back cannot return to it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the real page for Refresh and Retry
            // after an error blanks the view.
            if (!url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;

            startRefreshing();
        }

        /**
         * Callback used before API N; both error overloads go to showOfflineError with the failing
         * URL.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            showOfflineError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            showOfflineError(view, request.getUrl().toString());
        }

        private void showOfflineError(final WebView view, final String url) {
            // Only a failure of the main page blanks the view; a failing subresource has a
            // different URL and is ignored. The dialog appears only while the activity is resumed
            // and not finishing.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html132834.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // currentUrl still holds the failing URL, because loading
                                    // about:blank does not overwrite it.
                                    if (currentUrl != null)
                                        view.loadUrl(currentUrl);
                                }
                            }
                    );
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    builder.create().show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null) {
                // Returning true after a render crash keeps the app process alive. The destroyed
                // WebView leaves the layout and is dropped, so the later null checks in
                // invokeWebViewMethod, back, saving and the refresh item skip it.
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        private boolean launchUriWithFallback(final String action, final Uri uri, int fallbackResId) {
            // lastUrl is set before launching, so about:blank replay can re-dispatch the link even
            // if the launch fails.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                // A zero resource id suppresses the toast; returns true only when the activity
                // started.
                if (fallbackResId != 0)
                    Toast.makeText(getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean launchIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                // UrlLauncher builds the intent from the URI and scheme; any failure shows the
                // generic no-app toast and returns false.
                Intent intent = UrlLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

}
