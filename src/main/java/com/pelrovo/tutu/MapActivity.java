/*
 * Saves the device's last known position, asks the backend for nearby lots with it and lists them;
 * tapping a row opens ReserveActivity with that lot, and buttons open the other screens. onCreate
 * sends the lot request once, while onResume rechecks RESERVEDINFO each time the screen comes
 * back, so the current-reservation entry appears or hides. showLots fills the lots field and the
 * adapter rows in the same order, which is what lets onItemClick pick a lot by list position.
 */
package com.pelrovo.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelrovo.tutu.defs.ReservationStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import myObjects.OrderInfo;
import myObjects.ParkingInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import util.InitView;
import util.SpfManager;
import util.ViewInject;
import util.getInfoAsyncTask;

/**
 * 找车位：保存当前位置，列出附近停车场（没有地图SDK，列表即地图界面的内容），点击进入预约；
 * 也是账户、订单、全民豆、更新和当前预约的入口
 */
public class MapActivity extends Activity implements AdapterView.OnItemClickListener {
    @InitView(R.id.lot_list)
    ListView lot_list;
    @InitView(R.id.lot_empty)
    TextView lot_empty;
    @InitView(R.id.current_reservation)
    TextView current_reservation;
    SpfManager spfManager;
    /**
     * Parallel to the list rows: index i here is row i on screen, so showLots clears and refills
     * it together with the adapter.
     */
    ArrayList<ParkingInfo> lots = new ArrayList<>();
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Fills the @InitView fields; it runs after setContentView and before lot_list is first
        // used below.
        ViewInject.processAnnotation(this);
        spfManager = new SpfManager(getApplicationContext());
        // Until the first answer arrives no adapter is set, so the empty view is what shows;
        // showLots later sets its text to either the no-lots message or the network error.
        lot_list.setEmptyView(lot_empty);
        lot_list.setOnItemClickListener(this);
        String[] latLon = saveLocation();
        // The request runs off the main thread and onPostExecute runs back on it, so showLots may
        // touch views; obj arrives as null on any failure.
        new getInfoAsyncTask() {
            @Override
            protected void onPostExecute(JSONObject obj) {
                showLots(obj);
            }
        }.execute(String.format(getResources().getString(R.string.getNearbyLots), latLon[0], latLon[1]));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session calls, kept in pairs with the one in onPause.
        MobclickAgent.onResume(this);
        // Rechecked on every resume, so coming back from a reservation or a scan shows the entry's
        // new state.
        showReservation();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 取最近一次定位（GPS，其次网络）并合并进USERINFO的lat、lon；返回{lat, lon}
     */
    private String[] saveLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            location = null;
        }
        // 没有位置时什么都不保存，以空的lat、lon请求，后台按原顺序列出全部停车场（不给距离）
        if (location == null) {
            return new String[]{"", ""};
        }
        String[] latLon = {String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())};
        SharedPreferences spf = spfManager.getPref(spfManager.USERINFO);
        // Copies every stored USERINFO entry, so writing the map back adds lat and lon without
        // dropping the rest.
        HashMap<String, String> userMap = new HashMap<>((Map<String, String>) spf.getAll());
        userMap.put("lat", latLon[0]);
        userMap.put("lon", latLon[1]);
        spfManager.setPref(spf, userMap);
        return latLon;
    }

    private void showLots(JSONObject obj) {
        lots.clear();
        ArrayList<String> rows = new ArrayList<>();
        try {
            JSONArray list = obj.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                ParkingInfo parkingInfo = gson.fromJson(list.getJSONObject(i).toString(), ParkingInfo.class);
                lots.add(parkingInfo);
                String distance = parkingInfo.location_distance.isEmpty() ? getString(R.string.map_distance_unknown) : parkingInfo.location_distance;
                rows.add(getString(R.string.map_lot_row, parkingInfo.lotName, parkingInfo.fee, distance));
            }
            // Set on success too: when the list comes back empty, the empty view says there are no
            // lots rather than showing an error.
            lot_empty.setText(R.string.map_no_lots);
        } catch (Exception e) {
            // 没有回应（obj为null）或回应不完整
            lot_empty.setText(R.string.net_error);
        }
        // Runs after a failure as well, so rows parsed before a bad entry still show.
        lot_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * 已支付（payStatus为2）且未离场（status小于3）的预约才显示入口
     */
    private void showReservation() {
        Map<String, String> reserved = (Map<String, String>) spfManager.getPref(spfManager.RESERVEDINFO).getAll();
        String status = reserved.get("status");
        // Example: payStatus equal to OrderInfo.PAIED with status "2" shows the entry, while
        // status "3" hides it; a missing status is checked before parsing and also hides it.
        boolean current = OrderInfo.PAIED.equals(reserved.get("payStatus")) && status != null
                && Integer.parseInt(status) < ReservationStatus.OUT.getValue();
        current_reservation.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ReserveActivity.class);
        // The chosen lot travels as JSON text under selectedParking; the position indexes lots
        // because rows were added in the same order.
        intent.putExtra("selectedParking", gson.toJson(lots.get(position)));
        startActivity(intent);
    }

    /**
     * Public with a single View parameter, the form an android:onClick handler in a layout must
     * have; the same holds for the open methods below.
     */
    public void openReservation(View view) {
        startActivity(new Intent(this, ConfirmActivity.class));
    }

    public void openAccount(View view) {
        startActivity(new Intent(this, AccountActivity.class));
    }

    public void openOrders(View view) {
        startActivity(new Intent(this, MyOrderActivity.class));
    }

    public void openBeans(View view) {
        startActivity(new Intent(this, BeanActivity.class));
    }

    public void openUpdate(View view) {
        startActivity(new Intent(this, UpdateActivity.class));
    }
}
