package com.mivorio.dev391844.app447748;

import android.content.Context;

/** App-wide resource look-ups shared by the screens. */
public class AppResources {

    /** The id of the text that names the app, resolved once by each screen. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's display name for an id that getAppNameResId gave. */
    public static CharSequence getText(Context context, int id) {
        if (id > 0) {
            return context.getText(id);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }
}
