/*
 * Scans a barcode with the ZBar camera view and checks it against the server for either entering
 * or leaving a parking lot. The "status" extra ("access" or "leave") picks the URL template and
 * the header text, and the "reserveCode" extra is sent with the scanned contents. handleResult
 * blocks on getInfoAsyncTask for the JSON reply and stores it in obj, which putBundleExtras and
 * showErrorDialog read afterwards. On a verified entry it opens ConfirmActivity, cancels the
 * access alarm and schedules a leave reminder. On a verified exit it cancels the leave alarm and
 * refreshes the latest order on a background thread. Every other outcome shows a dialog whose
 * button restarts the camera.
 */
package com.pelrovo.tutu;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovo.tutu.defs.ReservationStatus;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.json.JSONException;
import org.json.JSONObject;

import receiver.AlertAccessReceiver;
import receiver.AlertLeaveReceiver;

import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;
import util.getInfoAsyncTask;

public class BarcodeScannerActivity extends ActionBarActivity implements ZBarScannerView.ResultHandler {
    /**
     * Reservation code from the "reserveCode" extra; it fills the second slot of the verify URL.
     */
    String code;
    @InitView(R.id.bar_scanner_status)
    private TextView bar_scanner_status;
    @InitView(R.id.bar_order_status)
    private TextView bar_order_status;
    private ZBarScannerView mScannerView;
    /**
     * Either "access" or "leave", taken from the intent; initView, handleResult and
     * returnConfirmActivity call equals on it, so the extra must be present.
     */
    String status;
    Toast toast;
    String Url;
    /**
     * Last server reply; it stays set after handleResult so the dialog and the bundle builder can
     * read it.
     */
    JSONObject obj;
    /**
     * Set to true once a branch of handleResult has given its own feedback. The finally block
     * shows the scan-failure dialog only while this is still false, then clears it.
     */
    Boolean feedbackShown = false;
    SpfManager spfManager;
    SharedPreferences reservedSPF;
    HashMap<String, String> reservedInfo;
    /**
     * Set from the reply in handleResult before getReserveInfoByUidThread starts and reads it.
     */
    String uid;
    /**
     * Reserved-time text from the reply; setLeaveNotification parses it right after it is
     * assigned.
     */
    String endtime;
    /**
     * Error types for showErrorDialog. VERIFY_FAILURE reads its message from the last server
     * response in obj.
     */
    private static final int SCAN_FAILURE = 1;
    private static final int VERIFY_FAILURE = 2;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_barcodescanner);
        // Injection has to run before initView, which writes to bar_order_status.
        ViewInject.processAnnotation(this);
        initView();
        initSPF();
    }

    private void initSPF() {
        spfManager = new SpfManager(getApplicationContext());
        reservedSPF = spfManager.getPref(spfManager.RESERVEDINFO);
        reservedInfo = (HashMap<String, String>) reservedSPF.getAll();
    }

    private void initView(){
        mScannerView = (ZBarScannerView) findViewById(R.id.scannerView);
        // One Toast instance is reused for every message through Tools.showToast.
        toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
        Intent intent = getIntent();
        Bundle bundle =  intent.getExtras();
        status = bundle.getString("status");
        code = bundle.getString("reserveCode");
        // Any other status value leaves the header at its layout default.
        if (status.equals("access")){
            bar_order_status.setText(R.string.accessParking);
        }else if(status.equals("leave")){
            bar_order_status.setText(R.string.leaveParking);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on every resume because onPause stops the camera.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the status label so a returning user sees the waiting text again.
        bar_scanner_status.setText(R.string.scanWait);
        mScannerView.stopCamera();
        MobclickAgent.onPause(this);
    }
    /**
     * type param indicates scan failure or net failure
     * */
    private void showErrorDialog(int errorType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.scanFailure));
        // An unknown errorType leaves the dialog with only its title.
        switch(errorType){
            case SCAN_FAILURE:
                builder.setMessage(R.string.scanFailureDetail);
                break;
            case VERIFY_FAILURE:
                try {
                    // If the reply has no "verifiedMsg", the exception is printed and the dialog
                    // shows no message.
                    builder.setMessage(obj.getString("verifiedMsg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Confirming restarts the camera so the user can scan again without leaving the screen.
        builder.setPositiveButton(R.string.textview_ensure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                bar_scanner_status.setText(R.string.scanTitle);
                mScannerView.startCamera();
            }
        });
        builder.create().show();
    }

    //加载成功，跳转到ConfirmActivity
    private void putBundleExtras(String code_status){
        Intent i = new Intent(this,ConfirmActivity.class);
        Bundle bundle = new Bundle();
        try {
            // These four sections must all exist in obj; if one is missing, the remaining puts are
            // skipped but code_status is still added and ConfirmActivity still starts.
            bundle.putString("reservation",obj.getJSONObject("reservation").toString());
            bundle.putString("parkingLot",obj.getJSONObject("parkingLot").toString());
            bundle.putString("spaceInfo",obj.getJSONObject("spaceInfo").toString());
            bundle.putString("ownerInfo",obj.getJSONObject("ownerInfo").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("code_status",code_status);
        i.putExtras(bundle);
        startActivity(i);
    }

    @Override
    public void handleResult(Result rawResult) {
        // A null result is ignored, with no dialog or toast.
        if(rawResult != null){
            String qrcode = rawResult.getContents();
            if (status.equals("access")) {
                Url = getResources().getString(R.string.verifyCode);
            }else if(status.equals("leave")){
                Url = getResources().getString(R.string.leaveVerifyCode);
            }
            // Fills the template with the URI-encoded scan contents first and the reservation code
            // second.
            Url = String.format(Url,Uri.encode(qrcode),code);
            try {
                Log.v("BarScannerURL-->",Url);
                // get() blocks the UI thread until the task finishes; interruption, task failure
                // or JSON errors all land in the catch below.
                obj = new getInfoAsyncTask().execute(Url).get();
                if (obj == null){
                    showErrorDialog(SCAN_FAILURE);
                    feedbackShown = true;
                }else if (obj.getBoolean("success") == true){
                    // The reply is saved to prefs before verifiedSuccess is checked, so even a
                    // failed verification updates the stored reservation.
                    Tools.saveReserveInfo(obj,spfManager);
                    if (obj.getBoolean("verifiedSuccess") == true){
                        uid = obj.getJSONObject("reservation").getString("uid");
                        // Status IN means the car has just entered: swap the access alarm for a
                        // leave reminder.
                        if (obj.getJSONObject("reservation").getInt("status") == ReservationStatus.IN.getValue()){
                            putBundleExtras("accessSuccess");
                            cancelAccessNotification();
                            endtime = obj.getJSONObject("reservation").getString("reservedTime");
                            setLeaveNotification();
                            finish();
                            feedbackShown = true;
                        }else if(obj.getJSONObject("reservation").getInt("status") == ReservationStatus.OUT.getValue()){
                            putBundleExtras("leaveSuccess");
                            cannelLeaveNotification();
                            // Runs off the UI thread; it reads the uid set just above.
                            new Thread(new getReserveInfoByUidThread()).start();
                            finish();
                            feedbackShown = true;
                            Tools.showToast(getResources().getString(R.string.leaveLotDes),toast);
                        }
                    }else if(obj.getBoolean("verifiedSuccess") == false){
                        feedbackShown = true;
                        showErrorDialog(VERIFY_FAILURE);
                    }
                }
            } catch ( Exception e) {
                e.printStackTrace();
                Tools.showToast(getResources().getString(R.string.net_error), toast);
            }
            finally{
                if (!feedbackShown){
                    showErrorDialog(SCAN_FAILURE);
                }
                // Cleared so the next scan starts without feedback recorded.
                feedbackShown = false;
            }
        }
    }
    /**
     * Fetches the latest order for uid (5 s connect, 10 s read timeout). A non-200 reply passes
     * null, which saveRecentOrder ignores.
     */
    class getReserveInfoByUidThread implements Runnable {
        @Override
        public void run() {
            try {
                // The template takes uid as its only argument.
                String Url = getResources().getString(R.string.getRecentOrderInfo);
                Url = String.format(Url,uid);
                Log.v("getReserveInfn-->", Url);
                URL recentOrderUrl = new URL(Url);
                HttpURLConnection connection = (HttpURLConnection) recentOrderUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                JSONObject sObject = null;
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    InputStream getInComing = connection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getInComing));
                    // Lines are joined without separators, which is enough for parsing JSON.
                    String temp = "", result = "";
                    while ((temp = bufferedReader.readLine()) != null) {
                        result += temp;
                    }
                    bufferedReader.close();
                    sObject = new JSONObject(result);
                }
                // Runs on the worker thread; a non-200 reply passes null here.
                saveRecentOrder(sObject);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }
    // 保存最近的订单信息
    private void saveRecentOrder(JSONObject sObject) throws JSONException{
        if (sObject != null && sObject.getBoolean("success")){
            // A successful reply must carry a "list" object, which is saved in the same way as the
            // scan reply.
            JSONObject sObj = sObject.getJSONObject("list");
            Tools.saveReserveInfo(sObj,spfManager);
        }
    }
    /**
     * Cancels both the pending entry alarm and notification id 1. The PendingIntent must match the
     * one used to set the alarm (same receiver and request code 0) for cancel to find it.
     */
    private void cancelAccessNotification(){
        Intent intent1 = new Intent(this, AlertAccessReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }

    /**
     * Schedules the leave reminder for today, 30 to 59 minutes before the end time. Example:
     * "08:00-12:15" gives hour 12 and minute 15, which is under 30, so the reminder is at 11:30.
     * "08:00-12:45" gives 12:00.
     */
    private void setLeaveNotification(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // The text after the first '-' must start with hour:minute; a different format throws and
        // reaches handleResult's catch.
        int hour = Integer.parseInt((endtime.split("[-]")[1]).split("[:]")[0]);
        int minute = 0;
        if(Integer.parseInt((endtime.split("[-]")[1]).split("[:]")[1]) >= 30){
            minute = 0;
        }else{
            // At hour 0 this gives -1, which the lenient Calendar rolls back to 23:30 of the
            // previous day.
            hour = hour -1;
            minute = 30;
        }

        // Only hour and minute are set, so the date and current seconds stay as they are.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        Log.v("notification time-->",hour+": "+ minute);
        Intent intent1 = new Intent(this, AlertLeaveReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),sender);
    }

    /**
     * Mirror of cancelAccessNotification for the leave receiver and notification id 2.
     */
    private void cannelLeaveNotification(){
        Intent intent1 = new Intent(this, AlertLeaveReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(2);
    }

    /**
     * Click handler wired from the layout; it behaves like the back key.
     */
    public void back(View view) {
        returnConfirmActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the key stops the default finish and sends the user to ConfirmActivity
            // instead.
            returnConfirmActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * For "leave" it passes accessSuccess so ConfirmActivity shows the car as entered. For
     * "access" it sends no extras, so ConfirmActivity takes its no-bundle branch.
     */
    private void returnConfirmActivity(){
        Intent intent = new Intent(this,ConfirmActivity.class);
        if(status.equals("leave")) {
            Bundle bundle = new Bundle();
            bundle.putString("code_status", "accessSuccess");
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
    }
}
