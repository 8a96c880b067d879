/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, a restored session, or
 * a configured start URL. Around it the activity adds refresh, back navigation, download hand-off,
 * site location prompts and connection-error dialogs. MainWebViewClient tracks page loads:
 * onPageStarted records currentUrl and sets loading, onPageFinished clears it, and the refresh
 * menu item mirrors that flag. Its handleUrl sends non-web schemes such as tel, mailto, geo and
 * market to other apps and keeps lastUrl so an about:blank navigation can be redirected back.
 * MainChromeClient and onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin to
 * answer a site's location request once the runtime permission outcome is known.
 */
package com.mivorio.dev391844.app447748;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

@SuppressWarnings("UnusedDeclaration")
public class Website694772 extends MivorioActivity {
	/**
	 * Request code that ties onRequestPermissionsResult back to a site location prompt; results
	 * with other codes go to the superclass.
	 */
	private static final int PERM_REQUEST_LOCATION = 1;
	/**
	 * Fine and coarse location are requested together, and onRequestPermissionsResult allows the
	 * site only if every returned entry is granted.
	 */
	private static final String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
    };

	/**
	 * Static, so one instance is shared by every activity of this class; here it only decides
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * -1 marks the app name resource as not yet resolved; onCreate looks it up once.
	 */
	int appNameResId = -1;
	WebView webView;
	/**
	 * URL of the last page that started loading, except about:blank; refresh and the
	 * connection-error Retry button reload it.
	 */
	private String currentUrl;
	MenuItem refreshMenuItem;
	private int pendingIndex = -1;
	private boolean useCustomTabs = false;
	/**
	 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the refresh
	 * indicator if the menu is built while a page is loading.
	 */
	private boolean loading = false;
	/**
	 * When false, every site location request is refused without asking the user, and onCreate
	 * leaves WebView geolocation off.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied together to zoom gestures, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomSupport = true;
	/**
	 * Held while a permission request or rationale dialog is open so the answer can reach the page
	 * later; a newer prompt overwrites an older pending one.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Chrome client that raises storage quota and answers site location prompts after checking the
	 * Android runtime location permissions.
	 */
	private final class MainChromeClient extends WebChromeClient {
		/** Grants twice the estimated database size as the new quota. */
		@SuppressWarnings("deprecation")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// For an estimate of 5 MB the quota becomes 10 MB; the current and total quota
			// arguments play no part.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both permissions must already be granted to answer at once; the final false
				// means the WebView does not retain the decision for that origin.
				if (ContextCompat.checkSelfPermission(Website694772.this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website694772.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// If we already have permissions to get the location, simply return the answer
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking, so the dialog buttons or onRequestPermissionsResult
					// can reply to the page afterwards.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Request directly unless a rationale should be shown first
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website694772.this,
							Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Website694772.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website694772.this, locationPermissions,
								PERM_REQUEST_LOCATION);
					} else {
						// Shown when the system reports that an explanation is due, before the
						// permission is requested again.
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the system permission request; Cancel denies the site
								// straight away without requesting anything.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website694772.this,
												locationPermissions, PERM_REQUEST_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog by Back or an outside touch also denies the site,
						// so the page is not left waiting for an answer.
						DialogInterface.OnCancelListener cancelListener
								= new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Website694772.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			} else {
				// Geolocation is turned off for this screen, so the site is denied without a
				// prompt.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * True between onResume and onPause; showConnectionError only opens its dialog while this is
	 * set.
	 */
	private boolean resumed;

	/**
	 * Calls a no-argument WebView method by name through reflection, so a method the platform
	 * lacks or one that throws is simply skipped; does nothing once the WebView has been destroyed
	 * and set to null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
				// No such method, it's OK, don't do anything
			} catch (IllegalAccessException ignored) {
				// No access to method, it's OK, don't do anything
			} catch (InvocationTargetException ignored) {
				// No success, it's OK, don't do anything
			}
		}
	}

	/** Begins the graphical indication that the activity is in the refreshing mode. */
	protected final void startRefreshing() {
		// The menu item is null until the options menu is created; onCreateOptionsMenu catches up
		// using the loading flag.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Website694772_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Website"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isParentReachable() { return helper.isParentReachable(this, "material"); }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "SetGeolocationEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolve the app name id once
		if (appNameResId == -1) {
			appNameResId = AppResources.getAppNameResId(this);
		}

		this.setToolbarTitle(R.string.Website694772_activity_title);

		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new MainChromeClient());

		// The chrome client checks the same flag on every prompt, so both places agree.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

	    webView.setWebViewClient(new MainWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    // Database files are kept under the app's private data directory.
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

	    // Mixed-content mode and third-party cookie settings exist only from Lollipop onward, so
	    // they are guarded by SDK level.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
	    // Zoom gestures follow zoomSupport, while the on-screen zoom buttons are hidden either
	    // way.
	    webView.getSettings().setBuiltInZoomControls(zoomSupport);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomSupport);
	    webView.getSettings().setLoadWithOverviewMode(zoomSupport);
	    webView.getSettings().setUseWideViewPort(zoomSupport);
	    // Downloads are passed to another app by URL and MIME type; if no app can view that type,
	    // the URL goes to UrlLauncher instead.
	    webView.setDownloadListener(new DownloadListener() {
	        @Override
	        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.parse(url), mimetype);
				try {
		            startActivity(i);
				} catch (ActivityNotFoundException e) {
					UrlLauncher.openUrl(webView.getContext(), url);
				}
	        }
	    });

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev391844.app447748.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Website694772" + navigationPage;
			webView.loadUrl(url);
		} else {
			// With no asset page, a saved state restores the previous WebView history; otherwise
			// the configured start URL loads.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website694772_webview_content));
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Type.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);

	    // Kept so the page-load callbacks can expand and collapse it as a refresh indicator.
	    this.refreshMenuItem = menu.findItem(R.id.refresh);
	    // Covers a page that started loading before the menu existed.
	    if (loading) { this.startRefreshing(); }

	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same container that onCreate used.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Type.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; only with no history, or with the WebView
	    // destroyed, does the activity handle the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloads the last started URL rather than the displayed one, so after
					// showConnectionError replaced the page with about:blank the failed page is
					// tried again.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing while in the background; onResume undoes
		// both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with another request code, or arriving when no site prompt is pending, are left
		// to the superclass.
		if (requestCode != PERM_REQUEST_LOCATION || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// For grantResults {GRANTED, DENIED} the loop stops at the second entry and the site is
		// denied.
		boolean granted = true;
		if (grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		} else {
			// An empty result counts as a denial
			granted = false;
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		// Cleared so a later unrelated result goes to the superclass instead of reusing this
		// callback.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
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
		// Saves WebView back/forward history for onCreate to restore; skipped once the render
		// process has died and the WebView was destroyed.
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Keeps the loading state for the refresh indicator, reacts to load errors of the main page,
	 * and routes every navigation through handleUrl.
	 */
	private final class MainWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or passed on by handleUrl and its helpers; an about:blank navigation
		 * reopens it.
		 */
		String lastUrl = "";

	    @Override
		public void onLoadResource(WebView view, String url) {
		}

	    @Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Persist cookies once the page has loaded
			CookieSyncManager.getInstance().sync();
			// After the blank page from showConnectionError finishes, the back-forward list is
			// cleared so Back no longer steps through the blank or failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the page that failed, which refresh
			// and Retry reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshing();
		}

	    @SuppressWarnings("deprecation")
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			// Older error callback form; both forms report through showConnectionError.
			showConnectionError(view, failingUrl);
	    }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			final int errorCode = error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// A WebView whose renderer has died cannot be used again, so it is detached and
			// destroyed, and returning true tells the system the app handled the crash; callers
			// such as onKeyDown and onSaveInstanceState check webView for null before touching it.
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView view, final String url) {
	    	// Only a failure of the page recorded in currentUrl reacts; errors for sub-resources
	    	// with other URLs are ignored.
	    	if (currentUrl != null && currentUrl.equals(url)) {
	    		view.loadUrl("about:blank");
	    		// The blank page is loaded regardless, but the dialog is only shown while the
	    		// activity is resumed and not finishing.
	    		if (resumed && !isFinishing()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(Website694772.this);
		    		builder.setTitle("No Internet connection");
		    		builder.setMessage("Please check your connection and try again.");
		    		builder.setPositiveButton("Retry",
		    				new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						// currentUrl is read when Retry is tapped, so it reloads
		    						// whatever page most recently started.
		    						if (currentUrl != null) {
		    							view.loadUrl(currentUrl);
		    						}
		    					}
		    				});
		    		builder.setNegativeButton("Cancel",
		    				new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which) {
		    						dialog.dismiss();
		    					}
		    				});
		    		builder.create().show();
	    		}
	    	}
	    }

		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    }

		/** Builds an intent for the given URI and attempts to open it externally
		 * @param uri URI to open
		 * @param scheme URI scheme
		 * @return <code>true</code> if the intent was successfully launched, <code>false</code> otherwise
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			boolean success;
			// Recorded before launching, so a failed launch still leaves lastUrl pointing at this
			// URI.
			lastUrl = uri.toString();
			try {
				Intent intent = UrlLauncher.createIntent(uri, scheme);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				success = false;
			}
			return success;
		}

		/** Decides how the given URI is opened
		 * @param uri URI to be analyzed
		 * @return <code>true</code> if the URI was handled here, <code>false</code> to let the WebView load it
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			// Checks run in a fixed order and the first match wins: launcher-recognised intent
			// URIs, tel, sms/smsto unless custom tabs are on, mailto, geo, market, vnd.youtube,
			// the custom-tabs branch, the internal asset URL, then about:blank; anything else is
			// loaded by the WebView.
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Let the launcher open URIs it recognises
			if (UriHelper.isIntentUri(uri)) {
				// A failed launch only shows a toast; the URI is still reported as handled so the
				// WebView does not try to load it.
				if (!UrlLauncher.launchExternal(Website694772.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Check if this is a phone number
			if ("tel".equals(scheme)) {
				// The dial intent is built from the extracted phone number rather than from the
				// raw URI.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.build(UriHelper.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Check if this is an SMS
			if (!useCustomTabs && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// The result is not checked; openExternalIntent shows its own toast when no app
				// can take the intent.
				openExternalIntent(IntentBuilder.build(uri, 5432), scheme);
				return true;
			}

			// Check if this is an email address
			if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// Check if this is GEO uri
			if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Check if this is Market uri
			if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// Check if this is a YouTube video URI
			if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With custom tabs on, web URLs stay in the WebView and any other URI is rebuilt and
			// opened externally; every failure shows a toast and still claims the navigation.
			if (useCustomTabs) {
				Uri intentUri = null;
				String fixedUrl = null;
				try {
					// Let the WebView load regular web URLs itself
					if (UriHelper.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					// Otherwise rebuild the URI and open it externally
					intentUri = IntentBuilder.build(uri);
					fixedUrl = intentUri.toString();
					try {
						UrlLauncher.openUrl(view.getContext(), fixedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fixedUrl;
					return true;
				} catch (Exception e) {
					// Report the URL that could not be opened
					if (UriHelper.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.escape(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					} else {
						// intentUri is set only if IntentBuilder.build succeeded, so the toast
						// names the rebuilt URI when there is one and the original URI otherwise.
						if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
							lastUrl = fixedUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = uriString;
							return true;
						}
					}
				}
			}

			// Ignore internal asset URL
			if ("file:///android_asset/webkit/".equals(uriString)) {
				// The WebView's internal asset base loads normally and leaves lastUrl unchanged.
				return false;
			}

			// On about:blank, reopen the last URL instead
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// Get the last URI
				Uri lastUri = Uri.parse(lastUrl);
				// When lastUrl has one of the externally handled schemes it goes back through
				// handleUrl; any other URL is loaded straight into the WebView.
				boolean isHandledScheme = false;
				if (lastUri != null) {
					// Get last scheme
					String lastScheme = lastUri.getScheme();
					// Schemes that are handled outside the WebView
					isHandledScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isHandledScheme) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Otherwise return false to make webview handle the URL
			lastUrl = uriString;
			return false;
	    }

		/**
		 * Records the target in lastUrl, then starts the activity; on any exception it shows the
		 * given message unless the ID is 0 and returns false.
		 */
		private boolean startIntentWithFallback(final String action, final Uri data, final int messageStringID) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (messageStringID != 0) {
					Toast.makeText(getApplicationContext(), messageStringID, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

	    @TargetApi(Build.VERSION_CODES.N) // Needed to avoid build warning regarding WebResourceRequest
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Request-based form; both overloads route through handleUrl.
			return handleUrl(view, request.getUrl());
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Null or empty URLs are claimed as handled, so the WebView does not load them.
	    	if (url == null || url.equals("")) {
	    		lastUrl = url;
	    		return true;
	    	} else {
	    		return handleUrl(view, Uri.parse(url));
	    	}
	    }
	}
}
