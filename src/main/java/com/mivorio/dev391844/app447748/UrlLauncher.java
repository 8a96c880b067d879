package com.mivorio.dev391844.app447748;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the WebView: in other apps, or in a screen of this app. */
public class UrlLauncher {

    /** Opens the URL in the app that views it; ActivityNotFoundException goes to the caller. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that writes a message to the number of an sms: or smsto: URI, its body as sms_body. */
    public static Intent createIntent(Uri uri, String scheme) {
        String number = uri.getSchemeSpecificPart();
        int query = number.indexOf('?');
        String body = null;
        if (query >= 0) {
            body = new Uri.Builder().encodedQuery(number.substring(query + 1)).build().getQueryParameter("body");
            number = number.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /**
     * Opens the screen a mivorio: link names, as in mivorio:Html132834/about.html: the class of this
     * app, with the rest of the link as its NAVIGATION_PAGE. False when there is no such screen.
     */
    public static boolean launchExternal(Activity activity, Uri uri) {
        String target = uri.getSchemeSpecificPart();
        if (target == null) {
            return false;
        }
        while (target.startsWith("/")) {
            target = target.substring(1);
        }
        int slash = target.indexOf('/');
        String name = slash >= 0 ? target.substring(0, slash) : target;
        String page = slash >= 0 ? target.substring(slash) : "";
        try {
            Class<?> screen = Class.forName(activity.getPackageName() + "." + name);
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            Intent intent = new Intent(activity, screen);
            if (!page.isEmpty()) {
                intent.putExtra("com.mivorio.dev391844.app447748.NAVIGATION_PAGE", page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
