/*
 * Gives every screen one creation path. onCreate calls the subclass's setContentView(), then
 * either shows the action bar, with an Up arrow when isParentReachable() allows one, or hides it
 * when isToolbarEnabled() is false. Pressing that arrow goes to the parent intent that NavUtils
 * resolves, or finishes the screen when there is none. Subclasses answer the abstract questions,
 * and ActivityHelper offers a name-based check of the parent list.
 */
package com.mivorio.dev391844.app447748;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of every screen: sets the layout, the title and the Up button to the launcher. */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass installs its layout here, before the action bar is looked up and
        // configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is null when the theme has no action bar, and then neither the Up
        // arrow nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Sets both the activity title and the action bar title, so the activity keeps the title even
     * when there is no action bar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The inflater and the flag are not used; this defers to the framework's own menu creation.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled, and only on screens with a reachable parent; every other
        // item goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = NavUtils.getParentActivityIntent(this);
            // NavUtils gives null when the manifest names no parent for this activity, and
            // finishing then returns to whatever screen is below it in the task.
            if (up != null) {
                NavUtils.navigateUpTo(this, up);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once a deferred ad may load; screens load their ad after calling super. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar colours of a detail header; -1 means no colour. */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when the parent's class names list this screen, by full or simple name. */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            // For example, a screen of class a.b.FooActivity matches a list holding either
            // "a.b.FooActivity" or "FooActivity". A null list means no parent, and the style
            // argument plays no part in the check.
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            Class<?> own = activity.getClass();
            for (String name : names) {
                if (name.equals(own.getName()) || name.equals(own.getSimpleName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
