/*
 * Shows details of one parking reservation passed in the launching Intent's extras as four JSON
 * strings, reservation, parkingLot, spaceInfo and ownerInfo, together with the signed-in user's
 * account from USERINFO preferences. onCreate calls initSPF before setView because setView reads
 * userMap. The reservation's time range is split into start and end texts and its length is shown
 * in hours.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.InitView;
import util.SpfManager;
import util.ViewInject;

public class ParkingManagerActivity extends Activity {
    @InitView(R.id.PMUID)
    TextView PMUID;
    @InitView(R.id.PMOID)
    TextView PMOID;
    @InitView(R.id.PM_lotName)
    TextView lotName;
    @InitView(R.id.PM_text_start_time)
    TextView PM_text_start_time;
    @InitView(R.id.PM_text_end_time)
    TextView PM_text_end_time;
    @InitView(R.id.PM_total_time)
    TextView PM_total_time;
    @InitView(R.id.PMGRID)
    TextView PMGRID;
    //用于查询用户信息
    Map<String, String> userMap;

    /**
     * Also holds the USERINFO and RESERVEDINFO key constants used by initSPF.
     */
    SpfManager spfManager;
    SharedPreferences reservedSPF;
    HashMap<String, String> reservedInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_manager);
        ViewInject.processAnnotation(this);

        //初始化
        initSPF();

        //根据所停车的信息 设置界面
        try {
            // A missing key or bad JSON stops setView at that point, leaving the later views with
            // their layout text.
            setView();
        } catch (JSONException e) {
            e.printStackTrace();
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

    public void initSPF() {

        spfManager = new SpfManager(getApplicationContext());
        SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
        userMap = (Map<String, String>) spf.getAll();

        reservedSPF = spfManager.getPref(spfManager.RESERVEDINFO);

        reservedInfo = (HashMap<String, String>) reservedSPF.getAll();

    }
    private void setView() throws JSONException {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        // Each extra must be a JSON object string; a missing extra gives a null that the
        // JSONObject constructor rejects.
        String value = bundle.getString("reservation");
        JSONObject reservation = new JSONObject(value);

        value = bundle.getString("parkingLot");
        JSONObject parkingLot = new JSONObject(value);

        value = bundle.getString("spaceInfo");
        JSONObject spaceInfo = new JSONObject(value);

        value = bundle.getString("ownerInfo");
        JSONObject ownerInfo = new JSONObject(value);
        lotName.setText(parkingLot.getString("address")+"\n"+parkingLot.getString("lotName"));

        PMUID.setText(getResources().getString(R.string.PMUID)+userMap.get("account").toString());


        PMOID.setText(getResources().getString(R.string.PMOID)+ownerInfo.getString("username"));



        // reservedTime is expected as "HH:MM-HH:MM"; splitting on '-' gives the start and end.
        PM_text_start_time.setText(reservation.getString("reservedTime").split("-")[0]);
        PM_text_end_time.setText(reservation.getString("reservedTime").split("-")[1]);

        // Worked example: "09:30-11:00" gives hours 11-9=2 and minutes 0-30=-30, so the hour is
        // borrowed and the text is "1.5h"; "09:00-11:00" gives "2h". Any nonzero minute difference
        // prints ".5", so times are assumed to fall on half hours.
        int timeHourDiff = Integer.parseInt(PM_text_end_time.getText().toString().split(":")[0])-Integer.parseInt(PM_text_start_time.getText().toString().split(":")[0]);
        int timeMinutesDiff = Integer.parseInt(PM_text_end_time.getText().toString().split(":")[1])-Integer.parseInt(PM_text_start_time.getText().toString().split(":")[1]);
        // a half-hour start with a full-hour end borrows one hour
        if(timeMinutesDiff < 0)
            timeHourDiff -= 1;
        if(timeMinutesDiff == 0)
            PM_total_time.setText(timeHourDiff+"h");
        else
            PM_total_time.setText(timeHourDiff+".5h");
        PMGRID.setText(getResources().getString(R.string.PMGRID)+spaceInfo.getString("grid"));
    }
}
