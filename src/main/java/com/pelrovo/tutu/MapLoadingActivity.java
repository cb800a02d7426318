/*
 * Shows a fixed waiting layout and reports its resume and pause to the analytics library; it holds
 * no state and starts nothing.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

/**
 * 地图加载时显示的等待界面（MainActivity在splash_layout中显示3秒）
 */
public class MapLoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_loading);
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
}
