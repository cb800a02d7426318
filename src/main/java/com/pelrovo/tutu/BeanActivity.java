/*
 * Shows the user's bean count and spins an image by an angle derived from it. onCreate starts a
 * thread that reads the user id from USERINFO prefs, fetches user info over HTTP and stores
 * "beans" in beanNum. The thread then posts LOAD_DONE to the main-thread handler, whose callback
 * runs startAnimation. On a JSON or IO error, beanNum is reset to 0 and both LOAD_DONE and
 * LOAD_FAILED are posted, so the image spins for zero and a toast appears.
 */
package com.pelrovo.tutu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.InitView;
import util.SpfManager;
import util.ViewInject;

public class BeanActivity extends ActionBarActivity implements Handler.Callback {
    /**
     * Message codes the worker thread posts to this activity's Handler.Callback.
     */
    public static final int LOAD_FAILED = 10;
    public static final int LOAD_DONE = 11;
    @InitView(R.id.beand_num)
    TextView beand_num;
    @InitView(R.id.img_revolve)
    ImageView img_revolve;
    /**
     * Written by the worker thread and read on the main thread in startAnimation after LOAD_DONE.
     */
    int beanNum;
    Handler handler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bean);
        ViewInject.processAnnotation(this);
        // Created on the main thread, so the messages are handled there and may touch views.
        handler = new Handler(this);
        beanNum = 0;
        new Thread(new getUserInfoTread()).start();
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

    public void startAnimation() {
        // The label shows the real count; the folding below only affects the angle and duration.
        beand_num.setText("" + beanNum);
        // Counts above 100 fold into 100–199, which caps the spin and its duration. Example: 250
        // becomes 150.
        if (beanNum > 100) {
            beanNum = beanNum % 100 + 100;
        }
        // Each 100 beans is one full turn, plus a fixed half turn. Example: 150 gives 540 + 180 =
        // 720 degrees, and 40 gives 144 + 180 = 324.
        int angleValue = beanNum * 360 / 100 + 180;
        img_revolve = (ImageView) (findViewById(R.id.img_revolve));
        AnimationSet animationSet = new AnimationSet(true);
        // The pivot is the view's left edge at half its height.
        RotateAnimation rotateAnimation = new RotateAnimation(0, angleValue, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Larger counts spin longer. Example: 150 gives 1000 + 3000 = 4000 ms.
        rotateAnimation.setDuration(1000 + beanNum * 20);
        // FillAfter keeps the image at its final angle when the animation ends.
        animationSet.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        img_revolve.startAnimation(animationSet);
    }


    public void back(View view) {
        this.finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_FAILED:
                Toast.makeText(this, "获取全民豆失败", Toast.LENGTH_SHORT).show();
                return true;
            case LOAD_DONE:
                startAnimation();
                return true;
        }
        // Returning false lets the Handler's own handleMessage process other codes.
        return false;
    }

    class getUserInfoTread implements Runnable {
        @Override
        public void run() {
            JSONObject uObject = null;
            try {
                SpfManager spfManager = new SpfManager(getApplicationContext());
                SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
                Map<String, String> userMap = (Map<String, String>) spf.getAll();
                // The user id comes from the "id" key in USERINFO prefs.
                String userId = userMap.get("id");
                // The "getUserinfo" template takes the user id as its only argument.
                URL getUserInfoUrl = new URL(String.format(getResources().getString(R.string.getUserinfo), userId));
                HttpURLConnection getUserInfoConnection = (HttpURLConnection) getUserInfoUrl.openConnection();
                getUserInfoConnection.setConnectTimeout(5000);
                getUserInfoConnection.setReadTimeout(10000);
                if (HttpURLConnection.HTTP_OK == getUserInfoConnection.getResponseCode()) {
                    InputStream getInComing = getUserInfoConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getInComing));
                    String temp = "", result = "";
                    while ((temp = bufferedReader.readLine()) != null) {
                        result += temp;
                    }
                    bufferedReader.close();
                    uObject = new JSONObject(result);
                }
                // A non-200 reply or a false "success" posts nothing, so the screen keeps its
                // layout defaults.
                if (uObject != null && uObject.getBoolean("success")) {
                    uObject = uObject.getJSONObject("userInfo");
                    beanNum = uObject.getInt("beans");
                    handler.sendEmptyMessage(LOAD_DONE);
                }
            } catch (JSONException | IOException e) {
                // Posts LOAD_DONE before LOAD_FAILED, so the zero-bean animation starts before the
                // toast appears.
                beanNum = 0;
                handler.sendEmptyMessage(LOAD_DONE);
                handler.sendEmptyMessage(LOAD_FAILED);
            }
        }
    }
}
