/*
 * Robolectric tests for the launcher's routing and for the swipeable guide. splashGoesTo builds a
 * SplashScreen, runs 10 ms of looper time, and maps the intent it started to one of three screens.
 * Preferences persist within a test, so splashRoutesByStoredState adds one piece of stored state
 * per step: first none, then the guide marked viewed, then a stored user. The guide tests check
 * that entering, or swiping past the last page, records the guide as seen and opens login.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's routing and the guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Class<?> splashGoesTo() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Only posts due within 10 ms of looper time run. If the splash had not started its next
        // screen by then, next would be null and the following lines would throw.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(true, splash.isFinishing());
        // Any class other than MainActivity or LoginActivity is reported as ViewPagerActivity, so
        // the first check relies on the other two not matching.
        return next.getComponent().getClassName().equals(MainActivity.class.getName()) ? MainActivity.class
                : next.getComponent().getClassName().equals(LoginActivity.class.getName()) ? LoginActivity.class
                : ViewPagerActivity.class;
    }

    @Test
    public void splashRoutesByStoredState() {
        Context context = RuntimeEnvironment.getApplication();
        // With no stored preferences, the launcher opens the guide.
        assertEquals(ViewPagerActivity.class, splashGoesTo());

        context.getSharedPreferences("FIRSTVIEW", 0).edit().putString("viewed", "done").commit();
        assertEquals(LoginActivity.class, splashGoesTo());

        // A stored id and account send the launcher straight to the main screen. The FIRSTVIEW
        // flag from the previous step is still set.
        context.getSharedPreferences("USERINFO", 0).edit().putString("id", "7").putString("account", "13800000000").commit();
        assertEquals(MainActivity.class, splashGoesTo());
    }

    @Test
    public void guideEnterMarksViewedSeedsReservationAndOpensLogin() {
        ViewPagerActivity guide = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        // One click must write both preference files and start login. The assertions below read
        // them with no looper idle in between.
        guide.findViewById(R.id.guide_enter).performClick();

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("done", context.getSharedPreferences("FIRSTVIEW", 0).getString("viewed", null));
        assertEquals("0", context.getSharedPreferences("RESERVEDINFO", 0).getString("payStatus", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideSwipesBetweenPagesAndPastTheLast() {
        ViewPagerActivity guide = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) guide.findViewById(R.id.body_flipper);
        swipe(flipper, 100, 300); // right on the first page: stays
        assertEquals(0, flipper.getDisplayedChild());
        // Each leftward swipe (x from 300 to 100) moves one page forward, up to the last page.
        for (int page = 1; page < flipper.getChildCount(); page++) {
            swipe(flipper, 300, 100);
            assertEquals(page, flipper.getDisplayedChild());
        }
        // One more leftward swipe on the last page leaves the guide for login and finishes it.
        swipe(flipper, 300, 100);
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, guide.isFinishing());
    }

    private static void swipe(View view, float fromX, float toX) {
        // Only a down event and an up event are sent, with no moves and both event times at 0. The
        // swipe direction comes from the x difference alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }
}
