/*
 * Robolectric tests for ConfirmActivity, BarcodeScannerActivity and the access and leave alarm
 * receivers, run against the backend started before each test. Screens are chained by hand:
 * clickScan returns the intent the confirm screen starts, scan builds the scanner from it and
 * feeds a code through decode, and the scanner's next intent is used to rebuild the confirm
 * screen. The RESERVEDINFO file, the alarm manager and the notification manager are shared with
 * the app, so reservation status, alarms and notifications are checked there. Tests that need a
 * backend reservation call reservePaid first.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;

import receiver.AlertAccessReceiver;
import receiver.AlertLeaveReceiver;
import util.SpfManager;
import util.Tools;

/** The confirm screen and scanning in and out against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmScanTest {
    private static final String GATE = "TUTU-GATE-101"; // lot 101's gate code in stubs/backend/seed.json
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same file the app reads and writes, so values set here reach the screens and scan
     * results show up here.
     */
    private final SharedPreferences reserved = context.getSharedPreferences("RESERVEDINFO", 0);

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    @Test
    public void confirmShowsStoredReservationCountsDownAndScanStartsScanner() {
        // 0:00 to 24:00 keeps the end time ahead of the clock at any hour of the day.
        reserved.edit().putString("lotName", "湖滨").putString("address", "东坡路").putString("startTime", "0:00")
                .putString("endTime", "24:00").putString("totalTime", "24h").putString("code", "123456").commit();
        // Sampled before and after setup: the minute may roll over in between, so either value is
        // accepted.
        int before = secondsLeftToday();
        ActivityController<ConfirmActivity> controller = Robolectric.buildActivity(ConfirmActivity.class).setup();
        ConfirmActivity confirm = controller.get();
        int after = secondsLeftToday();
        assertEquals("东坡路\n湖滨", text(confirm, R.id.confirmed_lot_name));
        assertEquals("24:00", text(confirm, R.id.confirmed_text_end_time));
        String shown = text(confirm, R.id.confirmed_text_remainder);
        // At 10:15:40, secondsLeftToday is (1440 - 600 - 15) * 60 = 49500, and the expected text
        // is the prefix plus 13:44:59, one second less.
        assertTrue(shown, shown.equals(remainder(before - 1)) || shown.equals(remainder(after - 1)));
        // One second of main-looper time makes the countdown tick once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String next = text(confirm, R.id.confirmed_text_remainder);
        assertTrue(next, next.equals(remainder(before - 2)) || next.equals(remainder(after - 2)));

        Intent scanner = clickScan(confirm);
        assertEquals(BarcodeScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("access", scanner.getStringExtra("status"));
        assertEquals("123456", scanner.getStringExtra("reserveCode"));
        // Scanning from the confirm screen closes it.
        assertTrue(confirm.isFinishing());
        // Once destroyed, the screen counts down no more.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(next, text(confirm, R.id.confirmed_text_remainder));

        // Once entered, the scan is a leave, and back from the scanner returns to the entered view.
        Intent entered = new Intent().putExtra("code_status", "accessSuccess");
        scanner = clickScan(Robolectric.buildActivity(ConfirmActivity.class, entered).setup().get());
        assertEquals("leave", scanner.getStringExtra("status"));
        BarcodeScannerActivity scan = Robolectric.buildActivity(BarcodeScannerActivity.class, scanner).setup().get();
        scan.findViewById(R.id.scanner_back).performClick();
        assertEquals("accessSuccess", shadowOf(scan).getNextStartedActivity().getStringExtra("code_status"));
    }

    @Test
    public void scanInThenOutSwapsAlarmsAndUpdatesReservation() throws Exception {
        reservePaid();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An access alarm an hour ahead; the entry scan is expected to replace it with the leave
        // alarm.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, alarm(AlertAccessReceiver.class));
        // Runs the receiver by hand as if its alarm had fired; after entry, notification 1 is
        // expected to be gone.
        new AlertAccessReceiver().onReceive(context, new Intent());

        Intent confirm = scan(Robolectric.buildActivity(ConfirmActivity.class).setup().get(), GATE);
        assertEquals("accessSuccess", confirm.getStringExtra("code_status"));
        // Status 2 after entry and 3 after leaving.
        assertEquals("2", reserved.getString("status", null));
        assertNull(notifications().getNotification(1));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // An equal PendingIntent built here for AlertLeaveReceiver identifies the leave alarm.
        assertEquals(alarm(AlertLeaveReceiver.class), shadowOf(alarms).getScheduledAlarms().get(0).operation);

        new AlertLeaveReceiver().onReceive(context, new Intent());
        // Rebuilding from the returned intent carries accessSuccess along, so this scan counts as
        // a leave.
        confirm = scan(Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get(), GATE);
        assertEquals("leaveSuccess", confirm.getStringExtra("code_status"));
        assertEquals("3", reserved.getString("status", null));
        assertNull(notifications().getNotification(2));
        // Leaving clears every alarm, including the leave alarm.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void refusalShowsVerifiedMsgAndNoReservationShowsScanFailure() throws Exception {
        String code = reservePaid();
        // The refusal text for the wrong gate is read from the backend, so the dialog is checked
        // against whatever message it sends.
        String refusal = TestSupport.get(TestSupport.url(R.string.verifyCode, "TUTU-GATE-102", code)).getString("verifiedMsg");
        BarcodeScannerActivity scanner = scanner(code);
        decode(scanner, "TUTU-GATE-102");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.scanFailure), shadowOf(dialog).getTitle().toString());
        assertEquals(refusal, shadowOf(dialog).getMessage().toString());
        // On failure the scanner stays open and starts nothing.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // Its button restarts the camera: the right gate now lets the car in.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        decode(scanner, GATE);
        assertEquals("accessSuccess", shadowOf(scanner).getNextStartedActivity().getStringExtra("code_status"));

        scanner = scanner("000000"); // codes are 100000..999999: the backend answers success false
        // No answer first, then the refusal: each scan shows its own failure.
        TestSupport.cutNetwork();
        try {
            decode(scanner, GATE);
        } finally {
            TestSupport.restoreNetwork();
        }
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        decode(scanner, GATE);
        // A second failure must show a new dialog and not leave the first one on screen.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.scanFailureDetail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    /** A paid reservation of a fresh user at lot 101, stored as login stores it; returns its code.
     *  The backend doesn't check the clock, so the next start hour, capped at 23:00-24:00, holds at any hour. */
    private String reservePaid() throws Exception {
        String uid = TestSupport.newUser()[0];
        // At 14:20 this books 15:00-16:00; at 22:xx and 23:xx both give 23:00-24:00, so the end
        // never goes past 24.
        int start = Math.min(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, 23);
        String code = TestSupport.get(TestSupport.url(R.string.reserve, uid, "101", start + ":00", (start + 1) + ":00"))
                .getJSONObject("reservation").getString("code");
        // Marks the reservation as paid before the recent order is fetched.
        TestSupport.get(TestSupport.url(R.string.notifySuccess, code));
        JSONObject recent = TestSupport.get(TestSupport.url(R.string.getRecentOrderInfo, uid));
        // The list object holds the reservation and parkingLot keys that saveReserveInfo reads.
        Tools.saveReserveInfo(recent.getJSONObject("list"), new SpfManager(context));
        return code;
    }

    private Intent scan(ConfirmActivity confirm, String contents) {
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, clickScan(confirm)).setup().get();
        decode(scanner, contents);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The failure message carries the latest toast and dialog text, to show why the scanner
        // didn't finish.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " / " + (d == null ? null : shadowOf(d).getMessage()), scanner.isFinishing());
        return shadowOf(scanner).getNextStartedActivity();
    }

    private BarcodeScannerActivity scanner(String code) {
        Intent intent = new Intent().putExtra("status", "access").putExtra("reserveCode", code);
        return Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup().get();
    }

    private static void decode(BarcodeScannerActivity scanner, String contents) {
        ((ZBarScannerView) scanner.findViewById(R.id.scannerView)).decoded(contents);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent clickScan(ConfirmActivity confirm) {
        confirm.findViewById(R.id.scan_btn).performClick();
        return shadowOf(confirm).getNextStartedActivity();
    }

    private PendingIntent alarm(Class<?> receiver) {
        // Request code 0 with FLAG_UPDATE_CURRENT; the asserts compare the scheduled alarms with
        // these.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static int secondsLeftToday() {
        Calendar c = Calendar.getInstance();
        // Counts whole minutes only; the seconds of the current minute are ignored.
        return (24 * 60 - c.get(Calendar.HOUR_OF_DAY) * 60 - c.get(Calendar.MINUTE)) * 60;
    }

    private String remainder(int s) {
        // Hours unpadded, minutes and seconds two digits: 3725 gives 1:02:05.
        return context.getString(R.string.remainderDes) + s / 3600 + ":" + String.format("%02d", s % 3600 / 60)
                + ":" + String.format("%02d", s % 60);
    }

    private static String text(ConfirmActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
