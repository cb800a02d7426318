package com.pelrovo.tutu;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.BaiduNaviManager;
import com.umeng.analytics.MobclickAgent;

/**
 * The navigation screen that onJumpToNavigator opens: shows the view the navigation SDK builds
 * from the route bundle it handed over.
 */
public class NaviActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BaiduNaviManager.getInstance().buildNaviView(this, getIntent().getExtras()));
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
