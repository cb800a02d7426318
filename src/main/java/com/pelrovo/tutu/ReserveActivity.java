/*
 * Lets the user pick a time window for a parking lot passed in as JSON, shows a server fee
 * preview, then books and pays for it. The start and end times are kept only as "H:MM" text in two
 * TextViews, and that text is what the duration, fee preview and booking request all read. Booking
 * runs in order: a background availability check, which saves the reservation map and messages the
 * main-thread handler, then a second background request for payment data. Payment data starts the
 * payment screen, and its result reaches showMsg, which reports the outcome to the server. On
 * success showMsg also saves the reservation, schedules a reminder alarm and opens
 * ConfirmActivity.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import myObjects.ParkingInfo;

import org.json.JSONException;
import org.json.JSONObject;

import receiver.AlertAccessReceiver;

import util.CustomTimePickerDialog;
import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;
import util.getInfoAsyncTask;

/**
 * Background threads never touch the UI directly. They post the message codes below to a Handler
 * built on the main thread, and handleMessage does the UI work.
 */
public class ReserveActivity extends Activity implements Handler.Callback {
    // 请求参数
    private static final String TAOBAO_PAY = "alipay";
    /**
     * The two channel strings are inserted unchanged into the payment URL in reserveTread.
     */
    private static final String WEIXIN_PAY = "wx";
    private static final int REQUEST_CODE_PAYMENT = 1;
    /**
     * PAY_SUCCESS and PAY_FAILURE share their values with the GET_PAY_INFO codes, but they are
     * only passed to notifyPayStatus and never posted as handler messages, so the two sets do not
     * clash.
     */
    private static final int PAY_SUCCESS = 3;
    private static final int PAY_FAILURE = 4;
    String fee;
    @InitView(R.id.text_start_time)
    TextView text_start_time;
    @InitView(R.id.text_end_time)
    TextView text_end_time;
    @InitView(R.id.total_time)
    TextView total_time;
    @InitView(R.id.final_fee)
    TextView final_fee;
    @InitView(R.id.plan_fee)
    TextView plan_fee;
    @InitView(R.id.plan_reserve_fee)
    TextView plan_reserve_fee;
    @InitView(R.id.reserve_beans)
    TextView reserve_beans;
    @InitView(R.id.reserve_lot_name)
    TextView reserve_lot_name;
    @InitView(R.id.linear_taobao)
    LinearLayout linear_taobao;
    @InitView(R.id.linear_weixin)
    LinearLayout linear_weixin;
    //支付类型
    String payChannel;
    /**
     * Message codes for handleMessage, posted by checkSpaceTread and reserveTread.
     */
    private static final int RESERVEABLE = 1;
    private static final int RESERVED = 2;
    private static final int GET_PAY_INFO_SUCCESS = 3;
    private static final int GET_PAY_INFO_FAIL = 4;
    Toast toast;
    Handler handler;
    SpfManager spfManager;
    Map<String, String> userMap;
    /**
     * Holds the saved reservation. showMsg writes the payment result back to it after a successful
     * payment.
     */
    SharedPreferences reservedSPF;
    //Gson转化对象
    Gson gson = new Gson();
    //接收传递的Bundle
    ParkingInfo selectedParking = null;
    //预约时间
    String reservedTime;
    //预约信息
    HashMap<String, String> reservedInfo = null;
    // 用于获得当前时间
    final Calendar c = Calendar.getInstance();
    /**
     * Initial hour and minute for the next time picker. The choose methods set them from the
     * current text before the dialog is rebuilt.
     */
    int mHour;
    int mMinute;
    //用于区分是设置开始时间还是结束时间
    boolean isChooseStartTime = false;
    /**
     * At most one of the two flags is true; the picker listener uses it to decide which time it is
     * setting. Each flag is cleared once used, so a stray later callback does nothing.
     */
    boolean isChooseEndTime = false;
    private CustomTimePickerDialog timePickerDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views must be injected before any use, and initSPF must run before
        // setView because previewFee reads the user id. selectedParking must also be parsed before
        // setView, which reads its id and address. The intent must carry a "selectedParking" JSON
        // string.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reserve_layout);
        ViewInject.processAnnotation(this);
        payChannel = TAOBAO_PAY;
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        handler = new Handler(this);
        initSPF();
        //收到bundle
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        selectedParking = gson.fromJson(bundle.getString("selectedParking"), ParkingInfo.class);
        setView();
        timePicker();

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void chooseStartTime(View view) {
        isChooseStartTime = true;
        isChooseEndTime = false;
        // Parses the shown "H:MM" text so the picker opens on the current start time. The dialog
        // is rebuilt because its initial time is fixed when it is constructed.
        mHour = Integer.parseInt(text_start_time.getText().toString().split("[:]")[0]);
        mMinute = Integer.parseInt(text_start_time.getText().toString().split("[:]")[1]);
        timePicker();
        timePickerDialog.show();
    }

    public void chooseEndTime(View view) {
        isChooseEndTime = true;
        isChooseStartTime = false;
        mHour = Integer.parseInt(text_end_time.getText().toString().split("[:]")[0]);
        mMinute = Integer.parseInt(text_end_time.getText().toString().split("[:]")[1]);
        timePicker();
        timePickerDialog.show();
    }

    private void timePicker() {
        timePickerDialog = new CustomTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                //获得开始时间
                if (isChooseStartTime) {
                    isChooseStartTime = false;
                    setStartTime(hourOfDay, minute);
                }

                if (isChooseEndTime) {
                    isChooseEndTime = false;
                    // A picked 0:00 end becomes 24:00, so midnight counts as the end of the same
                    // day and is not earlier than any start time.
                    if (hourOfDay == 0 && minute == 0) {
                        hourOfDay = 24;
                    }
                    setEndTime(hourOfDay, minute);
                }

            }
        }
                // 设置初始时间
                , mHour, mMinute
                // true表示采用24小时制
                , true);
    }

    /**
     * 设置结束时间，结束时间不可早于开始时间
     *
     * @param hourOfDay
     * @param minute
     */
    private void setEndTime(int hourOfDay, int minute) {
        // The end is compared with the current start. For start 14:30 and end 16:00, hourDiff is 2
        // and minuteDiff is -30. The borrow below turns these into 1 and 1, so the window is
        // accepted and shown as "1.5h".
        int hourDiff = hourOfDay - Integer.valueOf(text_start_time.getText().toString().split(":")[0]);
        int minuteDiff = minute - Integer.valueOf(text_start_time.getText().toString().split(":")[1]);
        Log.v("timeDetail",hourDiff+" "+minuteDiff+" "+hourOfDay+" "+minute);
        if (minuteDiff < 0) {
            hourDiff = hourDiff -1;
            minuteDiff = minuteDiff +31;
        }
        // An end equal to or before the start is rejected; for example, start 14:30 with end 14:30
        // gives 0 and 0. The end text is then left unchanged.
        if (hourDiff < 0 || (hourDiff ==0 && minuteDiff <= 0)) {
            Tools.showToast(getResources().getString(R.string.timeError), toast);
        } else {
            //设置结束时间并计算总时长
            text_end_time.setText(hourOfDay + ":" + String.format("%02d", minute));
            // Durations are shown in half hours only: any nonzero minute difference adds ".5" to
            // the whole hours.
            if (minuteDiff == 0) {
                total_time.setText(hourDiff + "h");
            } else {
                total_time.setText(hourDiff + ".5h");
            }
            if (selectedParking != null) {
                //预览费用
                reservedTime = text_start_time.getText().toString() + "-" + text_end_time.getText().toString();
                previewFee(reservedTime);
            }
        }
    }

    /**
     * 设置开始时间
     *
     * @param hourOfDay
     * @param minute
     */

    private void setStartTime(int hourOfDay, int minute) {
        // Compared against the existing end. For example, with end 16:00 and a new start of 15:30,
        // hourDiff is 1 and minuteDiff is -30.
        int hourDiff = Integer.valueOf(text_end_time.getText().toString().split(":")[0]) - hourOfDay;
        int minuteDiff = Integer.valueOf(text_end_time.getText().toString().split(":")[1]) - minute;
        Log.v("timeDetail",hourDiff+" "+minuteDiff+" "+hourOfDay+" "+minute);
        //预约时间在当前时间之后
        Calendar now = Calendar.getInstance();
        // Both times are turned into minutes since midnight, so a start at or before the current
        // minute is refused and nothing changes.
        if (hourOfDay * 60 + minute <= now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) {
            Tools.showToast(this.getResources().getString(R.string.reserveEarly), toast);
        } else {
            //如果选择的开始时间不早于结束时间，将结束时间设为开始时间+1，计算总价
            if (minuteDiff < 0) {
                hourDiff = hourDiff -1;
            }

            // This branch runs only when at least one whole hour remains before the current end
            // after the borrow. Only the start text changes here; the end is kept.
            if (hourDiff >= 0 && hourDiff != 0) {
                text_start_time.setText(hourOfDay + ":" + String.format("%02d", minute));
                if (minuteDiff == 0) {
                    total_time.setText(hourDiff + "h");
                } else {
                    total_time.setText(hourDiff + ".5h");
                }
                if (selectedParking != null) {
                    setTotalTime();
                    reservedTime = text_start_time.getText().toString() + "-" + text_end_time.getText().toString();
                    previewFee(reservedTime);
                }
            } else {
                // In the example above, the borrow leaves hourDiff at 0, so the end is moved to
                // one hour after the new start (16:30). A start after 22:xx instead gets an end of
                // 24:00, so the end never goes past midnight.
                text_start_time.setText(hourOfDay + ":" + String.format("%02d", minute));
                if (hourOfDay > 22) {
                    text_end_time.setText(24 + ":" + String.format("%02d", 0));
                } else {
                    text_end_time.setText(hourOfDay + 1 + ":" + String.format("%02d", minute));
                }
                setTotalTime();
                reservedTime = text_start_time.getText().toString() + "-" + text_end_time.getText().toString();
                //预览费用
                previewFee(reservedTime);
            }
        }
    }

    /**
     * 计算预约总时长
     */
    private void setTotalTime() {
        // Recomputes the duration from both text fields. For 14:30 to 16:00, 16-14=2 and 0-30=-30,
        // so one hour is borrowed and "1.5h" is shown.
        int hourDiff = Integer.parseInt(text_end_time.getText().toString().split("[:]")[0]) - Integer.parseInt(text_start_time.getText().toString().split("[:]")[0]);
        int minuteDiff = Integer.parseInt(text_end_time.getText().toString().split("[:]")[1]) - Integer.parseInt(text_start_time.getText().toString().split("[:]")[1]);
        if (minuteDiff < 0) {
            hourDiff = hourDiff -1;
        }
        if (minuteDiff == 0) {
            total_time.setText(hourDiff + "h");
        } else {
            total_time.setText(hourDiff + ".5h");
        }

    }

    /**
     * 预览费用
     *
     * @param reservedTime
     */
    private void previewFee(String reservedTime) {
        //预览费用
        String Url = getResources().getString(R.string.previewFee);
        //url
        Url = String.format(Url, selectedParking.id, reservedTime, userMap.get("id"));
        // The fee template gets the lot id, the "start-end" string and the user id. The request
        // runs through getInfoAsyncTask, and onPostExecute updates the labels on the main thread.
        Log.v("previewFee-->", Url);
        //请求在后台线程进行，返回后显示费用
        new getInfoAsyncTask() {
            @Override
            protected void onPostExecute(JSONObject obj) {
                try {
                    // The result must contain finalFee, planFee, usedBeans and reserveFee. A
                    // missing key or any other exception while reading it shows the network error
                    // toast instead of fees.
                    final_fee.setText("¥" + obj.getString("finalFee"));
                    plan_fee.setText(getResources().getString(R.string.planFee) + " ¥" + obj.getInt("planFee"));
                    reserve_beans.setText("全民豆抵扣：" + obj.getString("usedBeans") + "元/" + obj.getString("usedBeans") + "颗");
                    int reserveFee = obj.getInt("reserveFee");
                    // A zero reservation fee clears the label instead of showing 0.
                    if (reserveFee == 0) {
                        plan_reserve_fee.setText("");
                    } else {
                        plan_reserve_fee.setText("(预约费:" + reserveFee + "元)");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Tools.showToast(getResources().getString(R.string.net_error), toast);
                }
            }
        }.execute(Url);

    }

    /**
     * 初始化SharedPreferences
     */
    public void initSPF() {
        //初始化用户信息
        spfManager = new SpfManager(getApplicationContext());
        // getAll copies every stored entry. The "id" entry is the user id used in the fee and
        // booking URLs.
        SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
        userMap = (Map<String, String>) spf.getAll();
        reservedSPF = spfManager.getPref(spfManager.RESERVEDINFO);
        // Starts as whatever reservation is already stored; saveReservedInfo replaces it after a
        // successful availability check.
        reservedInfo = (HashMap) reservedSPF.getAll();

    }

    /**
     * 初始化View
     */
    private void setView() {
        // Rounds the current time up to the next half hour for the default start. At 14:10 the
        // start is 14:30 and the end 15:30; at 14:40 the start is 15:00 and the end 16:00.
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        if (c.get(Calendar.MINUTE) >= 30) {
            mHour = mHour + 1;
            mMinute = 0;
        } else {
            mMinute = 30;
        }

        text_start_time.setText(mHour + ":" + String.format("%02d", mMinute));
        // A 23:30 start would give 24:30, so the end is capped at 24:00 instead.
        if (mHour == 23) {
            text_end_time.setText(24 + ":" + String.format("%02d", 0));
        } else {
            text_end_time.setText(mHour + 1 + ":" + String.format("%02d", mMinute));
        }
        setTotalTime();
        reservedTime = text_start_time.getText().toString() + "-" + text_end_time.getText().toString();
        previewFee(reservedTime);
        reserve_lot_name.setText(selectedParking.address + "\n" + selectedParking.lotName);

    }

    /**
     * Click handler for the two payment rows. The selected row turns white and the other black.
     * onCreate defaults the channel to TAOBAO_PAY, and reserveTread reads the value when it runs.
     */
    public void payChannel(View view) {
        switch (view.getId()) {
            case R.id.linear_taobao:
                linear_taobao.setBackgroundColor(Color.WHITE);
                linear_weixin.setBackgroundColor(Color.BLACK);
                payChannel = TAOBAO_PAY;
                break;
            case R.id.linear_weixin:
                linear_taobao.setBackgroundColor(Color.BLACK);
                linear_weixin.setBackgroundColor(Color.WHITE);
                payChannel = WEIXIN_PAY;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread. Returning false lets the Handler's own handleMessage run as
        // well.
        switch (msg.what) {
            case RESERVEABLE:
                Tools.showToast(getResources().getString(R.string.reserveable), toast);
                // The server has accepted the booking, so fetching payment data starts on another
                // thread because it does blocking network I/O.
                new Thread(new reserveTread()).start();
                break;
            // Sent when the check response has success=false; the screen closes after the toast.
            case RESERVED:
                Tools.showToast(this.getResources().getString(R.string.reserved), toast);
                finish();
                break;
            case GET_PAY_INFO_SUCCESS:
                Intent intent = new Intent();
                String packageName = getPackageName();
                // Starts the payment screen by explicit component name. The charge JSON from
                // reserveTread goes in as a string extra, and the result returns to
                // onActivityResult under REQUEST_CODE_PAYMENT.
                ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
                intent.setComponent(componentName);
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", (String) msg.obj);
                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                break;
            case GET_PAY_INFO_FAIL:
                // Payment data could not be fetched, so the server is told the payment failed for
                // the saved reservation code.
                notifyPayStatus(PAY_FAILURE);
                Tools.showToast(getResources().getString(R.string.getPayInfoFile), toast);
                break;
        }
        return false;
    }

    public void reserve(View view) {
        /**
         * 连续点击时候可能会存在两条订单，点击时检查一下可否预约
         */
        if (Tools.isFastDoubleClick()) {
        } else {
            // The check does blocking network I/O, so it runs off the main thread; a click the
            // guard flags as a fast repeat starts nothing.
            new Thread(new checkSpaceTread()).start();
        }
    }

    /**
     * 保存预约信息
     */
    private void saveReservedInfo(JSONObject reserve) throws JSONException {
        // Builds a new in-memory map from the server reservation. It is stored in preferences only
        // after a successful payment, in showMsg. The "code" entry is what the payment and notify
        // URLs use.
        reservedInfo = new HashMap<>();
        reservedInfo.put("lotName", selectedParking.lotName);
        reservedInfo.put("dLat", selectedParking.lat);
        reservedInfo.put("dLon", selectedParking.lon);
        reservedInfo.put("address", selectedParking.address);
        // reservedTime has the form "H:MM-H:MM"; the part before '-' is the start and the part
        // after it is the end.
        reservedInfo.put("startTime", reserve.get("reservedTime").toString().split("[-]")[0]);
        reservedInfo.put("endTime", reserve.get("reservedTime").toString().split("[-]")[1]);
        reservedInfo.put("code", reserve.getString("code"));
        reservedInfo.put("reserveTime", reserve.getString("reservedTime"));
        reservedInfo.put("status", reserve.getString("status"));
        reservedInfo.put("payStatus", reserve.getString("payStatus"));
        reservedInfo.put("totalTime", getTotalTime(reserve.getString("reservedTime")));
    }

    private String getTotalTime(String reservedTime) {
        // The first split on ':' gives the start hour, since it is the text before the first
        // colon. For "14:30-16:00" the values are 16-14=2 and 0-30=-30, the borrow gives 1, and
        // the result is "1.5h".
        int hourDiff = Integer.parseInt(reservedTime.split("[-]")[1].split("[:]")[0]) - Integer.parseInt(reservedTime.split("[:]")[0]);
        int minuteDiff = Integer.parseInt(reservedTime.split("[-]")[1].split("[:]")[1]) - Integer.parseInt(reservedTime.split("[-]")[0].split("[:]")[1]);
        if(minuteDiff < 0){
            hourDiff = hourDiff -1;
        }
        if (minuteDiff == 0) {
            return hourDiff + "h";
        } else {
            return hourDiff + ".5h";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The payment screen returns its outcome in the pay_result, error_msg and
                // extra_msg extras; showMsg treats only a bare "success" as paid.
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                showMsg(result, errorMsg, extraMsg);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel goes through showMsg as a non-"success" title, so it is reported as a
                // payment failure.
                showMsg("User canceled", "", "");
            }
        }
    }

    /**
     * 预约时间前30分种提醒
     */
    public void setAccessNotification() {
        // The alarm fires 30 minutes before the start. A start of 15:30 gives 15:00, and 15:00
        // gives 14:30 by moving back one hour.
        String[] startTime = reservedInfo.get("startTime").split("[:]");
        int hourOfDay = Integer.parseInt(startTime[0]);
        int minute = 0;
        if (Integer.parseInt(startTime[1]) == 30) {
            minute = 0;
        } else {
            minute = 30;
            hourOfDay = hourOfDay - 1;
        }
        Log.v("notification time-->", hourOfDay + "  " + minute);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Only the hour and minute are replaced, so the alarm is set for today with the current
        // seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        Intent intent1 = new Intent(this, AlertAccessReceiver.class);
        // The fixed request code and FLAG_UPDATE_CURRENT make every call reuse the same
        // PendingIntent. A later reservation therefore replaces the pending alarm instead of
        // adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    public void notifyPayStatus(int status) {
        // The status picks the success or failure URL template, and the saved reservation code is
        // inserted into it. The request is sent and no override here handles the response.
        String Url = "";
        if (status == PAY_SUCCESS) {
            Url = getResources().getString(R.string.notifySuccess);
        } else if (status == PAY_FAILURE) {
            Url = getResources().getString(R.string.notifyFailure);
        }
        Url = String.format(Url, reservedInfo.get("code"));
        Log.v("notifyPayStatus-->", Url);
        new getInfoAsyncTask().execute(Url);

    }

    public void showMsg(String title, String msg1, String msg2) {

        String str = title;
        // Extra text is appended only when both messages are non-null. A non-empty error or extra
        // message makes str differ from "success", so the payment is then handled as failed.
        if (null != msg1 && null != msg2) {
            if (msg1.length() != 0) {
                str += "\n" + msg1;
            }
            if (msg2.length() != 0) {
                str += "\n" + msg2;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", null);

        // On success the server is told, payStatus "2" is written into the map, the map is saved
        // and the reminder alarm is set. The dialog's OK button then closes this screen and opens
        // ConfirmActivity with the same parking JSON.
        if (str.equals("success")) {
            notifyPayStatus(PAY_SUCCESS);
            reservedInfo.put("payStatus", "2");
            spfManager.setPref(reservedSPF, reservedInfo);
            setAccessNotification();
            builder.setMessage(R.string.paySuccess);
            // Replaces the plain OK button set above, which only dismisses the dialog, as it still
            // does on failure.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    Intent i = new Intent(ReserveActivity.this, ConfirmActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("selectedParking", gson.toJson(selectedParking));
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });
        } else {
            // The failure path also records a "payFailure" analytics event.
            notifyPayStatus(PAY_FAILURE);
            MobclickAgent.onEvent(this, "payFailure");
            builder.setMessage(R.string.payFailure);
        }
        builder.setTitle(R.string.reminder);
        builder.create().show();

    }

    /**
     * 检查是否可以预约
     */
    class checkSpaceTread implements Runnable {

        @Override
        public void run() {
            //预约
            String Url = getResources().getString(R.string.reserve);
            //url
            Url = String.format(Url, userMap.get("id"), selectedParking.id, text_start_time.getText(), text_end_time.getText());
            Log.v("checkUrl-->", Url);
            try {
                //生成URL
                URL checkUrl = new URL(Url);
                //打开链接
                HttpURLConnection connection = (HttpURLConnection) checkUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                //解析数据
                String result = "";
                JSONObject obj = null;

                //连接成功后取出输入流转换成字符串
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    String temp;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((temp = bufferedReader.readLine()) != null) {
                        result += temp;
                    }
                    bufferedReader.close();
                    obj = new JSONObject(result);
                    Log.v("obj-->", obj.toString());
                }
                if (obj != null) {
                    boolean success = obj.getBoolean("success");
                    if (success) {
                        JSONObject reserve = obj.getJSONObject("reservation");
                        // Saving must happen before the message is posted, because reserveTread
                        // reads the reservation code from reservedInfo.
                        saveReservedInfo(reserve);
                        handler.sendEmptyMessage(RESERVEABLE);
                    } else {
                        handler.sendEmptyMessage(RESERVED);
                    }

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 获取支付信息
     */
    class reserveTread implements Runnable {

        @Override
        public void run() {

            //支付
            String Url = String.format(ReserveActivity.this.getResources().getString(R.string.pay), reservedInfo.get("code"), payChannel);
            try {
                //生成URL
                URL reserveUrl = new URL(Url);
                //打开链接
                HttpURLConnection connection = (HttpURLConnection) reserveUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                //解析数据
                String result = "";
                //连接成功后取出输入流转换成字符串
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                    String temp;
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((temp = bufferedReader.readLine()) != null) {
                        result += temp;
                    }
                    bufferedReader.close();
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // The charge object is passed on as its JSON string, which handleMessage
                        // forwards to the payment screen unchanged.
                        result = jsonObject.get("charge").toString();
                        Message message = new Message();
                        message.what = GET_PAY_INFO_SUCCESS;
                        message.obj = result;
                        handler.sendMessage(message);
                    } else {
                        /**
                         * 获取不到Ping++支付信息的情况
                         */
                        handler.sendEmptyMessage(GET_PAY_INFO_FAIL);
                    }
                } else {
                    // A non-200 status, an I/O error or a JSON error all post GET_PAY_INFO_FAIL; a
                    // malformed URL is only logged.
                    handler.sendEmptyMessage(GET_PAY_INFO_FAIL);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(GET_PAY_INFO_FAIL);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(GET_PAY_INFO_FAIL);
            }
        }

    }

}
