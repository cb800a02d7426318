/*
 * Hosts two embedded activities, one for getting a car and one for renting a space, inside a
 * container, switched by two bottom buttons that swap highlight colors. When opened from login,
 * the main layout shows at once. Otherwise a loading activity is embedded in the splash area, and
 * MAP_LOADED, posted after three seconds, reveals the main layout. The back key needs two presses
 * within three seconds to finish.
 */
package com.pelrovo.tutu;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import util.InitView;
import util.ViewInject;

public class MainActivity extends ActivityGroup implements View.OnClickListener,
		Handler.Callback {
	@InitView(R.id.bottom_layout)
	LinearLayout bottom_layout;
	@InitView(R.id.container)
	RelativeLayout container;
	@InitView(R.id.getCarSpace)
	RelativeLayout getCarSpace;
	@InitView(R.id.rentCarSpace)
	RelativeLayout rentCarSpace;
	@InitView(R.id.main_layout)
	RelativeLayout main_layout;
	@InitView(R.id.splash_layout)
	RelativeLayout splash_layout;
	LocalActivityManager activityManager;
	/**
	 * currentViewId holds the id of the tab being shown; 0 means none, so the first switch always
	 * loads a tab.
	 */
	int primaryColor, highlightColor, currentViewId;

	/**
	 * True only on the splash path, so the first window-focus change loads the GetCar tab behind
	 * the splash.
	 */
	private Boolean isFirstLoad;

	private Boolean isBackKeyClicked;
	/**
	 * onKeyDown and resetBackClickEvent both take this lock around isBackKeyClicked.
	 */
	private final Object isBackKeyClickedLocker = new Object();

	public Handler handler;
	// 地图加载完毕标志
	public static final int MAP_LOADED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		ViewInject.processAnnotation(this);
		activityManager = getLocalActivityManager();
		primaryColor = getResources().getColor(R.color.bottom_menu_button_primary);
		highlightColor = getResources().getColor(
				R.color.bottom_menu_button_highlight);

		getCarSpace.setOnClickListener(this);
		rentCarSpace.setOnClickListener(this);
		handler = new Handler(this);
		isBackKeyClicked = false;
		// 根据用户登录的反馈来设定显示内容
		Intent intent = getIntent();
		currentViewId = 0;
		// The constant comes first, so a missing extra (null) falls to the splash branch.
		if ("login".equals(intent.getStringExtra("where"))) {
			isFirstLoad = false;
			switchToMain();
			switchToGetCar();
		} else {
			isFirstLoad = true;
			Intent intent1 = new Intent(this, MapLoadingActivity.class);
			splash_layout.addView(activityManager.startActivity(
					"switchToMain", intent1).getDecorView());
			// Fires MAP_LOADED after 3000 ms. onDestroy removes pending callbacks, so it does not
			// fire after destroy.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (handler != null) {
						handler.sendEmptyMessage(MAP_LOADED);
					}
				}
			}, 3000);
		}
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

	/**
	 * 切换到接车视图
	 */
	private void switchToGetCar() {
		// Choosing the tab already shown does nothing; otherwise colors swap and the container
		// gets the embedded activity's window.
		if (R.id.getCarSpace != currentViewId) {
			getCarSpace.setBackgroundColor(highlightColor);
			rentCarSpace.setBackgroundColor(primaryColor);
			container.removeAllViews();
			Intent intent = new Intent(this, MapActivity.class);
			container.addView(activityManager.startActivity("GetCar", intent)
					.getDecorView());
			currentViewId = R.id.getCarSpace;
		}
	}

	/**
	 * 切换到租车视图
	 */
	private void switchToRentCar() {
		if (R.id.rentCarSpace != currentViewId) {
			getCarSpace.setBackgroundColor(primaryColor);
			rentCarSpace.setBackgroundColor(highlightColor);
			container.removeAllViews();
			Intent intent = new Intent(this, ShareSpaceActivity.class);
			container.addView(activityManager.startActivity("GetRent", intent)
					.getDecorView());
			currentViewId = R.id.rentCarSpace;
		}
	}

	private void switchToMain() {
		splash_layout.setVisibility(View.GONE);
		main_layout.setVisibility(RelativeLayout.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus can change many times; the flag makes this first tab load happen only once.
		if (isFirstLoad) {
			isFirstLoad = false;
			onClick(getCarSpace);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getCarSpace:
			switchToGetCar();
			break;
		case R.id.rentCarSpace:
			switchToRentCar();
			break;
		}
	}

	/**
	 * 双击退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			synchronized (isBackKeyClickedLocker) {
				// A second press within the three-second window finishes; the first press sets the
				// flag, shows a hint and posts the reset. True marks the back key as handled.
				if (isBackKeyClicked) {
					finish();
				} else {
					isBackKeyClicked = true;
					handler.postDelayed(new resetBackClickEvent(), 3000);
					Toast.makeText(this, R.string.reclick_to_exit,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Removes the pending MAP_LOADED post and back-key resets.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case MAP_LOADED:
			switchToMain();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Reopens the double-press window three seconds after the first back press.
	 */
	class resetBackClickEvent implements Runnable {
		@Override
		public void run() {
			synchronized (isBackKeyClickedLocker) {
				if (isBackKeyClicked != null) {
					isBackKeyClicked = false;
				}
			}
		}
	}
}
