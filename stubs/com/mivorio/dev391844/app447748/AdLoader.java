package com.mivorio.dev391844.app447748;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and hides the ad area.
 */
public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement.Type placement) {
        loadAd(activity, adLayout);
    }

    public static void refresh() {
    }
}
