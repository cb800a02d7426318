/*
 * Checks two navigation screens using preference and intent data. ConfirmActivity.startNavigation,
 * with stored user and reservation coordinates, is expected to show a refusal toast and start
 * nothing. NaviActivity, given a Bundle of two named points, must show them as text and finish on
 * back.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void startNavigationToastsTheLicenceRefusalAndStartsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // The user's current position, read by startNavigation as the start point.
        context.getSharedPreferences("USERINFO", 0).edit()
                .putString("lat", "31.23").putString("lon", "121.47").commit();
        // Reservation times, destination dLat and dLon, and the reservation code, as stored in
        // RESERVEDINFO.
        context.getSharedPreferences("RESERVEDINFO", 0).edit().putString("endTime", "12:30")
                .putString("startTime", "11:30").putString("dLat", "31.2").putString("dLon", "121.5")
                .putString("code", "1234").commit();
        ConfirmActivity activity = Robolectric.buildActivity(ConfirmActivity.class).setup().get();

        // A null View is passed as the click argument, so the method must work without using it.
        activity.startNavigation(null);
        assertEquals("导航授权验证失败：密钥未获授权，无法使用导航", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void naviActivityShowsTheTwoPointsOfItsBundleAndFinishesOnBack() {
        Bundle route = new Bundle();
        route.putString("start_name", "起點");
        route.putDouble("start_lon", 121.47);
        route.putDouble("start_lat", 31.23);
        route.putString("end_name", "終點");
        route.putDouble("end_lon", 121.5);
        route.putDouble("end_lat", 31.2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NaviActivity.class)
                .putExtras(route);
        NaviActivity activity = Robolectric.buildActivity(NaviActivity.class, intent).setup().get();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Each point shows as its name followed by longitude, then latitude, one point per line.
        assertEquals("起點: 121.47, 31.23\n終點: 121.5, 31.2",
                ((TextView) content.getChildAt(0)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
