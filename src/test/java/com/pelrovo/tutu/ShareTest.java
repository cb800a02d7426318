/*
 * Robolectric tests for the order list, the space-sharing screen and the add-space form, run
 * against the local backend that setUp starts. Each test puts its state in place before it builds
 * an activity, either through direct HTTP calls or through the USERINFO preferences. It then polls
 * with until() until the activity's background load has filled the view. Row, dialog and toast
 * checks only start after that. The helpers row, title and pick read visible rows, read the latest
 * alert's title and drive a time picker, so the assertions never need to reach into the
 * activities.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void setUp() {
        // Each test makes HTTP calls at once, including those inside TestSupport.newUser and
        // reserve, so the backend must be answering before the test body starts.
        TestSupport.startBackend();
    }

    /** Waits with the clock running, so the loading animation loops and ends. */
    static void until(Callable<Boolean> c) throws Exception {
        // waitFor already idles the looper on each poll. The extra 100 ms step also moves the
        // looper clock, so delayed posts run too. The 10 s limit in waitFor is wall time, not
        // looper time.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.call();
        });
    }

    /** Text of view id in the list's row i ("" while not laid out). */
    static String row(ExpandableListView list, int i, int id) {
        // getChildAt counts visible row views, not groups. With group 0 expanded and holding one
        // child, index 1 is that child and index 2 is the second group.
        View r = list.getChildAt(i);
        TextView t = r == null ? null : (TextView) r.findViewById(id);
        return t == null ? "" : t.getText().toString();
    }

    static String title() {
        // String.valueOf turns a null title into "null", so assertEquals reports a mismatch
        // instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** A reservation at lot 101 for uid; returns its code. */
    static String reserve(String uid) throws Exception {
        // Books lot 101 from 8:00 to 9:00. If the backend refuses, for example because the user
        // still has an unfinished booking, the reply has no "reservation" object and getJSONObject
        // throws, which fails the test.
        return TestSupport.get(TestSupport.url(R.string.reserve, uid, "101", "8:00", "9:00"))
                .getJSONObject("reservation").getString("code");
    }

    @Test
    public void myOrders() throws Exception {
        // newUser also writes USERINFO, so the activity built next loads this user's orders.
        String uid = TestSupport.newUser()[0];
        ActivityController<MyOrderActivity> c = Robolectric.buildActivity(MyOrderActivity.class).setup();
        MyOrderActivity a = c.get();
        // A new user has no orders. Waiting for the empty view makes the first load finish before
        // any order exists.
        until(() -> a.findViewById(R.id.no_order).getVisibility() == View.VISIBLE);
        // The stand-in takes any span within the day, so fixed hours hold at any time of day.
        String left = reserve(uid), gate = "TUTU-GATE-101";
        // The first order is paid, scanned in and then scanned out at the gate. Only after it has
        // left does the backend accept another booking for this user.
        TestSupport.get(TestSupport.url(R.string.notifySuccess, left));
        TestSupport.get(TestSupport.url(R.string.verifyCode, gate, left));
        TestSupport.get(TestSupport.url(R.string.leaveVerifyCode, gate, left));
        // The second order's payment fails (payStatus -1). An order in that state no longer counts
        // as unfinished, so the third reserve is accepted and stays open and unpaid.
        TestSupport.get(TestSupport.url(R.string.notifyFailure, reserve(uid)));
        reserve(uid);
        // Two resumes in a row: the second load must not mix its orders with the first's.
        c.pause().resume().pause().resume();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.myOrderListView);
        // Four rows means the three order groups plus the one child row of the expanded newest
        // order.
        until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4);
        // Newest first: the open order (expanded), the unpaid one shown cancelled, the one that left.
        assertTrue(list.isGroupExpanded(0));
        assertEquals("已取消", row(list, 2, R.id.order_status_1));
        assertEquals("已离场", row(list, 3, R.id.order_status_1));
        // Accepts an integer or decimal amount after the fixed prefix, for example "实付： ¥6" or
        // "实付： ¥6.5".
        assertTrue(row(list, 3, R.id.order_fee).matches("实付： ¥\\d+(\\.\\d+)?"));
        // The detail icon on the open order brings up the contact dialog.
        list.getChildAt(0).findViewById(R.id.openDetailImg).performClick();
        assertEquals(a.getString(R.string.contactUs_title), title());
        list.performItemClick(list.getChildAt(3), 3, 3);
        // The "20" prefix only appears once the entry time that verifyCode recorded, a yyyy-MM-dd
        // timestamp, has loaded into the expanded order.
        until(() -> row(list, 3, R.id.orderChildLine2).startsWith("入场时间：20"));
        // The order whose payment failed cannot be cancelled, so its detail icon brings up that
        // dialog instead.
        list.getChildAt(2).findViewById(R.id.openDetailImg).performClick();
        assertEquals(a.getString(R.string.can_not_cancel), title());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * Precondition: clicking the field opens a TimePickerDialog, otherwise the cast fails. The
     * final idle lets the confirm click's posted work update the form before the caller reads it.
     */
    static void pick(Dialog d, int field, int h, int m) {
        d.findViewById(field).performClick();
        TimePickerDialog p = (TimePickerDialog) ShadowDialog.getLatestDialog();
        p.updateTime(h, m);
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareSeededSpace() throws Exception {
        // The seeded demo user 1 owns one checked space that nobody shares yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO", 0).edit().putString("id", "1").commit();
        // The activity is built after the id is stored, so it loads user 1's spaces.
        ShareSpaceActivity a = Robolectric.buildActivity(ShareSpaceActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.shareSpaceListView);
        // Two rows: the space's group and the child row of that group, which starts expanded.
        until(() -> list.getChildCount() == 2);
        assertTrue(list.isGroupExpanded(0));
        list.getChildAt(0).findViewById(R.id.isShareImg).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView start = (TextView) d.findViewById(R.id.text_ss_start_time), end = (TextView) d.findViewById(R.id.text_ss_end_time);
        // Setting the end equal to the start gives an empty span, which the form must refuse with
        // the time-error toast.
        end.setText(start.getText());
        d.findViewById(R.id.updateShareSpace).performClick();
        until(() -> a.getString(R.string.timeError).equals(ShadowToast.getTextOfLatestToast()));
        // Start h:30 holds at any minute: offered as the current half hour, or refused as past.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        pick(d, R.id.text_ss_start_time, h, 30);
        pick(d, R.id.text_ss_end_time, (h + 1) % 24, 0);
        String span = h + ":30~" + (h + 1) + ":00";
        assertEquals("0.5h", ((TextView) d.findViewById(R.id.total_ss_time)).getText().toString());
        d.findViewById(R.id.updateShareSpace).performClick();
        // The child row shows the new share time only after the reload that follows a successful
        // submit.
        until(() -> row(list, 1, R.id.shareSpaceChildLine1).equals("共享时间：" + span));
        // Now that the space has a share, its icon opens the in-sharing dialog.
        list.getChildAt(0).findViewById(R.id.isShareImg).performClick();
        assertEquals(a.getString(R.string.inSharing_title), title());
        a.findViewById(R.id.add_space).performClick();
        // getNextStartedActivity returns the intent Robolectric recorded for startActivity,
        // without launching the activity.
        assertEquals(AddSpaceActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addSpace() throws Exception {
        String[] user = TestSupport.newUser();
        AddSpaceActivity a = Robolectric.buildActivity(AddSpaceActivity.class).setup().get();
        View submit = a.findViewById(R.id.add_space_btn);
        // An empty form is refused with a toast before any request is made.
        submit.performClick();
        assertEquals("小区名称地址不能为空！", ShadowToast.getTextOfLatestToast());
        // The field typed in has focus; Robolectric's getCurrentFocus reports only what is set.
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.edit_lotname));
        ((TextView) a.findViewById(R.id.edit_lotname)).setText("翠苑小区");
        ((TextView) a.findViewById(R.id.edit_address)).setText("杭州市西湖区文一路1号");
        ((TextView) a.findViewById(R.id.edit_phone)).setText("12345");
        submit.performClick();
        // "12345" fails the 11-digit phone check.
        assertEquals("手机号格式不正确！", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.edit_phone)).setText("");
        // With an empty phone, the submit passes validation and sends a request. That request hits
        // a backend that accepts the connection and never answers, and the click must return
        // within 5 s instead of blocking.
        TestSupport.assertFreeWithSilentBackend(submit::performClick); // then the network error shows
        // The silent backend closes the connection unanswered, so the request fails and the app
        // shows its network-error toast.
        until(() -> a.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
        // The network is restored at this point, so this submit reaches the real backend.
        submit.performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The lat sent is the "30.2741" that newUser stored in USERINFO. The backend keeps it as a
        // double and prints it back through String.valueOf as "30.2741". Index 0 works because a
        // new user owns only this space.
        assertEquals("30.2741", TestSupport.get(TestSupport.url(R.string.listByUser, user[0]))
                .getJSONArray("list").getJSONObject(0).getJSONObject("parkingLot").getString("lat"));

        ShareSpaceActivity s = Robolectric.buildActivity(ShareSpaceActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) s.findViewById(R.id.shareSpaceListView);
        until(() -> list.getChildCount() == 2);
        assertEquals("翠苑小区", row(list, 0, R.id.lot_name));
        // The phone was left empty, so the space carries the owner's registered phone.
        assertEquals("联系电话：" + user[1], row(list, 1, R.id.shareSpaceChildLine3));
        list.getChildAt(0).findViewById(R.id.isShareImg).performClick();
        // A space that has just been added is still under review, so its icon opens the
        // in-checking dialog.
        assertEquals(s.getString(R.string.inChecking_title), title());
        // Seeded user 4's space was refused by review.
        a.getSharedPreferences("USERINFO", 0).edit().putString("id", "4").commit();
        // The new activity reads the id stored just above and loads user 4's refused space.
        s = Robolectric.buildActivity(ShareSpaceActivity.class).setup().get();
        ExpandableListView refused = (ExpandableListView) s.findViewById(R.id.shareSpaceListView);
        until(() -> refused.getChildCount() == 2);
        refused.getChildAt(0).findViewById(R.id.isShareImg).performClick();
        assertEquals(s.getString(R.string.noShare_title), title());
        ComponentName dialer = new ComponentName("dialer", "Dialer");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        // These lines register an activity that matches ACTION_DIAL with a tel: URI, so the
        // package manager can resolve the dial intent that the dialog's positive button sends.
        shadowOf(s.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(s.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_DIAL, shadowOf(s).getNextStartedActivity().getAction());
    }
}
