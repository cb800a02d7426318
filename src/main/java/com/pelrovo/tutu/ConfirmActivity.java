/*
 * Shows the current parking reservation from RESERVEDINFO prefs, with status text and panels
 * chosen by the launch extras. With no extras, or with "selectedParking" (a new reservation parsed
 * into ParkingInfo), it shows the not-entered state. With "code_status" accessSuccess or
 * leaveSuccess it shows entered or completed. A Handler runnable started in onCreate counts down
 * to the stored end time once a second until onDestroy. scanClick opens BarcodeScannerActivity in
 * access mode when no code_status arrived and in leave mode otherwise. startNavigation launches
 * route guidance from the user's stored position to the lot.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.util.verify.BNKeyVerifyListener;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import myObjects.ParkingInfo;

import util.InitView;
import util.SpfManager;
import util.ViewInject;

public class ConfirmActivity extends Activity {
    @InitView(R.id.confirmed_text_remainder)
    TextView confirmed_text_remainder;
    @InitView(R.id.order_status)
    TextView order_status;
    @InitView(R.id.order_status_ditail)
    TextView order_status_detail;
    @InitView(R.id.code_layout)
    LinearLayout code_layout;
    @InitView(R.id.confirmed_lot_name)
    TextView confirmed_lot_name;
    @InitView(R.id.confirmed_text_start_time)
    TextView confirmed_text_start_time;
    @InitView(R.id.confirmed_text_end_time)
    TextView confirmed_text_end_time;
    SpfManager spfManager;
    SharedPreferences reservedSPF;
    @InitView(R.id.confirmed_total_time)
    TextView confirmed_total_time;
    @InitView(R.id.navigation_layout)
    RelativeLayout navigation_layout;
    @InitView(R.id.order_complete)
    TextView order_complete;

    /**
     * Stays null unless a "code_status" extra arrived; scanClick uses that to choose access or
     * leave mode.
     */
    String code_status;
    Gson gson = new Gson();
    /**
     * Parsed from the "selectedParking" extra; it stays null in every other launch branch.
     */
    ParkingInfo selectedParking = null;
    HashMap<String, String> reservedInfo = null;
    /**
     * USERINFO prefs snapshot; startNavigation reads "lon" and "lat" from it.
     */
    Map<String, String> userMap;
    boolean isEntrance;
    /**
     * Seeded by setView and reduced by one on each tick.
     */
    private int remainingSeconds = 0;
    private boolean mIsEngineInitSuccess = false;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.confirmed_layout);
        ViewInject.processAnnotation(this);
        // The engine must be initialised before startNavigation can launch the navigator.
        initBaiduNavi();
        initSPF();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // No extras at all, as when BarcodeScannerActivity returns from access mode with an empty
        // intent.
        if (bundle == null) {
            order_status.setText(R.string.myOrder);
            order_status_detail.setText(R.string.reserve_status_not_enteried);
        } else if (bundle.getString("selectedParking") != null) {
            order_status.setText(R.string.reserveSuccess);
            selectedParking = gson.fromJson(bundle.getString("selectedParking"), ParkingInfo.class);
            order_status_detail.setText(R.string.reserve_status_not_enteried);
            code_layout.setVisibility(View.VISIBLE);
            isEntrance = false;
        } else if (bundle.getString("code_status") != null) {
            code_status = bundle.getString("code_status");
            if (code_status.equals("accessSuccess")) {
                order_status.setText(R.string.myOrder);
                navigation_layout.setVisibility(View.GONE);
                confirmed_text_remainder.setVisibility(View.VISIBLE);
                order_status_detail.setText(R.string.isEntrance);
            } else if (code_status.equals("leaveSuccess")) {
                order_status.setText(R.string.myOrder);
                order_status_detail.setText(R.string.isComplete);
                code_layout.setVisibility(View.GONE);
                navigation_layout.setVisibility(View.GONE);
                order_complete.setVisibility(View.VISIBLE);
            }
        }else{
            order_status_detail.setText(R.string.reserve_status_not_enteried);
        }
        // setView must run before the first tick because it seeds remainingSeconds.
        setView();
        // This starts the tick at once, and the runnable reposts itself every 1000 ms until
        // onDestroy. The first tick already subtracts one second and replaces the text set by
        // setView.
        runnable.run();
    }

    private void initBaiduNavi(){
        BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(), mNaviEngineInitListener,
                "YOUR_BAIDU_NAVI_KEY", new BNKeyVerifyListener() {

                    @Override
                    public void onVerifySucc() {
                    }

                    @Override
                    public void onVerifyFailed(int i, String s) {
                        Toast.makeText(ConfirmActivity.this, s, Toast.LENGTH_SHORT).show();
                    }
                });

    }
    /**
     * Returns null when external storage is not mounted, and that null is then passed to the
     * engine as its directory.
     */
    private String getSdcardDir() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    /**
     * Only a successful init changes state; start and failure are ignored.
     */
    private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
        public void engineInitSuccess() {
            mIsEngineInitSuccess = true;
        }
        public void engineInitStart() {
        }
        public void engineInitFail() {
        }
    };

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown reposts itself; a destroyed screen stops it.
        handler.removeCallbacks(runnable);
    }

    /**
     * Created on the main thread, so each posted tick runs there and may update the TextView.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // handler自带方法实现定时器
            remainingSeconds--;
            String remainder_text = null;
            if (remainingSeconds > 0) {
                // Hours are not padded. For example, remainingSeconds 5025 shows 1:23:45. Zero or
                // negative shows 00:00:00.
                remainder_text = getResources().getString(R.string.remainderDes)+remainingSeconds / (3600) + ":" + String.format("%02d",remainingSeconds % 3600 / 60)+":"+String.format("%02d",remainingSeconds % 60);
            }else{
                remainder_text = getResources().getString(R.string.remainderDes)+"00:00:00";
            }
            confirmed_text_remainder.setText(remainder_text);
            // Reposts even after reaching zero, so 00:00:00 is shown again every second.
            handler.postDelayed(this, 1000);
        }
    };
    public void initSPF(){
        spfManager = new SpfManager(getApplicationContext());
        SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
        // Both prefs are read once as snapshots; later writes to prefs are not seen by this
        // screen.
        userMap = (Map<String, String>) spf.getAll();
        reservedSPF = spfManager.getPref(spfManager.RESERVEDINFO);
        reservedInfo = (HashMap<String, String>)reservedSPF.getAll();
    }
    /**
     * Requires "endTime" as HH:mm in prefs. The remaining time is end minus now, borrowing an hour
     * when minutes go negative. Now 14:50 and end 16:20 give 1:30, so remainingSeconds is 5400. An
     * end earlier than now gives a negative value.
     */
    private void setView(){
        // Any key missing from prefs makes get return null, which is shown as text.
        confirmed_lot_name.setText(reservedInfo.get("address")+"\n"+reservedInfo.get("lotName"));
        confirmed_text_start_time.setText(reservedInfo.get("startTime"));
        confirmed_text_end_time.setText(reservedInfo.get("endTime"));
        confirmed_total_time.setText(reservedInfo.get("totalTime"));
        Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        // A missing "endTime" or one without a ':' throws here and stops onCreate.
        int endHour = Integer.parseInt(reservedInfo.get("endTime").split("[:]")[0]);
        int endMinute = Integer.parseInt(reservedInfo.get("endTime").split("[:]")[1]);
        mHour = endHour - mHour;
        mMinute = endMinute - mMinute;
        if (mMinute < 0){
            mHour = mHour -1;
            mMinute = mMinute + 60;
        }
        // Minutes are not padded here; 1 hour 5 minutes shows as "1:5". The first tick replaces
        // this text at once.
        confirmed_text_remainder.setText(getResources().getString(R.string.remainderDes)+" "+mHour +":"+mMinute);
        remainingSeconds = mHour * 3600 + mMinute * 60;
    }
    /**
     * Both modes pass the same stored code; only the status differs. finish() removes this screen,
     * and the scanner later opens a new one.
     */
    public void scanClick(View view) {
        Intent intent = new Intent(this, BarcodeScannerActivity.class);
        Bundle bundle = new Bundle();
        if (code_status == null) {
            bundle.putString("status", "access");
            bundle.putString("reserveCode", reservedInfo.get("code"));
        } else {
            bundle.putString("status", "leave");
            bundle.putString("reserveCode", reservedInfo.get("code"));
        }
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    public void startNavigation(View view) {
        //设置起终点信息
        BNaviPoint mStartPoint = new BNaviPoint(Double.valueOf(userMap.get("lon")), Double.valueOf(userMap.get("lat")), "起點", BNaviPoint.CoordinateType.BD09_MC);
        BNaviPoint mEndPoint = new BNaviPoint(Double.valueOf(reservedInfo.get("dLon")), Double.valueOf(reservedInfo.get("dLat")), "終點", BNaviPoint.CoordinateType.BD09_MC);
        BaiduNaviManager.getInstance().launchNavigator(this, mStartPoint, mEndPoint, 2
                , true, 1 , new BaiduNaviManager.OnStartNavigationListener() {

                    @Override
                    public void onJumpToNavigator(Bundle configParams) {
                        // The navigator's config bundle is forwarded unchanged to NaviActivity.
                        Intent intent = new Intent(ConfirmActivity.this, NaviActivity.class);
                        intent.putExtras(configParams);
                        startActivity(intent);
                        return;
                    }

                    @Override
                    public void onJumpToDownloader() {
                    }
                });
    }

    /**
     * Click handler from the layout; it closes the screen without opening any other.
     */
    public void back(View view) {
        this.finish();
    }
}
