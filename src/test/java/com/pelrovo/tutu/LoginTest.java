/*
 * Drives LoginActivity and SignupActivity under Robolectric by typing into their views, tapping
 * their buttons and polling with TestSupport.waitFor until the screen, SharedPreferences, alarms
 * or dialogs show the outcome. The fetchCode and expect helpers both clear the inform view before
 * tapping, so a wait can end only on text produced by that tap. Login tests start from
 * loginWithFetchedCode, which wipes USERINFO, fetches a verification code for the phone and types
 * that code as the password. Results are read back from the "USERINFO" and "RESERVEDINFO"
 * preferences, from started intents and from the shadow AlarmManager.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Random;

import receiver.AlertAccessReceiver;

/** Log in and sign up, their mistakes, and the reminder set at login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Application context shared by every test for reading preferences, string resources and
     * system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, since every test here reaches the backend through the activities
        // or TestSupport.get.
        TestSupport.startBackend();
    }

    /**
     * The cast accepts any TextView, including the EditText fields, so the same helper reads both
     * labels and inputs.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text with setText alone, with no key events, so only listeners reacting to text
     * changes see it.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Taps the code view until the issued code shows (or only the message, for a bad phone). */
    private static void fetchCode(final Activity a, final int codeId, final int informId, String phone) throws Exception {
        // The phone field is chosen by activity type: LoginActivity uses edit_user, and any other
        // activity, here SignupActivity, uses signup_edit_user.
        type(a, a instanceof LoginActivity ? R.id.edit_user : R.id.signup_edit_user, phone);
        // Cleared so the wait below cannot be satisfied by a message left over from an earlier
        // step.
        type(a, informId, "");
        a.findViewById(codeId).performClick();
        // Ends when the code view holds exactly six digits, or when the inform text is neither
        // empty nor ending in "…", which the pattern "|.*…" matches. A progress text ending in "…"
        // keeps the wait going. For the phone "12345", phone_error matches neither, so the wait
        // ends with no code shown.
        TestSupport.waitFor(() -> text(a, codeId).matches("\\d{6}") || !text(a, informId).matches("|.*…"));
    }

    /** Taps the button and waits for the expected message in the inform view. */
    private static void expect(final String message, final Activity a, int buttonId, final int informId) throws Exception {
        // Clearing first matters when the same message is expected twice, as phone_error is in
        // logInMistakesAreShown: only a fresh display ends the wait.
        type(a, informId, "");
        a.findViewById(buttonId).performClick();
        // Exact equality, so extra text around the message keeps the wait running.
        TestSupport.waitFor(() -> text(a, informId).equals(message));
    }

    private LoginActivity loginWithFetchedCode(String phone) throws Exception {
        // commit() writes synchronously, so the new activity cannot read an account saved by an
        // earlier test or step.
        app.getSharedPreferences("USERINFO", 0).edit().clear().commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fetchCode(login, R.id.text_code, R.id.text_inform, phone);
        // The issued code is read off text_code and typed as the password, so the login carries
        // the code the backend just gave.
        type(login, R.id.edit_password, text(login, R.id.text_code));
        return login;
    }

    private static String randomPhone() {
        // "136" followed by a number from 10000000 to 99999999 gives an 11-digit phone; for
        // example, 12345678 yields "13612345678". Being random, it is unlikely to be registered
        // already.
        return "136" + (10000000 + new Random().nextInt(90000000));
    }

    @Test
    public void logInSavesTheUserAndOpensMain() throws Exception {
        // As the assertions below use it, index 0 holds the user's id and index 1 the phone.
        String[] user = TestSupport.newUser();
        final LoginActivity login = loginWithFetchedCode(user[1]);
        // Opens the clause dialog; only the presence of clause_text inside it is checked.
        login.findViewById(R.id.text_clause).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.clause_text));
        login.findViewById(R.id.btn_login).performClick();
        // Reservations are asked for once login is in; a backend that then never answers leaves the screen free.
        // Wait for the login thread without idling the main looper, so its LOGIN_OK is handled while silenced.
        SharedPreferences info = app.getSharedPreferences("USERINFO", 0);
        // Bounded at 500 polls of 10 ms, about 5 s. If the phone never appears, the loop just ends
        // and the assertions below fail.
        for (int i = 0; i < 500 && !user[1].equals(info.getString("phone", null)); i++) {
            Thread.sleep(10);
        }
        // Gives the login thread a further 100 ms after the phone is stored, before the backend is
        // silenced.
        Thread.sleep(100);
        TestSupport.assertFreeWithSilentBackend(() -> TestSupport.waitFor(login::isFinishing));

        assertEquals(user[0], info.getString("id", null));
        assertEquals(user[1], info.getString("account", null));
        // Returns the earliest intent this activity started that has not yet been taken.
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainTest.fromLoginOpensTheMapTabAtOnce relies on this "where" extra to skip the loading
        // screen.
        assertEquals("login", main.getStringExtra("where"));
    }

    /** The backend takes any slot within the day, so 23:00-24:00 is unfinished at any hour. */
    @Test
    public void logInWithAPaidReservationSetsTheAccessReminder() throws Exception {
        String[] user = TestSupport.newUser();
        // Creates the reservation in lot 101 directly through the backend; the reply carries the
        // reservation code used below.
        JSONObject r = TestSupport.get(TestSupport.url(R.string.reserve, user[0], "101", "23:00", "24:00"));
        String code = r.getJSONObject("reservation").getString("code");
        // as the guide leaves it: no paid reservation known yet
        SharedPreferences reserved = app.getSharedPreferences("RESERVEDINFO", 0);
        reserved.edit().putString("status", "0").putString("payStatus", "0").commit();
        // The shadow records every alarm the app schedules, so the counts below cover both logins.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Unpaid, it is not the user's reservation to keep.
        LoginActivity unpaid = loginWithFetchedCode(user[1]);
        unpaid.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(unpaid::isFinishing);
        Thread.sleep(500); // time for the reservations' answer, of which nothing is kept
        // Runs the tasks posted to the main looper, so any handler for the reservations' answer
        // has run before nothing stored is asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, reserved.getString("code", null));
        assertEquals(0, alarms.getScheduledAlarms().size());

        // Marks the reservation paid through the backend's notifySuccess call, so the second login
        // finds a paid, unfinished reservation.
        assertTrue(TestSupport.get(TestSupport.url(R.string.notifySuccess, code)).getBoolean("success"));
        final LoginActivity login = loginWithFetchedCode(user[1]);
        login.findViewById(R.id.btn_login).performClick();
        // Both conditions are needed because the code may be stored after the activity has already
        // begun finishing.
        TestSupport.waitFor(() -> login.isFinishing() && reserved.getString("code", null) != null);

        assertEquals(code, reserved.getString("code", null));
        // Exactly one alarm: the unpaid login above scheduled none, and this login scheduled the
        // access reminder.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlertAccessReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // 22*60+30 = 1350 minutes into the day, that is 22:30, half an hour before the 23:00
        // start. Comparing minutes ignores seconds and the date.
        assertEquals(22 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    @Test
    public void logInMistakesAreShown() throws Exception {
        // "12345" is rejected as a phone, so fetchCode stops on phone_error with no code shown.
        LoginActivity login = loginWithFetchedCode("12345");
        assertEquals(app.getString(R.string.phone_error), text(login, R.id.text_inform));
        // Tapping login with the same bad phone must show phone_error again, which is why expect
        // clears the inform view first.
        expect(app.getString(R.string.phone_error), login, R.id.btn_login, R.id.text_inform);

        type(login, R.id.edit_user, randomPhone());
        type(login, R.id.edit_password, "");
        // An empty code is refused as code_error before any backend call is checked.
        expect(app.getString(R.string.code_error), login, R.id.btn_login, R.id.text_inform);
        type(login, R.id.edit_password, "123456"); // no code fetched: text_code still asks for one
        // Even six digits are refused while no code has been fetched.
        expect(app.getString(R.string.code_error), login, R.id.btn_login, R.id.text_inform);

        // A fresh activity with a random phone: the code is issued, but login is refused because
        // the number is not registered.
        login = loginWithFetchedCode(randomPhone()); // not registered: the backend refuses
        expect("该手机号尚未注册，请先注册", login, R.id.btn_login, R.id.text_inform);
        // clear_account empties the phone field.
        login.findViewById(R.id.clear_account).performClick();
        assertEquals("", text(login, R.id.edit_user));
    }

    @Test
    public void signUpSavesTheAccountAndReturnsToLogin() throws Exception {
        // The controller is kept so the login screen can be paused and resumed after signing up.
        ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        loginController.get().findViewById(R.id.text_signup).performClick();
        // text_signup starts SignupActivity; that intent is used to build it.
        Intent next = shadowOf(loginController.get()).getNextStartedActivity();
        final SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        signup.findViewById(R.id.readClause).performClick();
        // Kept so the wait below can tell when a newer dialog replaces it.
        final AlertDialog clause = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(clause.findViewById(R.id.clause_text));

        String phone = randomPhone();
        fetchCode(signup, R.id.signup_text_code, R.id.signup_text_inform, phone);
        type(signup, R.id.signup_edit_password, text(signup, R.id.signup_text_code));
        signup.findViewById(R.id.signup_btn_signup).performClick();
        // The signup result dialog becoming the latest dialog marks the end of the signup call.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != clause);
        assertEquals(phone, app.getSharedPreferences("USERINFO", 0).getString("account", null));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.signup_done), shadowOf(done).getMessage().toString());
        // Confirming the done dialog is what finishes SignupActivity.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(signup::isFinishing);

        // Pause and resume make the login screen fill edit_user with the newly saved account.
        loginController.pause().resume();
        assertEquals(phone, text(loginController.get(), R.id.edit_user));
        // Confirms the registration on the backend itself: a code is fetched for the phone and a
        // direct login with it succeeds.
        String code = TestSupport.get(TestSupport.url(R.string.loginGetVCode, phone)).getString("code");
        assertTrue(TestSupport.get(TestSupport.url(R.string.loginByVCode, phone, code)).getBoolean("success"));
    }

    @Test
    public void signUpMistakesAreShown() throws Exception {
        final SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // "2345" is rejected before any code is requested.
        type(signup, R.id.signup_edit_user, "2345");
        expect(app.getString(R.string.signup_tel_invalidate), signup, R.id.signup_btn_signup, R.id.signup_text_inform);

        // A phone that newUser has already registered; a code is still issued for it.
        fetchCode(signup, R.id.signup_text_code, R.id.signup_text_inform, TestSupport.newUser()[1]);
        // A code different from the one issued, so the check fails with
        // signup_checkcode_invalidate.
        type(signup, R.id.signup_edit_password, "000000");
        expect(app.getString(R.string.signup_checkcode_invalidate), signup, R.id.signup_btn_signup, R.id.signup_text_inform);

        type(signup, R.id.signup_edit_password, text(signup, R.id.signup_text_code)); // registered already
        expect("该手机号已注册，请直接登录", signup, R.id.signup_btn_signup, R.id.signup_text_inform);
        // After the refusal, the code view returns to its click_to_refresh prompt.
        TestSupport.waitFor(() -> text(signup, R.id.signup_text_code).equals(signup.getString(R.string.click_to_refresh)));
    }
}
