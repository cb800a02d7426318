/*
 * Chooses the first screen at launch: MainActivity when the saved user info has a non-empty id and
 * account, LoginActivity when the first-view preferences hold any entry, otherwise
 * ViewPagerActivity. initSPF must run before the delayed check, since the check reads the
 * preferences and map it loads.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import util.SpfManager;

public class SplashScreen extends Activity {
    SharedPreferences userInfoSPF, firstViewSPF;
    SpfManager spfManager;
    private HashMap<String, String> userMap;
    HashMap<String, String> firstViewMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //创建SPF
        initSPF();
        // The delay is in milliseconds, so routing runs about one millisecond after onCreate, on
        // the main looper.
        int SPLASH_TIME_OUT = 1;
        new Handler().postDelayed(new Runnable() {  //使用handler的postDelayed实现延时跳转

            @Override
            public void run() {
                if (!"".equals(userInfoSPF.getString("id", "")) && !"".equals(userInfoSPF.getString("account", ""))) {//用户已经登录
                    Intent i = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(i);
                } else if (firstViewMap.size() != 0 && firstViewMap != null) { //用户没有登录但不是第一次启动应用
                    Intent i = new Intent(SplashScreen.this, LoginActivity.class);
                    startActivity(i);
                } else { //第一次启动应用
                    Intent i = new Intent(SplashScreen.this, ViewPagerActivity.class);
                    startActivity(i);
                }
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //初始化SPF
    public void initSPF() {
        spfManager = new SpfManager(getApplicationContext());
        userInfoSPF = spfManager.getPref(spfManager.USERINFO);
        userMap = (HashMap<String, String>) userInfoSPF.getAll();

        firstViewSPF = spfManager.getPref(spfManager.FIRSTVIEW);
        firstViewMap = (HashMap<String, String>) firstViewSPF.getAll();
    }
}
