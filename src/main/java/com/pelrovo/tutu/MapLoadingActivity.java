package com.pelrovo.tutu;

import android.app.Activity;
import android.os.Bundle;

/**
 * 地图加载时显示的等待界面
 */
public class MapLoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
