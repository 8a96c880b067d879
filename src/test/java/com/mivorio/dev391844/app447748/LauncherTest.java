/*
 * Drives the launcher Activity000, whose rows come from the activity_000_classes array. tap()
 * opens a fresh launcher, clicks the row of a class name and returns the next started intent. The
 * tests use it to check that a row starts its screen or sends a view intent, and to build a screen
 * from the intent the launcher sent. navigateUp swaps in a proxy activity client controller to
 * capture the Up intent and puts null back afterwards.
 */
package com.mivorio.dev391844.app447748;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the launcher, taps the entry of the named class and returns the intent it sent. */
    static Intent tap(String className) {
        // Each call builds a fresh launcher, so taps from earlier calls leave no state behind.
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_classes);
        // The name must be fully qualified, since the array holds full class names.
        int position = java.util.Arrays.asList(names).indexOf(className);
        shadowOf(list(launcher)).performItemClick(position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static ListView list(Activity launcher) {
        // The list is the first child of the content view.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void listShowsTheArraysScreensByTitle() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = list(launcher);
        assertEquals(names.length, list.getAdapter().getCount());
        // At least three entries, since the tap tests use three screens.
        assertTrue(names.length >= 3);
        for (int i = 0; i < names.length; i++) {
            // Everything after the last dot: "a.b.Html132834" gives "Html132834", which is looked
            // up as "Html132834_activity_title".
            String simpleName = names[i].substring(names[i].lastIndexOf('.') + 1);
            int title = launcher.getResources().getIdentifier(simpleName + "_activity_title", "string",
                    launcher.getPackageName());
            // getIdentifier returns 0 when no such string exists.
            assertNotEquals(0, title);
            assertEquals(launcher.getString(title), list.getAdapter().getItem(i));
        }
    }

    @Test
    public void tapStartsTheTappedScreenAndRunsTheIntentOfOthers() {
        for (Class<?> screen : new Class<?>[] {Website694772.class, Html132834.class}) {
            Intent intent = tap(screen.getName());
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        // This entry sends a view intent whose data is a string resource, rather than starting a
        // screen.
        Intent view = tap(Website694773.class.getName());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.Website694773_webview_content), view.getDataString());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        for (Class<? extends Activity> screen : java.util.Arrays.<Class<? extends Activity>>asList(
                Website694772.class, Html132834.class)) {
            // The screen is built from the launcher's own intent, so it starts as a tap would
            // start it.
            MivorioActivity activity = (MivorioActivity) Robolectric.buildActivity(screen, tap(screen.getName()))
                    .setup().get();
            ActionBar actionBar = activity.getSupportActionBar();
            // The home-as-up display flag must be set.
            assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertEquals(Activity000.class.getName(), navigateUp(activity).getComponent().getClassName());
        }
    }

    /** Taps Up and returns the intent the screen navigates up to (Robolectric has no system side for it). */
    private static Intent navigateUp(Activity activity) {
        // A one-element array lets the lambda store the captured intent.
        final Intent[] up = {null};
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[] {IActivityClientController.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("navigateUpTo")) {
                        // The second argument of navigateUpTo is the target intent; returning true
                        // reports the navigation as done.
                        up[0] = (Intent) args[1];
                        return true;
                    }
                    // Other boolean methods answer false and every other method answers null.
                    return method.getReturnType() == boolean.class ? (Object) false : null;
                }));
        try {
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        } finally {
            // Reset in finally so later tests do not keep the proxy even when the click fails.
            ActivityClient.setActivityClientController(null);
        }
        return up[0];
    }
}
