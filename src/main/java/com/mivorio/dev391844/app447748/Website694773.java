/*
 * Reads the website URL from a string resource and passes it to UrlLauncher.openUrl, doing nothing
 * when the resource is empty.
 */
package com.mivorio.dev391844.app447748;

import android.content.Context;

public class Website694773 {
    @SuppressWarnings("unused")
    public void runIntent(Context context) {
        String websiteUrl = context.getApplicationContext().getResources().getString(R.string.Website694773_webview_content);
        if (websiteUrl != null && !websiteUrl.equals("")) {
            UrlLauncher.openUrl(context, websiteUrl);
        }
    }
}
