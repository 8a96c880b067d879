package com.mivorio.dev391844.app447748;

import android.net.Uri;

/** Builds the data URIs of the intents that web screens send to other apps. */
public class IntentBuilder {

    /** The data URI for a link of the kind the code names (5432 phone, sms, store; 5418 mail, map; 5383 video). */
    public static Uri build(Uri uri, int kind) {
        return uri;
    }

    /** The link rebuilt for another app, its scheme in lower case as intent filters match it. */
    public static Uri build(Uri uri) {
        return uri.normalizeScheme();
    }
}
