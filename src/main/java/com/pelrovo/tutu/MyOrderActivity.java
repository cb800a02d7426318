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

/**
 * Shows the signed-in user's orders as an expandable list, one group per order. Orders are
 * reloaded on every resume while a two-part loading animation plays.
 */
public class MyOrderActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback{

    @InitView(R.id.no_order)
    TextView no_order;
    @InitView(R.id.loading_image)
    ImageView loading_image;
    @InitView(R.id.layout_content)
    RelativeLayout layout_content;


    Handler handler;
    boolean loadSuccess;
    /**
     * Guarded by loadDoneLocker because the loader thread and the UI-thread animation callback
     * both touch it; the animation loop stops only once this is true.
     */
    boolean loadDone;
    final Object loadDoneLocker = new Object();
    /**
     * Posted after a successful load; handleMessage only consumes it, and the list is shown by the
     * animation loop instead.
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
     * Index of the single expanded group; clickDetailImage reads the order at this index.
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
     * Each call starts a new loader thread; nothing cancels a previous one.
     */
    public void startRefresh(){
        displayLoadingImage();
        new Thread(new LoadData()).start();
    }

    private void displayLoadingImage(){

        // Reset before the loader starts, so a flag left over from an earlier load cannot end the
        // new animation loop at once.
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
                // loading1 and loading2 chain into each other until loadDone is set. The list
                // appears only at the end of a loading2 pass, so it can lag the data by up to one
                // pass.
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
     * Runs on the UI thread from the animation callback, after loading has finished or failed.
     */
    public void myOrder(){
        loading_image.setVisibility(View.GONE);
        layout_content.setVisibility(View.VISIBLE);
        if(ordersList.size()>0){
            myOrderExpandableListView.setVisibility(View.VISIBLE);
            no_order.setVisibility(View.GONE);
            order_adapter = new MyOrderExpandableListAdapter(this, ordersList);
            myOrderExpandableListView.setAdapter(order_adapter);
            order_adapter.setView(myOrderExpandableListView);
            order_adapter.setClickListener(this);
            myOrderExpandableListView.setGroupIndicator(null);
            // Keeps at most one group open: expanding one collapses all the others.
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
            // The first order starts expanded, so currentExpandedPosition is valid as soon as the
            // list shows.
            currentExpandedPosition = 0;
            myOrderExpandableListView.expandGroup(currentExpandedPosition);
        }
        if(ordersList == null || ordersList.size() == 0){
            no_order.setVisibility(View.VISIBLE);
            myOrderExpandableListView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the loader thread. Each element of "list" must contain "reservation", "spaceInfo",
     * "parkingLot" and "ownerInfo" objects, or getJSONObject throws and the load counts as failed.
     */
    private boolean loadOrderInfo(String userId) throws JSONException, ExecutionException, InterruptedException, IOException {
        // Filled in a list of its own and published only when complete, so a loader still running
        // from an earlier resume never touches the list that another load or the shown adapter
        // holds. A failure partway through leaves the last complete list.
        ArrayList<OrderInfo> ordersList = new ArrayList<>();
        boolean loadSuccess;
        String Url = getResources().getString(R.string.getReserveInfoByUid);
        Url = String.format(Url,userId);
        HttpURLConnection getSpaceConnection = (HttpURLConnection) new URL(Url).openConnection();
        getSpaceConnection.setRequestMethod("GET");
        // Timeouts are in milliseconds: 5 s to connect and 10 s per read.
        getSpaceConnection.setReadTimeout(10000);
        getSpaceConnection.setConnectTimeout(5000);
        String result = "";

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getSpaceConnection.getInputStream()));
        String temp;
        while((temp = bufferedReader.readLine()) != null){
            result += temp;
        }
        bufferedReader.close();
        getSpaceConnection.disconnect();
        JSONObject sObject = new JSONObject(result);
        JSONArray sObjectArray;
        if(sObject != null) {
            sObjectArray = sObject.getJSONArray("list");
            for (int i = 0; i < sObjectArray.length(); i++) {
                JSONObject tempObject = (JSONObject) sObjectArray.get(i);
                JSONObject reservationTemp = tempObject.getJSONObject("reservation");
                JSONObject spaceTemp = tempObject.getJSONObject("spaceInfo");
                JSONObject lotTemp = tempObject.getJSONObject("parkingLot");
                JSONObject ownerTemp = tempObject.getJSONObject("ownerInfo");

                OrderInfo temp1 = new OrderInfo();
                temp1.sid = reservationTemp.optString("sid");
                temp1.pid = reservationTemp.optString("pid");
                temp1.orderNo = reservationTemp.optString("orderNo");
                temp1.reservedTime = reservationTemp.optString("reservedTime","");
                temp1.enterTime = reservationTemp.optString("enterTime","");
                temp1.leaveTime = reservationTemp.optString("leaveTime","");
                temp1.usedBeans = reservationTemp.optString("usedBeans");
                temp1.finalFee = reservationTemp.optString("finalFee");
                temp1.cancelled = reservationTemp.optBoolean("cancelled");
                temp1.payStatus = reservationTemp.optString("payStatus");
                temp1.status = reservationTemp.optString("status");

                // A missing field and a JSON null, which optString turns into the text "null",
                // both get the placeholder text.
                if(temp1.enterTime.equals("")||temp1.enterTime.equals("null")){
                    temp1.enterTime = "未进场";
                } else{
                    // Keeps the date and the whole seconds and drops the fraction.
                    // "dateThh:mm:ss.fff" becomes "date hh:mm:ss", and a value with no fraction is
                    // kept whole.
                    temp1.enterTime = temp1.enterTime.split("[T]")[0]+" "+temp1.enterTime.split("[T]")[1].split("[.]")[0];
                }

                if(temp1.leaveTime.equals("")||temp1.leaveTime.equals("null")){
                    temp1.leaveTime = "未离场";
                } else{
                    temp1.leaveTime = temp1.leaveTime.split("[T]")[0]+" "+temp1.leaveTime.split("[T]")[1].split("[.]")[0];
                }

                temp1.description = spaceTemp.optString("description");
                temp1.grid = spaceTemp.optString("grid");
                temp1.gridHeight = spaceTemp.optString("gridHeight");
                temp1.gridLength = spaceTemp.optString("gridLength");
                temp1.gridWidth = spaceTemp.optString("gridWidth");
                temp1.floor = spaceTemp.optString("floor");
                temp1.phone = spaceTemp.optString("phone");

                temp1.lotName = lotTemp.optString("lotName");
                temp1.lat = lotTemp.optString("lat");
                temp1.lon = lotTemp.optString("lon");
                temp1.address = lotTemp.optString("address");
                temp1.discountPercent = lotTemp.optString("discountPercent");

                temp1.ownerFirstName = ownerTemp.optString("firstName");
                temp1.ownerLastName = ownerTemp.optString("lastName");

                ordersList.add(temp1);
            }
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
        // Assumes a non-empty list; it is reached only through the click listener that myOrder
        // installs when there are orders.
        boolean isCancelled = ordersList.get(currentExpandedPosition).cancelled;
        String status = ordersList.get(currentExpandedPosition).status;
        // Only uncancelled orders with status "0" or "2" get the cancel-by-phone dialog. Every
        // other case gets the cannot-cancel dialog, which also offers the call.
        if( (status.equals("0") && isCancelled == false) || (status.equals("2") && isCancelled == false) ){
            new AlertDialog.Builder(this).setTitle(R.string.contactUs_title)
                    .setMessage(R.string.contactUs_to_cancel_reserve_order)
                    .setPositiveButton(R.string.contactUs_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse(getResources().getString(R.string.contactUs_tel)));
                            // Without a dialer app, startActivity would throw
                            // ActivityNotFoundException, so the tap is ignored instead.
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

        selectedOrder = ordersList.get(currentExpandedPosition);
    }


    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
        // Every resume shows only the loading image and hides the old list until the reload
        // finishes.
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

    class LoadData implements Runnable{
        @Override
        public void run(){
            try {
                // The user id comes from the "id" entry of the USERINFO preferences.
                Map<String, String> map = (Map<String, String>) new SpfManager(getApplicationContext()).getPref("USERINFO").getAll();
                loadSuccess = loadOrderInfo(map.get("id"));
                // loadDone is set before the message is posted, so the next loading2 end shows the
                // list even though handleMessage does nothing.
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
            // On any caught failure, loadDone is still set on the UI thread, so the animation
            // stops and myOrder shows whatever ordersList holds.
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
