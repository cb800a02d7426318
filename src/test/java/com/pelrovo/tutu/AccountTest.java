/*
 * Robolectric tests that run AccountActivity, BeanActivity, UpdateActivity with InstallService,
 * and ParkingManagerActivity against the backend that TestSupport starts before each test. Users
 * come from TestSupport.newUser, and expected values such as bean counts and the newest product
 * are read straight from the backend with TestSupport.get, so no seed value is written into the
 * tests. Screens are driven by clicks, dialogs are answered through ShadowAlertDialog, and results
 * are checked in view texts, hints, toasts, started intents and the USERINFO and UPDATEINFO
 * preferences.
 */
package com.pelrovo.tutu;

import static com.pelrovo.tutu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import service.InstallService;

/** Account, beans, update and the parked-reservation screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startBackend();
    }

    @After
    public void restoreNetwork() {
        // Runs even when a test fails midway, so a cut network never carries over into the next
        // test.
        TestSupport.restoreNetwork();
    }

    /** The texts of the views, joined by "|". */
    private static String text(android.app.Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            // Buttons and edit fields are TextViews too; two views showing "a" and "b" give "a|b".
            b.append(b.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
        }
        return b.toString();
    }

    private static String hint(android.app.Activity a, int id) {
        // Concatenation turns a null hint into "null" instead of throwing, so comparisons on it
        // fail rather than crash.
        return "" + ((TextView) a.findViewById(id)).getHint();
    }

    /** Waits for the dialog saying message and answers it with its positive button. */
    private static void answerDialog(String message) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the main thread run what the click posted before the caller checks the result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void accountShowsEditsSavesAndGoesBack() throws Exception {
        // Index 0 is the user id and index 1 the phone number, as the later asserts on edit_phone
        // and on the stored id show.
        String[] user = TestSupport.newUser();
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Filled from the backend after start, hence the wait; the name is shown as a hint, not as
        // text.
        waitFor(() -> hint(a, R.id.edit_name).equals("测 试"));
        assertEquals("test@example.com", hint(a, R.id.edit_email));
        assertEquals(user[1], text(a, R.id.edit_phone));

        // The first click switches to edit mode: the button reads 提交 and the fields become
        // enabled.
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("提交", text(a, R.id.btn_submit));
        assertTrue(a.findViewById(R.id.edit_name).isEnabled());
        a.findViewById(R.id.back).performClick();
        // Cancelling the edit leaves edit mode but keeps the screen open.
        answerDialog("还未保存，您真的要取消么？");
        assertEquals("修改", text(a, R.id.btn_submit));
        assertTrue(!a.isFinishing());

        a.findViewById(R.id.btn_submit).performClick();
        ((EditText) a.findViewById(R.id.edit_name)).setText("王五");
        ((EditText) a.findViewById(R.id.edit_email)).setText("ww@example.com");
        a.findViewById(R.id.btn_submit).performClick();
        answerDialog("修改成功!");
        // The saved first name "王五" is expected back as the hint "王五 ", with a trailing space.
        waitFor(() -> hint(a, R.id.edit_name).equals("王五 ") && hint(a, R.id.edit_email).equals("ww@example.com"));
        assertEquals("王五", app.getSharedPreferences("USERINFO", 0).getString("firstName", null));
        // The id stored locally is unchanged by the save.
        assertEquals(user[0], app.getSharedPreferences("USERINFO", 0).getString("id", null));

        // Outside edit mode, back goes to MainActivity with where=login and finishes this screen.
        a.findViewById(R.id.back).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("where"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void accountRefusedByBackendShowsFailureAndANoAnswerWaitsFreely() throws Exception {
        // The second user, created last, is the one the screen edits; the backend refuses to give
        // it the first user's phone.
        String taken = TestSupport.newUser()[1];
        TestSupport.newUser();
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        waitFor(() -> hint(a, R.id.edit_name).equals("测 试"));
        a.findViewById(R.id.btn_submit).performClick();
        ((EditText) a.findViewById(R.id.edit_phone)).setText(taken);
        a.findViewById(R.id.btn_submit).performClick();
        answerDialog("修改失败!");
        // A refused save returns to view mode: the button reads 修改 and the fields are disabled.
        assertEquals("修改", text(a, R.id.btn_submit));
        assertTrue(!a.findViewById(R.id.edit_name).isEnabled());

        // A backend that takes the request and never answers leaves the screen free to use.
        a.findViewById(R.id.btn_submit).performClick();
        TestSupport.assertFreeWithSilentBackend(() -> a.findViewById(R.id.btn_submit).performClick());
    }

    @Test
    public void beansShownAndDialTurnsOrFailureToast() throws Exception {
        String id = TestSupport.newUser()[0];
        // The expected count comes from the backend's userInfo for the same id.
        int beans = TestSupport.get(TestSupport.url(R.string.getUserinfo, id)).getJSONObject("userInfo").getInt("beans");
        BeanActivity b = Robolectric.buildActivity(BeanActivity.class).setup().get();
        waitFor(() -> text(b, R.id.beand_num).equals("" + beans));
        // The dial is animating once the count has loaded.
        assertTrue(b.findViewById(R.id.img_revolve).getAnimation() != null);
        assertNull(ShadowToast.getTextOfLatestToast());

        // With no network the screen shows the failure toast and leaves the count at 0.
        TestSupport.cutNetwork();
        BeanActivity failed = Robolectric.buildActivity(BeanActivity.class).setup().get();
        waitFor(() -> "获取全民豆失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", text(failed, R.id.beand_num));
    }

    private UpdateActivity checkedUpdate() throws Exception {
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The first click on btn_check runs the check; later the same button starts the download.
        u.findViewById(R.id.btn_check).performClick();
        return u;
    }

    private static JSONObject product() throws Exception {
        return TestSupport.get(TestSupport.url(R.string.getNewVersion)).getJSONObject("product");
    }

    @Test
    public void updateDownloadsServedFileAndInstallsIt() throws Exception {
        JSONObject product = product();
        UpdateActivity u = checkedUpdate();
        assertEquals("V 1.0", text(u, R.id.text_version));
        // isUpdate turns true once a newer version is found, and the button label then changes to
        // 立即更新.
        waitFor(() -> u.isUpdate && text(u, R.id.text_ditail).length() > 0);
        assertEquals("最新版本： " + product.getString("versionName") + "|立即更新", text(u, R.id.text_ditail, R.id.btn_check));

        // Download ids on a device start at 1; the shadow's first is 0, which the receiver takes for none.
        DownloadManager dm = (DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Uses up id 0, so the app's own request gets a non-zero id.
        dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://127.0.0.1/earlier")));
        u.findViewById(R.id.btn_check).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "正在下载…".equals(ShadowToast.getTextOfLatestToast()));
        // The app keeps the download id as a string in UPDATEINFO; "-1" is only the test's
        // fallback.
        long id = Long.parseLong(app.getSharedPreferences("UPDATEINFO", 0).getString("downId", "-1"));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        String url = shadowOf(request).getUri().toString();
        assertEquals(product.getString("downloadUrl"), url);
        // The URL the app asked for is one the backend really serves.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(InstallService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records started services, so the test builds InstallService from the
        // recorded intent and delivers one start command to it.
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class, start).create().startCommand(0, 1);
        // What the system does when the file is in: the download is marked done, then announced.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The service stops itself once it has handled the completed download.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data URI ends in the download id, which parseId reads.
        assertEquals(id, android.content.ContentUris.parseId(install.getData()));
    }

    @Test
    public void updateSameVersionNoAnswerAndBadUrl() throws Exception {
        // The installed app already is the newest version.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        int installed = info.versionCode;
        // Makes the installed version code equal to the newest one; it is restored afterwards so
        // the later checks see an update again.
        info.versionCode = product().getInt("versionCode");
        checkedUpdate();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        info.versionCode = installed;

        TestSupport.cutNetwork();
        checkedUpdate();
        waitFor(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
        // Restored here and not only after the test, so the third check reaches the backend.
        TestSupport.restoreNetwork();

        UpdateActivity u = checkedUpdate();
        waitFor(() -> u.isUpdate);
        // Overwrites the URL stored by the check with one whose scheme is malformed.
        UpdateActivity.downloadUrl = "htp//127.0.0.1/tutu.apk";
        u.findViewById(R.id.btn_check).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "下载地址错误".equals(ShadowToast.getTextOfLatestToast()));
        // With a bad URL no InstallService is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void parkingManagerShowsReservation() throws Exception {
        // The 车主 row shows this stored account, not a value taken from the extras.
        app.getSharedPreferences("USERINFO", 0).edit().putString("account", "13912345678").commit();
        // Each extra a JSON object string, as BarcodeScannerActivity puts them.
        Intent i = new Intent(app, ParkingManagerActivity.class);
        // org.json accepts single quotes and unquoted keys; each value is turned back into plain
        // JSON text before it goes into the intent.
        String[] extras = {"reservation", "{reservedTime:'09:30-11:00'}", "parkingLot", "{address:'东坡路7号',lotName:'湖滨停车场'}",
                "spaceInfo", "{grid:'B1-018'}", "ownerInfo", "{username:'13900139000'}"};
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], new JSONObject(extras[k + 1]).toString());
        }
        ParkingManagerActivity p = Robolectric.buildActivity(ParkingManagerActivity.class, i).setup().get();
        // 09:30 to 11:00 is 90 minutes and shows as 1.5h; the address and the lot name share one
        // view, separated by a line break.
        assertEquals("东坡路7号\n湖滨停车场|车主：13912345678|车位主：13900139000|09:30|11:00|1.5h|车位号：B1-018",
                text(p, R.id.PM_lotName, R.id.PMUID, R.id.PMOID, R.id.PM_text_start_time, R.id.PM_text_end_time,
                        R.id.PM_total_time, R.id.PMGRID));
    }
}
