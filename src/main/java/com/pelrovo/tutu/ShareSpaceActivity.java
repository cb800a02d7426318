/*
 * Lists the signed-in user's parking spaces from the server and lets the user set a time window
 * for sharing one of them. Each resume hides the content and calls startRefresh, which starts a
 * looping spinner animation and a LoadData worker thread. The worker fetches and parses the list
 * into sList and sets loadDone under loadDoneLocker; the spinner's second animation checks that
 * flag at the end of each cycle and calls shareCarSpace to build the expandable list once it is
 * set. Tapping a space's share image goes through startShareSpace, which either explains why
 * sharing is blocked or opens ShareSpaceDialog, and a successful submit there triggers another
 * refresh.
 */
package com.pelrovo.tutu;

import adapters.ShareSpaceExpandableListAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import myObjects.ShareInfo;
import myObjects.ShareSpaceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CustomTimePickerDialog;
import util.InitView;
import util.SpfManager;
import util.Tools;
import util.ViewInject;

public class ShareSpaceActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback{
    /**
     * Runs off the UI thread: reads the user's id from the stored user info, loads the list, and
     * on success sets loadDone and posts LOAD_SUCCESS to handler. Any JSON, network or
     * interruption exception skips to the failure path at the end instead.
     */
    class LoadData implements Runnable {
        public void run() {
            try {

                SpfManager spfManager = new SpfManager(getApplicationContext());
                // The user id is the "id" entry of the whole user-info preference map; a missing
                // entry yields null, which is passed to loadShareSpace unchanged.
                Map<String,String> map = (Map<String, String>) spfManager.getPref(spfManager.USERINFO).getAll();

                loadSuccess = loadShareSpace(map.get("id"));
                // loadDone is written under loadDoneLocker because the spinner's animation
                // listener reads it on the UI thread; once it is set, the next end of loading2
                // shows the list.
                synchronized (loadDoneLocker) {
                    loadDone = true;
                }
                // handleMessage consumes this message without acting on it, so the list appears
                // through the animation loop, not through this message.
                handler.sendEmptyMessage(LOAD_SUCCESS);
                return;
            } catch (JSONException e){
            } catch (ExecutionException e) {
            } catch (InterruptedException e) {
            } catch (IOException e){

            }
            // A failure also sets loadDone, so the spinner stops and shareCarSpace shows whatever
            // sList holds: the list of the last complete load.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Tools.showToast(getResources().getString(R.string.net_error),toast);
                    synchronized (loadDoneLocker) {
                        loadDone = true;
                    }
                    loadSuccess = false;
                }
            });

        }
    }

    /**
     * Dialog for choosing a share window for selectedShare: it shows the fee, a start and an end
     * time as "H:MM" text and their length, and lets the user pick new times and submit them. The
     * time texts are the only state; onTimeSet and update both read them back by splitting on ':'.
     */
    class ShareSpaceDialog extends Dialog implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

        @InitView(R.id.text_ss_start_time)
        TextView text_ss_start_time;
        @InitView(R.id.text_ss_end_time)
        TextView text_ss_end_time;
        @InitView(R.id.add_share_space_cancel)
        TextView cancel;
        @InitView(R.id.updateShareSpace)
        TextView updateShareSpace;
        @InitView(R.id.total_ss_time)
        TextView total_ss_time;
        @InitView(R.id.feePerHour)
        TextView feePerHour;

        /**
         * Both pickers report to this dialog's onTimeSet; isChooseShareStartTime, set just before
         * one of them is shown, tells onTimeSet which text the chosen time belongs to.
         */
        CustomTimePickerDialog shareStartTimePickerDialog;
        CustomTimePickerDialog shareEndTimePickerDialog;
        Boolean isChooseShareStartTime;


        /**
         * Posted to the UI thread after a successful update: reloads the list, refreshes the
         * current adapter, closes the dialog and confirms.
         */
        private Runnable loadNewData = new Runnable() {
            @Override
            public void run() {
                // The spinner was hidden when the list showed; its animation only runs visible.
                loadingImage.setVisibility(View.VISIBLE);
                startRefresh();
                // ss_adapter still holds the previous list at this point; the reloaded list gets a
                // new adapter from shareCarSpace once loading finishes.
                ss_adapter.notifyDataSetChanged();
                ShareSpaceDialog.this.dismiss();
                Tools.showToast(getResources().getString(R.string.shareSuccess),toast);
            }
        };

        private ShareSpaceDialog(Context context) {
            super(context);
        }

        /**
         * 显示本页面需要的信息，与信息相对应的操作
         */
        public ShareSpaceDialog(Context context,ShareSpaceInfo shareSpaceInfo) {
            this(context, R.layout.share_space_layout,shareSpaceInfo);
        }

        public ShareSpaceDialog(Context context, int layout, ShareSpaceInfo shareSpaceInfo) {
            super(context);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(layout);
            this.setCancelable(true);
            ViewInject.processAnnotationForDialog(this);
            text_ss_start_time.setOnClickListener(this);
            text_ss_end_time.setOnClickListener(this);
            cancel.setOnClickListener(this);
            updateShareSpace.setOnClickListener(this);
            Calendar c=Calendar.getInstance();
            int startTime = c.get(Calendar.HOUR_OF_DAY);

            // The default window runs from now, rounded down to the half hour, to 24:00. At 14:47
            // this gives "14:30-24:00"; at 9:10 it gives "9:00-24:00", with no leading zero on the
            // hour.
            String shareTime = startTime+":"+(c.get(Calendar.MINUTE) < 30 ? "00":"30") + "-"+"24:00";
            feePerHour.setText("¥"+selectedShare.fee+"元");
            text_ss_start_time.setText(shareTime.split("-")[0]);
            text_ss_end_time.setText(shareTime.split("-")[1]);

            // Hours and minutes are parsed back out of the same string, so the pickers and the
            // length start from exactly what is displayed.
            int s_hour = Integer.valueOf(shareTime.split("-")[0].split(":")[0]);
            int s_min = Integer.valueOf(shareTime.split("-")[0].split(":")[1]);

            int e_hour = Integer.valueOf(shareTime.split("-")[1].split(":")[0]);
            int e_min = Integer.valueOf(shareTime.split("-")[1].split(":")[1]);

            // A negative minute difference borrows an hour, and any nonzero minute difference is
            // shown as ".5h". For "14:30-24:00": 24-14=10, 0-30=-30 borrows to 9, giving "9.5h";
            // "14:00-24:00" gives "10h". A negative hour difference has 24 added.
            int hourDiff = e_hour - s_hour;
            int minDiff = e_min - s_min;
            if (minDiff < 0 )
                hourDiff -=1;
            if (hourDiff < 0)
                hourDiff += 24;
            if (minDiff == 0)
                total_ss_time.setText(hourDiff + "h");
            else
                total_ss_time.setText(hourDiff + ".5h");

            // Each picker opens at the time its text shows, in 24-hour mode.
            shareStartTimePickerDialog = new CustomTimePickerDialog(context,this, s_hour, s_min, true);
            shareEndTimePickerDialog = new CustomTimePickerDialog(context,this, e_hour, e_min, true);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_ss_start_time:
                    chooseSSStartTime();
                    break;
                case R.id.text_ss_end_time:
                    chooseSSEndTime();
                    break;
                case R.id.add_share_space_cancel:
                    closeSpaceInfo();
                    break;
                case R.id.updateShareSpace:
                    // The update runs on a new thread because update opens an HTTP connection;
                    // every UI change from it goes back through runOnUiThread. A false result has
                    // already shown its own toast inside update, so only success is acted on here.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Tools.showToast(getResources().getString(R.string.updating),toast);
                                }
                            });
                            try {
                                if(update())
                                    runOnUiThread(loadNewData);
                            } catch (IOException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tools.showToast(getResources().getString(R.string.net_error),toast);
                                    }
                                });
                            }

                        }
                    }).start();
                default:
                    break;
            }

        }

        /**
         * Description: 选择开始时间
         */
        public void chooseSSStartTime() {
            // Set before show, so the shared onTimeSet edits the start text.
            isChooseShareStartTime = true;
            shareStartTimePickerDialog.show();
        }

        /**
         * Description: 选择结束时间
         */
        public void chooseSSEndTime() {
            isChooseShareStartTime = false;
            shareEndTimePickerDialog.show();
        }

        public void closeShareCarSpace() {
            dismiss();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar c=Calendar.getInstance();
            int nowHour = c.get(Calendar.HOUR_OF_DAY);
            int nowMinute = c.get(Calendar.MINUTE);
            // A picked 0 on the end picker means the end of today, so it is stored as 24:00; this
            // also lets it pass the earlier-than-now check below.
            if (!isChooseShareStartTime && hourOfDay == 0) {
                hourOfDay = 24;
                minute = 0;
            }
            // Any clock time earlier than now is refused with a toast and leaves all texts
            // unchanged; the comparison uses the hour first, then the minute within the same hour.
            if (hourOfDay < nowHour){
                Tools.showToast(getResources().getString(R.string.timeEarlyError),toast);
            }
            else if(hourOfDay == nowHour && minute < nowMinute)
                Tools.showToast(getResources().getString(R.string.timeEarlyError),toast);
            else {
                // If the current end is not after the new start, the end moves to the next whole
                // hour. Example: end "15:00", start picked 15:30: 15-15=0 and 0-30=-30 borrow to
                // -1, so the end becomes "16:00"; recomputed, 16-15=1 borrows to 0 with -30
                // minutes, shown as "0.5h".
                if (isChooseShareStartTime) {
                    int hourDiff = Integer.valueOf(text_ss_end_time.getText().toString().split(":")[0]) - hourOfDay;
                    int minuteDiff = Integer.valueOf(text_ss_end_time.getText().toString().split(":")[1]) - minute;
                    if (minuteDiff < 0)
                        hourDiff -= 1;
                    if (hourDiff < 0 || (hourDiff == 0 && minuteDiff == 0)) {
                        text_ss_end_time.setText((hourOfDay + 1) + ":" + "00");
                        hourDiff = Integer.valueOf(text_ss_end_time.getText().toString().split(":")[0]) - hourOfDay;
                        minuteDiff = Integer.valueOf(text_ss_end_time.getText().toString().split(":")[1]) - minute;
                        if (minuteDiff < 0)
                            hourDiff -= 1;
                    }
                    // The minute is zero-padded so the text keeps the "H:MM" form that the
                    // split-and-parse steps expect.
                    text_ss_start_time.setText(hourOfDay + ":" + String.format("%02d", minute));
                    if (minuteDiff == 0)
                        total_ss_time.setText(hourDiff + "h");
                    else
                        total_ss_time.setText(hourDiff + ".5h");
                } else {
                    // Mirror of the start case: if the new end is not after the start, the start
                    // moves back to the previous whole hour. Example: start "20:30", end picked
                    // 20:00: 0 and -30 borrow to -1, so the start becomes "19:00" and the length
                    // is 20-19=1 with 0 minutes, "1h".
                    int hourDiff = hourOfDay - Integer.valueOf(text_ss_start_time.getText().toString().split(":")[0]);
                    int minuteDiff = minute - Integer.valueOf(text_ss_start_time.getText().toString().split(":")[1]);
                    if (minuteDiff < 0)
                        hourDiff -= 1;
                    if (hourDiff < 0 || (hourDiff == 0 && minuteDiff == 0)) {
                        text_ss_start_time.setText((hourOfDay - 1) + ":" + "00");
                        hourDiff = hourOfDay - Integer.valueOf(text_ss_start_time.getText().toString().split(":")[0]);
                        minuteDiff = minute - Integer.valueOf(text_ss_start_time.getText().toString().split(":")[1]);
                        if (minuteDiff < 0)
                            hourDiff -= 1;
                    }
                    text_ss_end_time.setText(hourOfDay + ":" + String.format("%02d", minute));
                    if (minuteDiff == 0)
                        total_ss_time.setText(hourDiff + "h");
                    else
                        total_ss_time.setText(hourDiff + ".5h");
                }
            }
        }

        /**
         * Description: 关闭停车位信息窗口
         */
        public void closeSpaceInfo() {
            dismiss();
        }


        /**
         * Runs on the worker thread started by onClick, so its toasts are posted with
         * runOnUiThread. Returns true only when the server answers HTTP 200; equal start and end
         * texts are refused before any request, and connection failures propagate as IOException
         * to the caller.
         */
        public boolean update() throws IOException{
            boolean isSuccess = false;
            String startTime = text_ss_start_time.getText().toString();
            String endTime = text_ss_end_time.getText().toString();
            if (startTime.equals(endTime)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tools.showToast(getResources().getString(R.string.timeError),toast);
                    }
                });
            } else {
                // The URL comes from a string resource template filled with the space id and the
                // window as "start-end", for example "14:30-24:00"; the times travel in the URL,
                // not in a body.
                String shareUpdateUrl =String.format(getResources().getString(R.string.addOrUpdateShareSpaceInfo),selectedShare.id,startTime + "-" + endTime);
                URL url = new URL(shareUpdateUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(5000);
                // getResponseCode sends the request and blocks until the status arrives or one of
                // the timeouts set above expires.
                int code = conn.getResponseCode();
                if(HttpURLConnection.HTTP_OK == code){
                    isSuccess = true;
                    conn.disconnect();
                }
                else {
                    conn.disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Tools.showToast(getResources().getString(R.string.net_error), toast);
                        }
                    });
                }
            }
            return isSuccess;
        }
    }

    @InitView(R.id.content)
    RelativeLayout layoutContent;

    //for 刷新
    @InitView(R.id.loadingImage)
    ImageView loadingImage;
    @InitView(R.id.shareSpaceListView)
    ExpandableListView shareSpaceExpandableListView;
    @InitView(R.id.add_space)
    Button addSpace;
    @InitView(R.id.no_space)
    TextView noSpace;
    @InitView(R.id.shareSpaceLayout)
    RelativeLayout shareSpaceLayout;

    ShareSpaceExpandableListAdapter ss_adapter;
    /**
     * One Toast created in onCreate and handed to every Tools.showToast call.
     */
    Toast toast;
    /**
     * Created on the UI thread in onCreate with this activity as its callback.
     */
    Handler handler;
    public final int LOAD_SUCCESS = 1;
    /**
     * loadDone is shared between the LoadData thread and the UI thread's animation listener, and
     * every read and write of it holds loadDoneLocker.
     */
    boolean loadSuccess;
    boolean loadDone;
    final Object loadDoneLocker = new Object();

    /**
     * Set by startShareSpace just before the dialog opens; the dialog reads its fee and id.
     */
    ShareSpaceInfo selectedShare = null;
    /**
     * Index of the group expanded last, kept by the expand listener; startShareSpace uses it to
     * pick the space.
     */
    int currentExpandedPosition;
    /**
     * Replaced as a whole by loadShareSpace on the worker thread and read on the UI thread; it
     * starts empty, so a failed first load shows the no-space text.
     */
    ArrayList<ShareSpaceInfo> sList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_space);
        // ViewInject fills the @InitView fields from this layout, so it has to follow
        // setContentView and precede any use of those fields.
        ViewInject.processAnnotation(this);
        handler = new Handler(this);
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        addSpace.setOnClickListener(this);
    }

    /**
     * Must run on the UI thread, since it starts animations on loadingImage; onResume and
     * loadNewData both call it there.
     */
    public void startRefresh() {
        displayLoadingImage();
        new Thread(new LoadData()).start();
    }

    /**
     * Clears loadDone first so a finished earlier load cannot end the new spinner at once, then
     * chains loading1 into loading2 and loading2 back into loading1 until loadDone is set.
     */
    private void displayLoadingImage() {
        synchronized (loadDoneLocker) {
            loadDone = false;
        }
        final AnimationSet loading1 = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.loading1);
        final AnimationSet loading2 = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.loading2);
        loading1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingImage.startAnimation(loading2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        loading2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The flag is checked only when loading2 ends, so the list appears at the end of a
            // full two-animation cycle even if the data arrived earlier; shareCarSpace then runs
            // on the UI thread while the lock is held.
            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized (loadDoneLocker) {
                    if (!loadDone) {
                        loadingImage.startAnimation(loading1);
                    }else {
                        shareCarSpace();
                    }
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        loadingImage.startAnimation(loading1);
    }

    /**
     * Hides the spinner and shows either the list built from sList or the no-space text. A fresh
     * adapter is built over the current sList each time, so a reload never reuses the old adapter.
     */
    public void shareCarSpace() {
        loadingImage.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);

        if(sList.size() > 0) {
            shareSpaceExpandableListView.setVisibility(View.VISIBLE);
            noSpace.setVisibility(View.GONE);
            ss_adapter = new ShareSpaceExpandableListAdapter(this, sList);
            shareSpaceExpandableListView.setAdapter(ss_adapter);
            ss_adapter.setView(shareSpaceExpandableListView);
            ss_adapter.setClickListener(this);
            shareSpaceExpandableListView.setGroupIndicator(null);

            // Expanding one group collapses every other, so no group but the one expanded last
            // stays open.
            shareSpaceExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    currentExpandedPosition = groupPosition;
                    int count = shareSpaceExpandableListView.getExpandableListAdapter().getGroupCount();
                    for (int i = 0; i < count; i++) {
                        if (groupPosition != i) {
                            shareSpaceExpandableListView.collapseGroup(i);
                        }
                    }
                }

            });

            // The listener is attached before this call, so opening the first space also goes
            // through it.
            currentExpandedPosition = 0;
            shareSpaceExpandableListView.expandGroup(currentExpandedPosition);
        }
        if(sList == null || sList.size() == 0){
            noSpace.setVisibility(View.VISIBLE);
            shareSpaceExpandableListView.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the user's spaces with a GET, reads the whole body into one string and parses it.
     * Each entry of "list" must carry "spaceInfo", "parkingLot" and "shareInfos", or
     * getJSONObject/getJSONArray throws JSONException and the load fails; single fields use
     * optString, so a missing field becomes an empty string.
     */
    private boolean loadShareSpace(String userId) throws JSONException, ExecutionException, InterruptedException, IOException {
        // Filled in a list of its own and published only when complete, so the list that the shown
        // adapter holds is never changed under it.
        ArrayList<ShareSpaceInfo> sList = new ArrayList<>();
        String listUrl = getResources().getString(R.string.listByUser);
        listUrl = String.format(listUrl,userId);
        URL url = new URL(listUrl);
        HttpURLConnection getSpaceConnection = (HttpURLConnection) url.openConnection();
        getSpaceConnection.setRequestMethod("GET");
        getSpaceConnection.setReadTimeout(10000);
        getSpaceConnection.setConnectTimeout(5000);
        // getInputStream throws IOException on connection failures and on error statuses, which
        // LoadData treats as a failed load.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getSpaceConnection.getInputStream()));
        String result = "";
        String temp;

        while ((temp= bufferedReader.readLine()) != null) {
            result += temp;
        }
        bufferedReader.close();
        getSpaceConnection.disconnect();
        JSONObject response = new JSONObject(result);
        if (response != null) {
            JSONArray spaceArray = response.getJSONArray("list");
            for (int i = 0; i < spaceArray.length(); i++) {
                JSONObject item = (JSONObject) spaceArray.get(i);
                JSONObject spaceTemp = item.getJSONObject("spaceInfo");
                JSONObject lotTemp = item.getJSONObject("parkingLot");
                JSONArray shareTemp = item.getJSONArray("shareInfos");

                ShareSpaceInfo space = new ShareSpaceInfo();

                // Space fields come from "spaceInfo" and lot fields from "parkingLot"; pid is the
                // lot's id.
                space.id = spaceTemp.optString("id");
                space.uid = spaceTemp.optString("uid");
                space.fee = spaceTemp.optString("fee");
                space.gridHeight = spaceTemp.optString("gridHeight");
                space.phone = spaceTemp.optString("phone");
                space.type = spaceTemp.optString("type");
                space.status = spaceTemp.optString("status");
                space.description = spaceTemp.optString("description");
                space.grid = spaceTemp.optString("grid");
                space.isShare = spaceTemp.optString("isShare");

                space.pid = lotTemp.optString("id");
                space.lotName = lotTemp.optString("lotName");
                space.lat = lotTemp.optString("lat");
                space.lon = lotTemp.optString("lon");
                space.address = lotTemp.optString("address");

                // The per-weekday values are read from "spaceInfo" as well.
                space.mon = spaceTemp.optString("mon");
                space.tue = spaceTemp.optString("tue");
                space.wed = spaceTemp.optString("wed");
                space.thu = spaceTemp.optString("thu");
                space.fri = spaceTemp.optString("fri");
                space.sat = spaceTemp.optString("sat");
                space.sun = spaceTemp.optString("sun");

                // Share records keep their server order; an empty "shareInfos" array leaves an
                // empty list, which startShareSpace reads as a free space.
                ArrayList<ShareInfo> shareInfos = new ArrayList<>();
                if(shareTemp.length() != 0) {
                    for(int j = 0 ; j < shareTemp.length(); j++){
                        JSONObject shareObject = shareTemp.getJSONObject(j);
                        ShareInfo share = new ShareInfo();
                        share.id = shareObject.optString("id");
                        share.sid = shareObject.optString("sid");
                        share.code = shareObject.optString("code");
                        share.shareTime = shareObject.optString("shareTime");
                        share.status = shareObject.optString("status");
                        shareInfos.add(j,share);
                    }
                }
                space.shareInfoArray = shareInfos;
                sList.add(space);

            }
            // An exception anywhere above leaves this.sList as it was.
            this.sList = sList;
            return true;
        }
        else{
            Tools.showToast(getResources().getString(R.string.net_error),toast);
            return false;
        }
    }

    /**
     * Decides from the expanded space's isShare value what tapping its share image does. A CHECKED
     * space is refined by its share records: none means ON_FREE, any means IS_SHARING. IS_SHARING,
     * ON_CHECKING and NO_SHARE only show explanations; every other value, including ON_FREE, opens
     * ShareSpaceDialog.
     */
    public void startShareSpace() {
        String inSharing = sList.get(currentExpandedPosition).isShare;
        if(inSharing.equals(ShareSpaceInfo.CHECKED)){
            if(sList.get(currentExpandedPosition).shareInfoArray.isEmpty()){
                inSharing = ShareSpaceInfo.ON_FREE;
            }
            else inSharing = ShareSpaceInfo.IS_SHARING;
        }
        if(inSharing.equals(ShareSpaceInfo.IS_SHARING)){
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.inSharing_title)
                    .setMessage(R.string.inSharing_body)
                    .setNegativeButton(R.string.textview_cancel, null)
                    .show();
        }
        else if(inSharing.equals(ShareSpaceInfo.ON_CHECKING)){
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.inChecking_title)
                    .setMessage(R.string.inChecking_body)
                    .setNegativeButton(R.string.textview_cancel, null)
                    .show();
        }
        else if(inSharing.equals(ShareSpaceInfo.NO_SHARE)){
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle(R.string.noShare_title)
                    .setMessage(R.string.noShare_body)
                    .setPositiveButton(R.string.contactUs_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Dials the number from the contactUs_tel resource only when some
                            // activity can handle ACTION_DIAL; otherwise the tap does nothing.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getResources().getString(R.string.contactUs_tel)));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.contactUs_negative, null)
                    .show();
        }
        else {
            // selectedShare must be set before the dialog is built, because its constructor reads
            // the fee.
            selectedShare = this.sList.get(this.currentExpandedPosition);
            new ShareSpaceDialog(this,selectedShare).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // isShareImg clicks come from list rows, since the adapter was given this activity as
            // its click listener.
            case R.id.isShareImg:
                startShareSpace();
                break;
            case R.id.add_space:
                startAddSpace();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the MobclickAgent call in onPause.
        MobclickAgent.onResume(this);
        loadingImage.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);
        noSpace.setVisibility(View.GONE);
        shareSpaceExpandableListView.setVisibility(View.GONE);
        startRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_SUCCESS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens AddSpaceActivity; the list is reloaded when this activity resumes.
     */
    public void startAddSpace(){
        Intent intent = new Intent(ShareSpaceActivity.this, AddSpaceActivity.class);
        startActivity(intent);
    }


}
