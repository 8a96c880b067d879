package com.mivorio.dev391844.app447748;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and references from the current theme, for the audio screens' control tints. */
public class ThemeAttrs {

    /** The colour a theme attribute such as R.attr.colorPrimary holds. */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** The style a reference attribute such as R.attr.toolbar_theme names, or 0 when it is unset. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context that carries the given theme. */
    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, used as the tint of active controls. */
    public static int getTextColor(Context themed) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * The theme's secondary text colour, used as the tint of inactive controls; without one, the
     * active colour at half its alpha.
     */
    public static int getSecondaryTextColor(Context themed, int active) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            if (array.hasValue(0)) {
                return array.getColor(0, active);
            }
        } finally {
            array.recycle();
        }
        return (active & 0x00FFFFFF) | (((active >>> 24) / 2) << 24);
    }
}
