package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.pingplusplus.android.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import receiver.AlertAccessReceiver;

/** Reserve and pay, and the time rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReserveTest {
    private String uid;
    private JSONObject lot;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        uid = TestSupport.newUser()[0];
        // As the map hands it over: the nearest lot to these coordinates, the 20-space one.
        lot = TestSupport.get(TestSupport.url(R.string.getNearbyLots, "30.2590", "120.1650")).getJSONArray("list").getJSONObject(0);
    }

    @After
    public void tearDown() {
        PaymentActivity.resultForTests = null;
    }

    private ReserveActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReserveActivity.class).putExtra("selectedParking", lot.toString());
        return Robolectric.buildActivity(ReserveActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clickReserve(Activity a) throws InterruptedException {
        Thread.sleep(801); // reserve ignores a click within 800 ms of the previous one
        a.findViewById(R.id.reserve_btn).performClick();
    }

    /** Reserves 23:00-24:00 on WeChat and hands the payment stand-in's answer back. */
    private void reserveAndPay(final ReserveActivity a) throws Exception {
        // A fixed slot: after 23:30 the proposed one (24:00-25:00) is past the day and the backend refuses it.
        ((TextView) a.findViewById(R.id.text_start_time)).setText("23:00");
        ((TextView) a.findViewById(R.id.text_end_time)).setText("24:00");
        a.findViewById(R.id.linear_weixin).performClick();
        clickReserve(a);
        final ShadowActivity.IntentForResult[] pay = new ShadowActivity.IntentForResult[1];
        TestSupport.waitFor(() -> (pay[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        // The payment SDK's activity, through the manifest's alias.
        assertEquals(a.getPackageName() + ".wxapi.WXPayEntryActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("wx", new JSONObject(pay[0].intent.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE")).getString("channel"));
        Activity payment = Robolectric.buildActivity(PaymentActivity.class, pay[0].intent).setup().get();
        shadowOf(a).receiveResult(pay[0].intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    private JSONObject reservation() throws Exception {
        return TestSupport.get(TestSupport.url(R.string.getReserveInfoByUid, uid)).getJSONArray("list").getJSONObject(0).getJSONObject("reservation");
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unpaidReservationShowsPayFailureAndNotifiesTheBackend() throws Exception {
        ReserveActivity a = open();
        reserveAndPay(a);
        assertEquals(a.getString(R.string.payFailure), dialogMessage());
        TestSupport.waitFor(() -> reservation().getInt("payStatus") == -1);
    }

    @Test
    @SuppressWarnings("deprecation") // ScheduledAlarm.operation: no getter for it
    public void paidReservationIsStoredRemindedAndConfirmedThenASecondIsRefused() throws Exception {
        PaymentActivity.resultForTests = "success";
        ReserveActivity a = open();
        reserveAndPay(a);
        assertEquals(a.getString(R.string.paySuccess), dialogMessage());
        TestSupport.waitFor(() -> reservation().getInt("payStatus") == 2);
        JSONObject r = reservation();
        SharedPreferences stored = a.getSharedPreferences("RESERVEDINFO", Context.MODE_PRIVATE);
        assertEquals("2", stored.getString("payStatus", null));
        assertEquals(r.getString("code"), stored.getString("code", null));
        assertEquals("23:00", stored.getString("startTime", null));

        // The access reminder, half an hour before the start.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlertAccessReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(22 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent confirm = shadowOf(a).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(lot.getString("id"), new JSONObject(confirm.getStringExtra("selectedParking")).getString("id"));
        assertTrue(a.isFinishing());

        // This one is unfinished: the backend refuses another.
        final ReserveActivity again = open();
        clickReserve(again);
        TestSupport.waitFor(again::isFinishing);
        assertEquals(again.getString(R.string.reserved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TestSupport.get(TestSupport.url(R.string.getReserveInfoByUid, uid)).getJSONArray("list").length());
    }

    private static String hm(int hour, int minute) {
        return hour + ":" + String.format("%02d", minute);
    }

    private static String slot(Activity a) {
        return text(a, R.id.text_start_time) + "-" + text(a, R.id.text_end_time) + " " + text(a, R.id.total_time);
    }

    private static String slot(int sh, int sm, int eh, int em) {
        int minutes = eh * 60 + em - sh * 60 - sm;
        return hm(sh, sm) + "-" + hm(eh, em) + " " + minutes / 60 + (minutes % 60 == 0 ? "h" : ".5h");
    }

    private static void pick(Activity a, int field, int hour, int minute) {
        a.findViewById(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A backend that takes the connection and never answers leaves the screen free to use. */
    @Test
    public void aSilentBackendDoesNotFreezeTheScreen() throws Exception {
        open(); // the first screen of a run is slow to build
        ReserveActivity[] a = new ReserveActivity[1];
        TestSupport.assertFreeWithSilentBackend(() -> a[0] = open());
        assertEquals("", text(a[0], R.id.final_fee));
    }

    /** Expectations come from the clock, so every assertion holds at any hour; at 23:xx no start hour is later than now. */
    @Test
    public void timeRules() throws Exception {
        ReserveActivity a = open();
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        boolean firstHalf = now.get(Calendar.MINUTE) < 30;
        int sh = firstHalf ? h : h + 1, sm = firstHalf ? 30 : 0;
        int eh = sh == 23 ? 24 : sh + 1, em = sh == 23 ? 0 : sm;
        String proposed = slot(sh, sm, eh, em);
        assertEquals(proposed, slot(a));
        JSONObject fee = TestSupport.get(TestSupport.url(R.string.previewFee, lot.getString("id"), hm(sh, sm) + "-" + hm(eh, em), uid));
        String shown = fee.getBoolean("success") ? "¥" + fee.getString("finalFee") : "";
        TestSupport.waitFor(() -> shown.equals(text(a, R.id.final_fee)));

        // An end not after the start is refused.
        pick(a, R.id.text_end_time, sh <= 22 ? sh : 22, sh <= 22 ? sm : 30);
        assertEquals(a.getString(R.string.timeError), ShadowToast.getTextOfLatestToast());
        assertEquals(proposed, slot(a));

        // A start picker closed unset leaves the next end pick an end pick only.
        if (eh <= 23) {
            a.findViewById(R.id.text_start_time).performClick();
            ShadowDialog.getLatestDialog().cancel();
            pick(a, R.id.text_end_time, (eh + 1) % 24, eh == 23 ? 0 : em);
            assertEquals(slot(sh, sm, eh + 1, eh == 23 ? 0 : em), slot(a));
            proposed = slot(a);
        }

        // A start not after now is refused.
        pick(a, R.id.text_start_time, h, 30 - sm);
        assertEquals(a.getString(R.string.reserveEarly), ShadowToast.getTextOfLatestToast());
        assertEquals(proposed, slot(a));

        // A start at (or within the hour before) the end pushes the end an hour on, to 24:00 at most.
        int ph = Math.min(eh, 23), pm = eh > 23 ? 30 : em;
        pick(a, R.id.text_start_time, ph, pm);
        assertEquals(ph * 60 + pm > h * 60 + now.get(Calendar.MINUTE) ? slot(ph, pm, ph > 22 ? 24 : ph + 1, ph > 22 ? 0 : pm) : proposed, slot(a));
    }
}
