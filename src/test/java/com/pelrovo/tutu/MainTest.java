/*
 * Builds MainActivity under Robolectric and checks how it hosts child activities through its
 * LocalActivityManager. A MapLoadingActivity is placed under the id "switchToMain" inside
 * splash_layout; the map and share tabs are placed inside container, one at a time. The main
 * looper is advanced by hand with idleFor, so delayed tasks run only when a test lets simulated
 * time pass. The back-key test shows that the first back press only warns and the second finishes
 * the activity.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen's loading screen, tabs and double-back exit. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void setUp() {
        // Runs before each test, since the hosted map screens talk to the backend.
        TestSupport.startBackend();
    }

    @Test
    public void loadingThenMapTabThenShareTabAndBackTwiceExits() {
        // setup() does not give window focus, so at this point only the loading screen is shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        LocalActivityManager manager = main.getLocalActivityManager();
        assertTrue(manager.getActivity("switchToMain") instanceof MapLoadingActivity);
        // The loading activity's decor view is attached as the first child of splash_layout.
        assertEquals(manager.getActivity("switchToMain").getWindow().getDecorView(),
                ((ViewGroup) main.findViewById(R.id.splash_layout)).getChildAt(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());

        controller.windowFocusChanged(true); // the device's first focus opens the map tab behind the loading screen
        // After 2900 ms of simulated time the loading screen still shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, main.findViewById(R.id.splash_layout).getVisibility());
        // 100 ms more, 3000 ms in all, hides it, so the switch is timed between 2900 and 3000 ms
        // after the first focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, main.findViewById(R.id.splash_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        ViewGroup container = (ViewGroup) main.findViewById(R.id.container);
        assertTrue(manager.getCurrentActivity() instanceof MapActivity);
        assertEquals(manager.getCurrentActivity().getWindow().getDecorView(), container.getChildAt(0));

        // Switching tabs replaces the hosted view; a child count of 1 shows the map's view was
        // removed, not stacked.
        main.findViewById(R.id.rentCarSpace).performClick();
        assertTrue(manager.getCurrentActivity() instanceof ShareSpaceActivity);
        assertEquals(1, container.getChildCount());
        assertEquals(manager.getCurrentActivity().getWindow().getDecorView(), container.getChildAt(0));

        // Only ACTION_DOWN events are sent; the first back press shows the reclick toast and keeps
        // the activity open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.reclick_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void closedWhileLoadingRunsNothingLater() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View splash = controller.get().findViewById(R.id.splash_layout);
        // Destroyed before the delay runs out; idling 3 s afterward leaves the splash visible,
        // showing the pending switch never ran.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, splash.getVisibility());
    }

    @Test
    public void fromLoginOpensTheMapTabAtOnce() {
        // The same "where" extra that LoginTest sees LoginActivity send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("where", "login");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.splash_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
        // Coming from login, no loading activity is registered at all.
        assertNull(main.getLocalActivityManager().getActivity("switchToMain"));
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MapActivity);
    }
}
