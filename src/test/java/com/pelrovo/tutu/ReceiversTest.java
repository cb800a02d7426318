/*
 * Calls each reminder receiver's onReceive directly with an empty intent and checks the
 * notification it posts, read through the shadow NotificationManager. assertPosts looks up the
 * notification by its expected id, checks that its small icon is a drawable resource, and checks
 * that its content PendingIntent opens the expected activity with the expected code_status extra.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.AlertAccessReceiver;
import receiver.AlertLeaveReceiver;
import receiver.ShareReceiver;

/** The reminders, posted in a day's order, each open their own screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachReceiverPostsItsNotificationOpeningItsScreen() {
        // The ids 0, 1 and 2 are the ids under which each receiver posts its notification; null
        // means no code_status extra is expected.
        assertPosts(new ShareReceiver(), 0, ShareSpaceActivity.class, null);
        assertPosts(new AlertAccessReceiver(), 1, ConfirmActivity.class, null);
        assertPosts(new AlertLeaveReceiver(), 2, ConfirmActivity.class, "accessSuccess");
    }

    private void assertPosts(BroadcastReceiver receiver, int id, Class<?> screen, String codeStatus) {
        receiver.onReceive(context, new Intent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(id);
        // Checks only the resource type of the icon, not which drawable it is.
        assertEquals("drawable", context.getResources().getResourceTypeName(posted.getSmallIcon().getResId()));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), opens.getComponent().getClassName());
        assertEquals(codeStatus, opens.getStringExtra("code_status"));
    }
}
