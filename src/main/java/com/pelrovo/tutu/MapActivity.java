package com.pelrovo.tutu;

import android.app.Activity;
import android.os.Bundle;

/**
 * 地图界面：附近停车场（待完成）
 */
public class MapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
