/*
 * Runs a phone-number signup screen in three network steps: fetch a verification code, register,
 * then verify the account with that code. Each step runs on a new worker thread that reads the
 * shared fields telContent and checkCodeContent, writes status text through setMessage and
 * setVCode, and reports its outcome as a message code to a Handler bound to the UI thread.
 * handleMessage chains the steps: a successful registration starts verification, and a successful
 * verification saves the account and shows a dialog whose button finishes the activity. The code
 * mode starts as remote, where the server's code is shown and must be typed back, and switches to
 * SMS mode with a 30-second refresh countdown when reading the code response throws a
 * JSONException.
 */
package com.pelrovo.tutu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;

/**
 * The DialogInterface.OnClickListener role serves the signup-done dialog; the terms dialog in
 * clause uses its own listener.
 */
public class SignupActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback, DialogInterface.OnClickListener {

    /*
     * 验证码倒计时刷新
     */
    private static final int COUNTDOWN_TICK = 0;
    @InitView(R.id.signup_text_inform)
    TextView text_inform;
    @InitView(R.id.signup_btn_signup)
    Button btnSignup;
    @InitView(R.id.signup_text_code)
    TextView text_code;
    @InitView(R.id.signup_edit_password)
    EditText edit_password;
    @InitView(R.id.signup_edit_user)
    EditText edit_user;
    @InitView(R.id.readClause)
    Button readClause;
    @InitView(R.id.signup_clear_account)
    ImageButton btnClearAccount;
    @InitView(R.id.text_login)
    TextView textLogin;
    /*
     * 使用验证码类型
     */
    private static final int USE_REMOTE_VCODE = 30;
    /**
     * The two mode values also travel as Handler message codes (msg.what), so they must stay
     * distinct from COUNTDOWN_TICK and the 10/11, 20/21 and 40/41 result codes handled in the same
     * switch.
     */
    private static final int USE_SMS_VCODE = 31;
    /*
     * 倒计时请求验证码的重复时间
     */
    private static final int REFRESH_INTERVAL_SECONDS = 30;
    /*
     * 输入的帐号
     */
    String telContent;
    /*
     * 自身变量
     */
    String checkCodeContent;
    /**
     * Built in onCreate on the UI thread with this activity as callback, so sendEmptyMessage calls
     * from worker threads end in handleMessage on the UI thread.
     */
    private Handler handler;
    /**
     * Holds USE_REMOTE_VCODE or USE_SMS_VCODE; it decides both when refreshCheckCode may fetch and
     * how strictly isCheckCodeValidate checks the typed code.
     */
    private int vcodeType;
    /*
     * SMS 验证码倒计时相关
     */
    private boolean isWaitToRefreshVCode;
    /**
     * Seconds left in the SMS countdown, set to REFRESH_INTERVAL_SECONDS and decremented once per
     * COUNTDOWN_TICK.
     */
    private int time;
    /**
     * Kept so onDestroy can cancel a running countdown; changeVCodeSum sets it back to null when
     * the countdown ends.
     */
    private WaitToRefreshTask waitToRefreshTask;
    /*
     * 注册结果的处理
     */
    private final static int SIGN_UP_FAIL = 10;
    private final static int SIGN_UP_OK = 11;
    /*
     * 获取验证码结果的处理
     */
    private final static int GET_VCODE_FAIL = 20;
    private final static int GET_VCODE_OK = 21;
    /*
     * 验证结果的处理
     */
    private final static int VERIFY_FAILED = 40;
    private final static int VERIFY_OK = 41;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // Runs after setContentView and before any listener is attached, since the @InitView
        // fields are used right below.
        ViewInject.processAnnotation(this);
        isWaitToRefreshVCode = false;
        vcodeType = USE_REMOTE_VCODE;
        handler = new Handler(this);
        text_code.setOnClickListener(this);    // 点击文本框，重新请求验证码
        btnSignup.setOnClickListener(this);// 提交按钮的点击监听
        readClause.setOnClickListener(this);
        btnClearAccount.setOnClickListener(this);
        textLogin.setOnClickListener(this);
        // No code is fetched at start; the user must tap text_code, which routes to
        // refreshCheckCode.
        initVCode();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
    }

    public void onPause() {
        super.onPause();
        // Paired with the MobclickAgent.onResume call so each visible period of this screen is
        // counted.
        MobclickAgent.onPause(this);
    }


    @Override
    public void onClick(View v) {
        // text_login only closes this screen, so the user returns to the activity beneath it in
        // the task.
        switch (v.getId()) {
            case R.id.signup_clear_account:
                clearAccount();
                break;
            case R.id.signup_text_code:
                refreshCheckCode();
                break;
            case R.id.readClause:
                clause(v);
                break;
            case R.id.signup_btn_signup:
                signUp();
                break;
            case R.id.text_login:
                finish();
                break;
        }
    }

    public void clearAccount() {
        edit_user.setText("");
    }

    /**
     * Called only after SIGN_UP_OK; edit_password is read as the verification code, which is what
     * the verify request sends.
     */
    public void verifyAccount() {
        telContent = edit_user.getText().toString();
        checkCodeContent = edit_password.getText().toString();
        new Thread(new VerifyThread()).start();
    }

    /**
     * The inputs are copied on the UI thread before the worker starts, and each tap starts a
     * separate thread.
     */
    public void signUp() {
        telContent = edit_user.getText().toString();
        checkCodeContent = edit_password.getText().toString();
        new Thread(new SignupThread()).start();
    }

    // 初始化验证码 view
    private void initVCode() {
        text_code.setText(R.string.click_to_refresh);
    }

    /**
     * Example: in remote mode every tap fetches a code; in SMS mode with no countdown running, a
     * tap sets the flag, resets time to 30 and fetches; in SMS mode during a countdown neither
     * branch matches and the tap is ignored.
     */
    private void refreshCheckCode() {
        telContent = edit_user.getText().toString();
        if (!isWaitToRefreshVCode && vcodeType == USE_SMS_VCODE) {
            isWaitToRefreshVCode = true;
            time = REFRESH_INTERVAL_SECONDS;
            new Thread(new GetVCodeThread()).start();
        } else if (vcodeType == USE_REMOTE_VCODE) {
            new Thread(new GetVCodeThread()).start();
        }
    }

    /**
     * Runs on worker threads. Empty input fails in both modes; in remote mode the input must equal
     * the text shown in text_code, e.g. shown "4821" accepts only "4821"; in SMS mode any
     * non-empty input passes. On failure the callers then post signup_checkcode_invalidate, which
     * is queued after code_error and replaces it.
     */
    public boolean isCheckCodeValidate(String checkCode) {
        boolean valid;
        if (checkCode.equals("")
                || (vcodeType == USE_REMOTE_VCODE && !text_code.getText().toString().equals(checkCode))) {
            setMessage(getResources().getString(R.string.code_error));
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        // Returning false for an unknown code lets the Handler fall back to its own handleMessage,
        // as the Handler.Callback contract allows.
        switch (msg.what) {
            case COUNTDOWN_TICK:
                changeVCodeSum();
                break;
            case USE_REMOTE_VCODE:
                //设置验证码类型
                vcodeType = USE_REMOTE_VCODE;
                break;
            case SIGN_UP_OK:
                // Registration success leads straight into verification with the same inputs.
                verifyAccount();
                break;
            case SIGN_UP_FAIL:
                // Putting the prompt back into text_code means that in remote mode the old code is
                // no longer shown, so isCheckCodeValidate fails until a new code is fetched.
                initVCode();
                break;
            case USE_SMS_VCODE:
                vcodeType = USE_SMS_VCODE;
                // Starts the 30-second countdown that blocks further SMS requests.
                useSMSVCode();
                break;
            case VERIFY_OK:
                returnToLoginActivity();
                break;
            case VERIFY_FAILED:
                // The worker has already posted its failure text, so nothing else changes.
                break;
            case GET_VCODE_OK:
                // Clearing the flag lets an SMS-mode tap request again at once.
                isWaitToRefreshVCode = false;
                break;
            case GET_VCODE_FAIL:
                // 没有发出短信就没有倒计时，允许再次刷新
                isWaitToRefreshVCode = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Stores only the account under the USERINFO preferences through a one-entry map, then shows a
     * dialog whose title and message are both signup_done; its positive button calls this
     * activity's dialog onClick, which finishes it.
     */
    private void returnToLoginActivity() {
        SpfManager spfManager = new SpfManager(getApplicationContext());
        SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
        HashMap<String, String> map = new HashMap<>();
        map.put("account", telContent);
        spfManager.setPref(spf, map);
        new AlertDialog.Builder(this).setTitle(R.string.signup_done)
                .setMessage(R.string.signup_done).setPositiveButton(R.string.textview_ensure, this).show();
    }

    /**
     * Trace from time 30: the first tick shows the refresh label with "(29)", the thirtieth shows
     * "(0)", and the thirty-first restores the prompt and clears the flag, after which the timer
     * cancels itself on its next run.
     */
    private void changeVCodeSum() {
        //验证码倒计时
        if (time > 0) {
            time--;
            setVCode(this.getResources().getString(R.string.refresh_vcode) + "(" + time + ")");
        } else {
            setVCode(getResources().getString(R.string.click_to_refresh));
            waitToRefreshTask = null;
            isWaitToRefreshVCode = false;
        }
    }

    /**
     * 获取验证码线程类
     */
    class GetVCodeThread implements Runnable {

        @Override
        public void run() {
            // The phone number is checked before any network access; an invalid one reports
            // GET_VCODE_FAIL so the wait flag is cleared.
            if (Tools.isPhoneNumber(telContent)) {
                setMessage(getResources().getString(R.string.signup_message_get_vcode));
                JSONObject uObject;
                try {
                    // The loginGetVCode template takes the phone number as its only format
                    // argument.
                    URL getVCode = new URL(String.format(getResources().getString(R.string.loginGetVCode), telContent));
                    HttpURLConnection getVCodeConnection = (HttpURLConnection) getVCode.openConnection();
                    getVCodeConnection.setConnectTimeout(5000);
                    getVCodeConnection.setReadTimeout(10000);
                    int responseCode = getVCodeConnection.getResponseCode();
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        // Lines are joined without separators, which leaves JSON content intact.
                        String result = "";
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getVCodeConnection.getInputStream()));
                        String temp;
                        while (true) {
                            temp = bufferedReader.readLine();
                            if (temp != null) {
                                result += temp;
                            } else {
                                break;
                            }
                        }
                        bufferedReader.close();
                        uObject = new JSONObject(result);
                    } else {
                        uObject = null;
                        setMessage(getResources().getString(R.string.login_message_server_error));
                    }
                    // uObject is null only after a non-200 response.
                    if (uObject != null) {
                        // getBoolean and getString throw JSONException when a key is missing or
                        // has the wrong type, which sends the flow to the SMS branch below.
                        if (uObject.getBoolean("success")) {
                            // In remote mode this shown code is the value isCheckCodeValidate
                            // compares the typed code against.
                            setVCode(uObject.getString("code"));
                            setMessage(getResources().getString(R.string.get_vcode_ok));
                            handler.sendEmptyMessage(GET_VCODE_OK);
                        } else {
                            handler.sendEmptyMessage(GET_VCODE_FAIL);
                            setMessage(uObject.getString("message"));
                        }
                    } else {
                        handler.sendEmptyMessage(GET_VCODE_FAIL);
                        setMessage(getResources().getString(R.string.net_error));
                    }

                } catch (JSONException e) {
                    // A body that is not the expected JSON is taken to mean an SMS was sent; no
                    // GET_VCODE_OK follows, so the wait flag set by useSMSVCode stays true until
                    // the countdown ends.
                    setMessage(getResources().getString(R.string.sms_has_sent));
                    handler.sendEmptyMessage(USE_SMS_VCODE);
                } catch (Exception e) {
                    handler.sendEmptyMessage(GET_VCODE_FAIL);
                    setMessage(getResources().getString(R.string.net_error));
                }
            } else {
                handler.sendEmptyMessage(GET_VCODE_FAIL);
                setMessage(getResources().getString(R.string.phone_error));
            }
        }

    }

    /**
     * 注册线程类
     */
    class SignupThread implements Runnable {

        @Override
        public void run() {
            // When the phone or the code check fails, only a message is shown and no handler
            // message is sent, so no state changes.
            if (Tools.isPhoneNumber(telContent)) {
                if (isCheckCodeValidate(checkCodeContent)) {
                    try {
                        // Fills the register template with the phone number twice, three empty
                        // strings, the entered code and "1", in that order; the template's
                        // placeholders must match this order.
                        URL addUserUrl = new URL(String.format(getResources().getString(R.string.register), telContent, telContent,
                                "", "", "", checkCodeContent, "1"));
                        HttpURLConnection addUserConnection = (HttpURLConnection) addUserUrl.openConnection();
                        addUserConnection.setConnectTimeout(5 * 1000);
                        addUserConnection.setReadTimeout(10 * 1000);
                        addUserConnection.setRequestProperty("Content-type",
                                "application/x-www-form-urlencoded;charset=utf-8");

                        int responseCode = addUserConnection.getResponseCode();
                        JSONObject uObject;
                        if (HttpURLConnection.HTTP_OK == responseCode) {
                            String temp = "";
                            String result = "";
                            BufferedReader reader = new BufferedReader(new InputStreamReader(addUserConnection.getInputStream()));
                            while (true) {
                                temp = reader.readLine();
                                if (temp != null) {
                                    result += temp;
                                } else {
                                    break;
                                }
                            }
                            reader.close();
                            uObject = new JSONObject(result);
                            // optBoolean yields false when "success" is absent, so a missing key
                            // counts as failure, and optString yields "" for a missing message,
                            // which triggers the signup_failed fallback.
                            if (uObject.optBoolean("success")) {
                                setMessage(getResources().getString(R.string.signup_done));
                                handler.sendEmptyMessage(SIGN_UP_OK);
                            } else {
                                String message = uObject.optString("message");
                                if ("".equals(message)) {
                                    message = getResources().getString(R.string.signup_failed);
                                }
                                setMessage(message);
                                handler.sendEmptyMessage(SIGN_UP_FAIL);
                            }
                        } else {
                            // A non-200 response is still read and parsed for a server message;
                            // any exception thrown while reading or parsing falls to the catch
                            // below.
                            String temp = "";
                            String result = "";
                            BufferedReader reader = new BufferedReader(new InputStreamReader(addUserConnection.getInputStream()));
                            while (true) {
                                temp = reader.readLine();
                                if (temp != null) {
                                    result += temp;
                                } else {
                                    break;
                                }
                            }
                            reader.close();
                            uObject = new JSONObject(result);
                            String message = uObject.optString("message");
                            if ("".equals(message)) {
                                message = getResources().getString(R.string.signup_failed);
                            }
                            setMessage(message);
                            handler.sendEmptyMessage(SIGN_UP_FAIL);
                        }
                    } catch (Exception e) {
                        // Every exception ends as SIGN_UP_FAIL with the generic network message.
                        handler.sendEmptyMessage(SIGN_UP_FAIL);
                        setMessage(getResources().getString(R.string.net_error));
                    }
                } else {
                    setMessage(getResources().getString(R.string.signup_checkcode_invalidate));
                }
            } else {
                setMessage(getResources().getString(R.string.signup_tel_invalidate));
            }

        }

    }

    /**
     * 获取sms验证码后的倒计时任务，每秒发送一次刷新消息
     */
    class WaitToRefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * doInBackground only schedules the Timer and returns. The Timer runs on its own thread
         * beyond the task, so it stops only when isWaitToRefreshVCode is false.
         */
        @Override
        protected Void doInBackground(Void... params) {
            final Timer timer = new Timer();
            // The first tick fires after 1000 ms and then every 1000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isWaitToRefreshVCode) {
                        handler.sendEmptyMessage(COUNTDOWN_TICK);
                    } else {
                        // Once the flag is false, this stops the Timer and cancels this TimerTask.
                        timer.cancel();
                        cancel();
                    }
                }
            }, 1000, 1000);
            return null;
        }
    }

    void useSMSVCode() {
        // The flag is set before execute so the first timer run sees it true and sends a tick.
        isWaitToRefreshVCode = true;
        time = REFRESH_INTERVAL_SECONDS;
        waitToRefreshTask = new WaitToRefreshTask();
        waitToRefreshTask.execute();
    }

    /**
     * Worker threads call this; runOnUiThread posts the update to the UI thread, or runs it at
     * once when already on it.
     */
    void setMessage(final String content) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                text_inform.setText(content);
            }
        });
    }

    void setVCode(final String VCode) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                text_code.setText(VCode);
            }
        });
    }

    //点击阅读使用条款
    public void clause(View view) {
        // Shows the clause_layout terms view; the agree button's listener is empty because an
        // AlertDialog button dismisses the dialog by itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.useClause));
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.clause_layout, null);
        builder.setView(layout);
        builder.setPositiveButton(R.string.textview_agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag makes the next timer run cancel the Timer, which cancelling the
        // AsyncTask does not stop.
        if (waitToRefreshTask != null) {
            waitToRefreshTask.cancel(true);
            isWaitToRefreshVCode = false;
        }
        super.onDestroy();
    }

    /**
     * 验证线程类
     */
    class VerifyThread implements Runnable {

        @Override
        public void run() {
            // Same checks as SignupThread, so a failed check shows a message without sending a
            // handler message.
            if (Tools.isPhoneNumber(telContent)) {
                if (isCheckCodeValidate(checkCodeContent)) {
                    setMessage(getResources().getString(R.string.updating));
                    try {
                        // The registerVerifyByVCode template takes the phone number and the
                        // entered code, in that order.
                        URL verifyUrl = new URL(String.format(getResources().getString(R.string.registerVerifyByVCode),
                                telContent, checkCodeContent));
                        HttpURLConnection verifyConnection = (HttpURLConnection) verifyUrl.openConnection();
                        verifyConnection.setConnectTimeout(5 * 1000);
                        verifyConnection.setReadTimeout(10 * 1000);

                        //获取响应码
                        int responseCode = verifyConnection.getResponseCode();
                        JSONObject uObject;
                        if (HttpURLConnection.HTTP_OK == responseCode) {
                            String temp = "";
                            String result = "";
                            BufferedReader reader = new BufferedReader(new InputStreamReader(verifyConnection.getInputStream()));
                            while (true) {
                                temp = reader.readLine();
                                if (temp != null) {
                                    result += temp;
                                } else {
                                    break;
                                }
                            }
                            reader.close();
                            uObject = new JSONObject(result);
                            // As in signup, a missing "success" counts as failure and a missing
                            // message falls back to verify_failed.
                            if (uObject.optBoolean("success")) {
                                setMessage(getResources().getString(R.string.verify_done));
                                handler.sendEmptyMessage(VERIFY_OK);
                            } else {
                                String message = uObject.optString("message");
                                if ("".equals(message)) {
                                    message = getResources().getString(R.string.verify_failed);
                                }
                                setMessage(message);
                                handler.sendEmptyMessage(VERIFY_FAILED);
                            }
                        } else {
                            String temp = "";
                            String result = "";
                            BufferedReader reader = new BufferedReader(new InputStreamReader(verifyConnection.getInputStream()));
                            while (true) {
                                temp = reader.readLine();
                                if (temp != null) {
                                    result += temp;
                                } else {
                                    break;
                                }
                            }
                            reader.close();
                            uObject = new JSONObject(result);
                            String message = uObject.optString("message");
                            if ("".equals(message)) {
                                message = getResources().getString(R.string.verify_failed);
                            }
                            setMessage(message);
                            handler.sendEmptyMessage(VERIFY_FAILED);
                        }
                    } catch (Exception e) {
                        // Any exception ends as VERIFY_FAILED with the generic network message.
                        handler.sendEmptyMessage(VERIFY_FAILED);
                        setMessage(getResources().getString(R.string.net_error));
                    }
                } else {
                    setMessage(getResources().getString(R.string.signup_checkcode_invalidate));
                }
            } else {
                setMessage(getResources().getString(R.string.signup_tel_invalidate));
            }
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reached from the signup-done dialog's positive button and closes the signup screen.
        finish();
    }
}
