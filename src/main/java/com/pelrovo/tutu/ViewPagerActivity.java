/*
 * Shows a swipeable first-run guide held in a ViewFlipper and then moves on to the login screen.
 * onCreate loads the stored preference groups and writes "0" for status and payStatus in the
 * reserved group each time the guide opens. Horizontal swipes of more than 100 pixels turn the
 * pages, and a left swipe on the last page calls enter, which saves "viewed" as "done" in the
 * first-view group, closes this screen and starts LoginActivity.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import util.SpfManager;

public class ViewPagerActivity extends Activity implements View.OnTouchListener {
    SharedPreferences firstViewSPF;
    HashMap<String, String> firstViewMap = null;
    SharedPreferences reservedSPF;
    HashMap<String, String> reservedInfo;
    SpfManager spfManager;
    private float touchDownX, touchUpX;
    private ViewFlipper viewFlipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_page);
        viewFlipper = findViewById(R.id.body_flipper);
        viewFlipper.setOnTouchListener(this);
        initSPF();
        reservedInfo = new HashMap<String, String>();
        reservedInfo.put("status", "0");
        reservedInfo.put("payStatus", "0");
        spfManager.setPref(reservedSPF, reservedInfo);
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
        firstViewSPF = spfManager.getPref(spfManager.FIRSTVIEW);
        // Holds what the first-view group stores now, so enter writes those entries back along
        // with the new flag.
        firstViewMap = (HashMap<String, String>) firstViewSPF.getAll();
        reservedSPF = spfManager.getPref(spfManager.RESERVEDINFO);
    }

    public void enter(View view) {
        firstViewMap.put("viewed", "done");
        spfManager.setPref(firstViewSPF, firstViewMap);
        finish();
        Intent intent = new Intent(ViewPagerActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The down event is consumed so that the later ACTION_UP for the same touch is also
        // delivered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            touchUpX = event.getX();
            // For example, down at x=100 and up at x=250 is a right swipe of 150 and shows the
            // previous page; moves of 100 or less change nothing but are still consumed.
            if (touchUpX - touchDownX > 100) {
                // On the first page a right swipe does nothing.
                if (((ViewFlipper) v).getDisplayedChild() == 0)
                    return true;
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
                viewFlipper.showPrevious();
            } else if (touchDownX - touchUpX > 100) {
                // Swiping past the last page leaves the guide
                if (((ViewFlipper) v).getChildCount() - 1 == ((ViewFlipper) v).getDisplayedChild()) {
                    enter(v);
                    return true;
                }
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
                viewFlipper.showNext();
            }
            return true;
        }
        // Other actions, such as moves, are left unhandled.
        return false;
    }
}
