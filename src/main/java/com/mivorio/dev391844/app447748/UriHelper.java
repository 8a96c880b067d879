package com.mivorio.dev391844.app447748;

import android.net.Uri;
import android.text.TextUtils;

/** Tests and texts for the links a web screen meets. */
public class UriHelper {

    /** True for this app's own mivorio: links, which open one of its screens. */
    public static boolean isIntentUri(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** True for http and https links, which the WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link as a person reads it, for messages. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The tel: URI of the number a tel: link names, without its query or fragment. */
    public static Uri getPhoneNumber(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** The text with HTML's special characters escaped. */
    public static String escape(String text) {
        return TextUtils.htmlEncode(text);
    }
}
