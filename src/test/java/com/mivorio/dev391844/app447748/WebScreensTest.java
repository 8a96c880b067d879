/*
 * Runs the same behavioural checks against both web screens, Website694772 and Html132834, under
 * Robolectric, plus one check of Website694773. Each test starts a screen from the Intent that
 * LauncherTest.tap builds, optionally carrying a NAVIGATION_PAGE extra. It then drives the
 * screen's WebViewClient, chrome client, download listener, menu and back key directly. Finally it
 * inspects the URL last loaded, the intent started, or the toast or dialog shown. Started intents
 * are taken off the shadow's queue with getNextStartedActivity, so each check consumes its own
 * intent before the next link is tried.
 */
package com.mivorio.dev391844.app447748;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Extra key read by the screens: a value such as /about.html is loaded from the asset folder
     * named after the screen's simple class name.
     */
    private static final String PAGE = "com.mivorio.dev391844.app447748.NAVIGATION_PAGE";
    private static final Class<?>[] SCREENS = {Website694772.class, Html132834.class};
    /**
     * Parallel to SCREENS: entry i is the string resource holding the URL that screen i loads
     * first.
     */
    private static final int[] START_PAGES = {R.string.Website694772_webview_content, R.string.Html132834_webview_content};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as the launcher does, with a NAVIGATION_PAGE when page is not null. */
    private static ActivityController<? extends Activity> start(Class<?> screen, String page) {
        // setup runs create, start, resume and visible, so the WebView exists and its first load
        // has been requested before any test inspects it.
        Intent intent = LauncherTest.tap(screen.getName());
        if (page != null) {
            intent.putExtra(PAGE, page);
        }
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
    }

    private static WebView webView(Activity activity) {
        // Both screens use this id, which lets every test loop over SCREENS unchanged; after a
        // renderer crash the lookup returns null.
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        // The shadow exposes the client the screen installed, so tests can call its callbacks as
        // the WebView would.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void startPageLoads() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = start(SCREENS[i], null).get();
            assertEquals(app.getString(START_PAGES[i]), shadowOf(webView(activity)).getLastLoadedUrl());
        }
        // Pins the resource values as well: the first screen starts on a loopback HTTP address,
        // and the second starts on its bundled index page. Opening that asset throws if the file
        // is not packaged.
        assertTrue(app.getString(R.string.Website694772_webview_content).startsWith("http://127.0.0.1:"));
        assertEquals("file:///android_asset/Html132834/index.html", app.getString(R.string.Html132834_webview_content));
        app.getAssets().open("Html132834/index.html").close();
    }

    @Test
    public void navigationPageLoadsThatAssetPage() throws Exception {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, "/about.html").get();
            // The page path is appended to the asset folder named after the screen, for example
            // Html132834 plus /about.html.
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/about.html",
                    shadowOf(webView(activity)).getLastLoadedUrl());
        }
        app.getAssets().open("Html132834/about.html").close();
    }

    @Test
    public void linksGoToOtherAppsByScheme() {
        // Each row holds the link, the expected action and the expected data string. A leading
        // plus sign comes back percent-encoded as %2B, and the sms query is dropped from the data
        // and carried in the sms_body extra instead.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:%2B15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"sms:+15550100?body=hi", Intent.ACTION_SENDTO, "sms:%2B15550100"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:%2B15550100"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            for (String[] link : links) {
                // Returning true means the screen handled the link itself and the WebView must not
                // load it.
                assertTrue(link[0], client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                Intent sent = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[0], link[1], sent.getAction());
                assertEquals(link[0], link[2], sent.getDataString());
                // Only the row ending in body=hi carries an sms_body extra; every other intent
                // must have none.
                assertEquals(link[0].endsWith("body=hi") ? "hi" : null, sent.getStringExtra("sms_body"));
            }
            // Web links stay in the WebView; so do other schemes while useCustomTabs stays off
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "http://127.0.0.1:8080/b"));
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "ftp://127.0.0.1/f"));
            // Neither kept link started anything, so the started-activity queue is empty.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void linksShowTheirToastWhenNoAppIsThere() {
        // With activity checking on, starting an intent that no installed app resolves throws
        // ActivityNotFoundException, which leads the screens into their toast messages.
        shadowOf(app).checkActivities(true);
        // Each scheme has its own message, except sms, smsto and vnd.youtube, which share the
        // generic no_app_found_to_open_url text.
        Object[][] links = {
                {"tel:+15550100", R.string.dialer_not_available},
                {"mailto:info@example.com", R.string.no_email_clients_configured},
                {"geo:52.5,13.4", R.string.no_app_found_to_open_map_location},
                {"market://details?id=x", R.string.no_app_found_to_open_market_link},
                {"sms:+15550100", R.string.no_app_found_to_open_url},
                {"smsto:+15550100", R.string.no_app_found_to_open_url},
                {"vnd.youtube:abc", R.string.no_app_found_to_open_url}};
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            for (Object[] link : links) {
                // Cleared for every link so that a toast from the previous link cannot satisfy
                // this link's assertion.
                ShadowToast.reset();
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), (String) link[0]));
                assertEquals(app.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void mivorioLinksOpenTheirScreenThroughUrlLauncher() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            // A mivorio link names a screen followed by a page. The screen is started with the
            // rest of the link as NAVIGATION_PAGE; here that is /about.html for Html132834.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio:Html132834/about.html"));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Html132834.class.getName(), sent.getComponent().getClassName());
            assertEquals("/about.html", sent.getStringExtra(PAGE));
            // Building the target screen from the sent intent checks the full round trip down to
            // the asset URL it loads.
            Activity opened = Robolectric.buildActivity(Html132834.class, sent).setup().get();
            assertEquals("file:///android_asset/Html132834/about.html", shadowOf(webView(opened)).getLastLoadedUrl());

            // An unknown screen name is still consumed (true), starts nothing, and shows a toast
            // quoting the link.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio:NoSuchScreen"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Could not open mivorio:NoSuchScreen", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsTheCurrentUrl() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            ShadowWebView web = shadowOf(webView(activity));
            // One click on the refresh item calls reload on the WebView exactly once.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            assertEquals(1, web.getReloadInvocations());
            // The refresh item shows its spinner while a page loads
            MenuItem item = activity instanceof Html132834 ? ((Html132834) activity).refreshItem
                    : ((Website694772) activity).refreshMenuItem;
            // onPageStarted expands the refresh item's action view and onPageFinished collapses it
            // again.
            client(activity).onPageStarted(webView(activity), "http://127.0.0.1:8080/a", null);
            assertTrue(item.isActionViewExpanded());
            client(activity).onPageFinished(webView(activity), "http://127.0.0.1:8080/a");
            assertFalse(item.isActionViewExpanded());
            webView(activity).loadUrl("http://127.0.0.1:8080/b");
            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            // After the a page finishes, the WebView is sent to b, and refresh then loads a.
            // Refresh therefore returns to the page last reported finished, not whatever URL the
            // WebView last requested.
            assertEquals("http://127.0.0.1:8080/a", web.getLastLoadedUrl());
        }
    }

    @Test
    public void backWalksTheWebViewHistoryFirst() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            ShadowWebView web = shadowOf(webView(activity));
            // With two history entries, the first back press steps to the previous entry and
            // leaves the screen open. The second press, with no history left, finishes the
            // activity.
            web.pushEntryToHistory("http://127.0.0.1:8080/a");
            web.pushEntryToHistory("http://127.0.0.1:8080/b");
            pressBack(activity);
            assertEquals("http://127.0.0.1:8080/a", webView(activity).getUrl());
            assertFalse(activity.isFinishing());
            pressBack(activity);
            assertTrue(activity.isFinishing());
        }
    }

    private static void pressBack(Activity activity) {
        // Sends a full down and up pair, as a real key press delivers.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void failedLoadOfTheCurrentUrlShowsTheConnectionDialogWhoseRetryReloads() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            WebView view = webView(activity);
            String url = "http://127.0.0.1:8080/a";
            client(activity).onPageStarted(view, url, null);
            // Counting the dialogs first shows that the following error adds none.
            int shown = ShadowDialog.getShownDialogs().size();
            // An error for a URL other than the page being loaded, here an image on that page, is
            // ignored.
            client(activity).onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:8080/a.png");
            assertEquals(shown, ShadowDialog.getShownDialogs().size());

            client(activity).onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", url);
            // An error on the current page replaces the content with about:blank and shows the
            // connection dialog.
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets any work posted by the button click run before the URL
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void downloadHandsTheUrlToAViewer() {
        String url = "http://127.0.0.1:8080/file.pdf";
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            // With checking off, the typed view intent is started even though no viewer is
            // installed.
            shadowOf(app).checkActivities(false);
            // The arguments are the URL, user agent, content disposition, MIME type and content
            // length.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
            assertEquals("application/pdf", sent.getType());

            // With no viewer for the type, the URL opens as a plain link
            shadowOf(app).checkActivities(true);
            // With checking on, only this registered browser resolves, and only for plain http
            // view intents. The typed intent fails, so the screen falls back to an untyped
            // ACTION_VIEW of the URL.
            ComponentName browser = new ComponentName("browser", "browser.Browser");
            IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
            http.addCategory(Intent.CATEGORY_DEFAULT);
            http.addDataScheme("http");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, http);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
            sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, sent.getDataString());
            assertNull(sent.getType());
        }
    }

    @Test
    public void savedStateRestoresThePage() {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller = start(screen, null);
            shadowOf(webView(controller.get())).pushEntryToHistory("http://127.0.0.1:8080/a");
            // recreate destroys the screen and rebuilds it from its saved instance state; the
            // history entry's URL survives.
            controller.recreate();
            assertEquals("http://127.0.0.1:8080/a", webView(controller.get()).getUrl());
        }
    }

    @Test
    public void aCrashedRendererLeavesTheLayoutAndBackAndSavingStillWork() {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller = start(screen, null);
            Activity activity = controller.get();
            WebView view = webView(activity);
            // Returning true reports the crash as handled. The screen takes its WebView out of the
            // layout, so the id lookup afterwards yields null.
            assertTrue(client(activity).onRenderProcessGone(view, null));
            assertNull(webView(activity));

            Bundle state = new Bundle();
            // Saving state and handling back must still work with no WebView present.
            controller.saveInstanceState(state);
            assertTrue(state.containsKey("android:viewHierarchyState"));
            pressBack(activity);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void geolocationStaysOff() {
        for (Class<?> screen : SCREENS) {
            Activity activity = start(screen, null).get();
            // A one-element array lets the anonymous callback write its answer. It stays null
            // unless invoke runs, so the FALSE check also proves the callback was called.
            final Boolean[] allowed = {null};
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8080",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            allowed[0] = allow;
                        }
                    });
            assertEquals(Boolean.FALSE, allowed[0]);
            // Geolocation is denied without requesting the runtime permission.
            assertNull(shadowOf(activity).getLastRequestedPermission());
        }
    }

    @Test
    public void website694773OpensItsUrlInAnotherAppAndNothingWhenEmpty() {
        // The URL is started as an outside view intent, with FLAG_ACTIVITY_NEW_TASK because it is
        // started from the application context rather than from an activity.
        new Website694773().runIntent(app);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getString(R.string.Website694773_webview_content), sent.getDataString());
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        final Resources resources = app.getResources();
        // This wrapper's resources return an empty string for every id, so runIntent sees an empty
        // URL. Starts still go to the application, so anything started would show up in its
        // shadow.
        Context empty = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper itself means a call to getApplicationContext still reaches
                // the overridden resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "";
                    }
                };
            }
        };
        new Website694773().runIntent(empty);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
