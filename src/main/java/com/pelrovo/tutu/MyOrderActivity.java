/*
 * Shows the signed-in user's parking reservations in an expandable list, reloading them on every
 * resume. onResume resets the views and calls startRefresh, which starts a looping two-part
 * loading animation and a LoadData thread; the thread reads the user id from USERINFO preferences,
 * fetches and parses orders over HTTP in loadOrderInfo, then sets loadDone under loadDoneLocker.
 * Each time the animation's second half ends it checks that flag and either loops again or calls
 * myOrder to build the list. Only one group stays expanded, and its index in
 * currentExpandedPosition decides which order clickDetailImage's dialogs refer to.
 */
package com.pelrovo.tutu;

import adapters.MyOrderExpandableListAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import myObjects.OrderInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.InitView;
import util.SpfManager;
import util.ViewInject;

public class MyOrderActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback{

    @InitView(R.id.no_order)
    TextView no_order;
    @InitView(R.id.loading_image)
    ImageView loading_image;
    @InitView(R.id.layout_content)
    RelativeLayout layout_content;


    /**
     * Created in onCreate with this activity as callback, so LOAD_SUCCESS messages sent from the
     * loader thread arrive in handleMessage on the main thread.
     */
    Handler handler;
    boolean loadSuccess;
    /**
     * Read by the animation listener on the main thread and written by the loader thread or its
     * failure runnable, so every access goes through loadDoneLocker.
     */
    boolean loadDone;
    final Object loadDoneLocker = new Object();
    /**
     * The Message.what value LoadData sends after a completed load; handleMessage matches it.
     */
    public final int LOAD_SUCCESS = 1;

    @InitView(R.id.myOrderLayout)
    RelativeLayout myOrderLayout;
    @InitView(R.id.myOrderListView)
    ExpandableListView myOrderExpandableListView;
    @InitView(R.id.back)
    LinearLayout back;

    MyOrderExpandableListAdapter order_adapter;

    OrderInfo selectedOrder = null;
    ArrayList<OrderInfo> ordersList = new ArrayList<>();



    /**
     * Index of the one expanded group, set to 0 when the list is built and updated by the expand
     * listener; clickDetailImage uses it to index ordersList.
     */
    int currentExpandedPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        ViewInject.processAnnotation(this);

        handler = new Handler(this);
        back.setOnClickListener(this);


    }


    /**
     * Animation starts first so loadDone is cleared before the thread that will set it exists.
     */
    public void startRefresh(){
        displayLoadingImage();
        new Thread(new LoadData()).start();
    }

    private void displayLoadingImage(){

        // Clearing the flag here keeps a true value left by an earlier load from ending this new
        // animation after one cycle.
        synchronized (loadDoneLocker){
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
                loading_image.startAnimation(loading2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loading2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Checked only at the end of a full loading1+loading2 cycle, so the list appears
                // at a cycle boundary and never mid-animation.
                synchronized (loadDoneLocker){
                    if(!loadDone)
                        loading_image.startAnimation(loading1);
                    else
                        myOrder();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loading_image.startAnimation(loading1);
    }

    /**
     * Runs on the main thread from the animation listener once loading is done, whether the load
     * succeeded or failed, so it shows whatever list is current.
     */
    public void myOrder(){
        loading_image.setVisibility(View.GONE);
        layout_content.setVisibility(View.VISIBLE);
        if(ordersList.size()>0){
            myOrderExpandableListView.setVisibility(View.VISIBLE);
            no_order.setVisibility(View.GONE);
            // A new adapter is built on each call, wrapping the list published by the last
            // complete load; clicks inside it come back to onClick through setClickListener(this).
            order_adapter = new MyOrderExpandableListAdapter(this, ordersList);
            myOrderExpandableListView.setAdapter(order_adapter);
            order_adapter.setView(myOrderExpandableListView);
            order_adapter.setClickListener(this);
            myOrderExpandableListView.setGroupIndicator(null);
            // Collapses every other group when one expands, so at most one order is open and
            // currentExpandedPosition names it.
            myOrderExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    currentExpandedPosition = groupPosition;
                    int count = myOrderExpandableListView.getExpandableListAdapter().getGroupCount();
                    for (int i = 0; i < count; i++) {
                        if (groupPosition != i) {
                            myOrderExpandableListView.collapseGroup(i);
                        }
                    }
                }
            });
            // Expanding group 0 fires the listener above, so the first order starts open and the
            // others closed.
            currentExpandedPosition = 0;
            myOrderExpandableListView.expandGroup(currentExpandedPosition);
        }
        // With no orders the list is hidden and the empty-state text shown instead.
        if(ordersList == null || ordersList.size() == 0){
            no_order.setVisibility(View.VISIBLE);
            myOrderExpandableListView.setVisibility(View.GONE);
        }
    }

    private boolean loadOrderInfo(String userId) throws JSONException, ExecutionException, InterruptedException, IOException {
        // Filled in a list of its own and published only when complete, so a loader still running
        // from an earlier resume never touches the list that another load or the shown adapter
        // holds. A failure partway through leaves the last complete list.
        ArrayList<OrderInfo> ordersList = new ArrayList<>();
        boolean loadSuccess;
        // The resource is a format template; String.format places the user id into it to form the
        // request URL.
        String Url = getResources().getString(R.string.getReserveInfoByUid);
        Url = String.format(Url,userId);
        HttpURLConnection connection = (HttpURLConnection) new URL(Url).openConnection();
        connection.setRequestMethod("GET");
        // Read timeout 10000 ms and connect timeout 5000 ms; exceeding either surfaces as an
        // IOException that LoadData catches.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(5000);
        String result = "";

        // Lines are concatenated without separators, which JSON parsing does not need.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String temp;
        while((temp = bufferedReader.readLine()) != null){
            result += temp;
        }
        bufferedReader.close();
        connection.disconnect();
        JSONObject response = new JSONObject(result);
        JSONArray orderArray;
        if(response != null) {
            // Each item must hold reservation, spaceInfo, parkingLot and ownerInfo objects;
            // getJSONObject throws JSONException if any is missing, which aborts the whole load
            // before the list is published.
            orderArray = response.getJSONArray("list");
            for (int i = 0; i < orderArray.length(); i++) {
                JSONObject item = (JSONObject) orderArray.get(i);
                JSONObject reservationTemp = item.getJSONObject("reservation");
                JSONObject spaceTemp = item.getJSONObject("spaceInfo");
                JSONObject lotTemp = item.getJSONObject("parkingLot");
                JSONObject ownerTemp = item.getJSONObject("ownerInfo");

                OrderInfo order = new OrderInfo();
                order.sid = reservationTemp.optString("sid");
                order.pid = reservationTemp.optString("pid");
                order.orderNo = reservationTemp.optString("orderNo");
                order.reservedTime = reservationTemp.optString("reservedTime","");
                order.enterTime = reservationTemp.optString("enterTime","");
                order.leaveTime = reservationTemp.optString("leaveTime","");
                order.usedBeans = reservationTemp.optString("usedBeans");
                order.finalFee = reservationTemp.optString("finalFee");
                order.cancelled = reservationTemp.optBoolean("cancelled");
                order.payStatus = reservationTemp.optString("payStatus");
                order.status = reservationTemp.optString("status");

                // An absent field becomes "" through optString's default and an explicit JSON null
                // can arrive as the text "null"; both mean the car has not entered yet.
                if(order.enterTime.equals("")||order.enterTime.equals("null")){
                    order.enterTime = "未进场";
                } else{
                    // Expects a timestamp with a 'T' between date and time: the date part is kept,
                    // and the time part is cut at the first '.', so "xTy.z" becomes "x y".
                    order.enterTime = order.enterTime.split("[T]")[0]+" "+order.enterTime.split("[T]")[1].split("[.]")[0];
                }

                if(order.leaveTime.equals("")||order.leaveTime.equals("null")){
                    order.leaveTime = "未离场";
                } else{
                    order.leaveTime = order.leaveTime.split("[T]")[0]+" "+order.leaveTime.split("[T]")[1].split("[.]")[0];
                }

                order.description = spaceTemp.optString("description");
                order.grid = spaceTemp.optString("grid");
                order.gridHeight = spaceTemp.optString("gridHeight");
                order.gridLength = spaceTemp.optString("gridLength");
                order.gridWidth = spaceTemp.optString("gridWidth");
                order.floor = spaceTemp.optString("floor");
                order.phone = spaceTemp.optString("phone");

                order.lotName = lotTemp.optString("lotName");
                order.lat = lotTemp.optString("lat");
                order.lon = lotTemp.optString("lon");
                order.address = lotTemp.optString("address");
                order.discountPercent = lotTemp.optString("discountPercent");

                order.ownerFirstName = ownerTemp.optString("firstName");
                order.ownerLastName = ownerTemp.optString("lastName");

                ordersList.add(order);
            }
            // Publishing happens only after every item parsed, so myOrder never sees a half-filled
            // list.
            this.ordersList = ordersList;
            loadSuccess = true;
        } else {
            Toast.makeText(this, "网络错误，请检查网络状态或重试", Toast.LENGTH_SHORT).show();
            loadSuccess = false;
        }
        return loadSuccess;
    }


    /**
     * deal with click event in orders list
     */

    public void clickDetailImage(){
        // Reads the order under the currently expanded group.
        boolean isCancelled = ordersList.get(currentExpandedPosition).cancelled;
        String status = ordersList.get(currentExpandedPosition).status;
        // Only an uncancelled order that is not yet entered or already entered gets the "contact
        // us to cancel" dialog; every other combination gets the cannot-cancel dialog, and both
        // offer to dial the same number.
        if( (status.equals(OrderInfo.NOT_ENTRIED) && isCancelled == false) || (status.equals(OrderInfo.ENTRIED) && isCancelled == false) ){
            new AlertDialog.Builder(this).setTitle(R.string.contactUs_title)
                    .setMessage(R.string.contactUs_to_cancel_reserve_order)
                    .setPositiveButton(R.string.contactUs_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse(getResources().getString(R.string.contactUs_tel)));
                            // Starts the dialer only if some activity can handle ACTION_DIAL,
                            // since startActivity would throw without one.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.contactUs_negative, null).show();
        } else{
            new AlertDialog.Builder(this).setTitle(R.string.can_not_cancel).setMessage(R.string.can_not_cancel_body)
                    .setPositiveButton(R.string.contactUs_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse(getResources().getString(R.string.contactUs_tel)));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.contactUs_negative, null).show();
        }

        // Recorded after the dialog is shown; show() does not block, so this runs before the user
        // answers.
        selectedOrder = ordersList.get(currentExpandedPosition);
    }


    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
        // Returns the screen to its loading state before each reload, hiding the list and the
        // empty-state text until myOrder decides which to show.
        loading_image.setVisibility(View.VISIBLE);
        layout_content.setVisibility(View.VISIBLE);
        no_order.setVisibility(View.GONE);
        myOrderExpandableListView.setVisibility(View.GONE);
        startRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.openDetailImg:
                clickDetailImage();
                break;
            default:
                break;
        }
    }

    /**
     * Runs off the main thread; on any caught failure it still marks loading done, so the
     * animation stops and myOrder shows the previous complete list or the empty state.
     */
    class LoadData implements Runnable{
        @Override
        public void run(){
            try {
                // The user id comes from the "id" entry of the USERINFO preferences.
                Map<String, String> map = (Map<String, String>) new SpfManager(getApplicationContext()).getPref("USERINFO").getAll();
                loadSuccess = loadOrderInfo(map.get("id"));
                // Set only after loadOrderInfo returns, so the animation cannot end while
                // ordersList is still being replaced.
                synchronized (loadDoneLocker) {
                    loadDone = true;
                }
                handler.sendEmptyMessage(LOAD_SUCCESS);
                return;
            } catch (JSONException e) {
            } catch (ExecutionException e) {
            } catch (InterruptedException e) {
            } catch (IOException e) {
            }
            // Reached only after one of the catch blocks, since success returns above; the Toast
            // is shown on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyOrderActivity.this, "网络错误，请检查网络状态后重试", Toast.LENGTH_SHORT).show();
                    synchronized (loadDoneLocker) {
                        loadDone = true;
                    }
                    loadSuccess = false;
                }
            });


        }
    }

    /**
     * Consumes LOAD_SUCCESS without further work; the list is shown by the animation listener, not
     * here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean dealtMsg;
        switch (msg.what) {

            case LOAD_SUCCESS:

                dealtMsg = true;
                break;
            default:
                dealtMsg = false;
                break;
        }
        return dealtMsg;
    }
}
