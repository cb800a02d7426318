/*
 * Builds MapActivity with Robolectric shadows for the location permissions and a last known GPS
 * fix, then compares its lot list with getNearbyLots answers fetched directly through TestSupport.
 * The screen writes the fix into the USERINFO preferences. The RESERVEDINFO values "payStatus" and
 * "status" decide whether the current reservation entry shows. Lots arrive asynchronously, so
 * listedLots waits until the list has an adapter before reading it.
 */
package com.pelrovo.tutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import myObjects.ParkingInfo;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The map screen's location, nearby lots and entries. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The application is used for preferences, granting permissions and reaching system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, because every map screen asks the backend for lots.
        TestSupport.startBackend();
    }

    private ListView listedLots(MapActivity map) throws Exception {
        final ListView list = (ListView) map.findViewById(R.id.lot_list);
        // The adapter stays null until the lots have arrived, so its presence marks the list as
        // filled.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void storesLocationListsNearestFirstAndTapOpensReserve() throws Exception {
        // A preset id and a stale lat, so the test can check that lat is overwritten and id is
        // kept.
        app.getSharedPreferences("USERINFO", 0).edit().putString("id", "7").putString("lat", "1").commit();
        // Stand at the last lot of the unsorted list, so nearest-first differs from the plain order.
        JSONArray all = TestSupport.get(TestSupport.url(R.string.getNearbyLots, "", "")).getJSONArray("list");
        double lat = all.getJSONObject(all.length() - 1).getDouble("lat");
        double lon = all.getJSONObject(all.length() - 1).getDouble("lon");
        // Both location permissions are granted, so the screen is allowed to read the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only the last known fix is set on the GPS provider, and the screen's stored coordinates
        // are checked against it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        SharedPreferences userInfo = app.getSharedPreferences("USERINFO", 0);
        // The comparison is on String.valueOf(double), so the screen must store the same text
        // form.
        assertEquals(String.valueOf(lat), userInfo.getString("lat", null));
        assertEquals(String.valueOf(lon), userInfo.getString("lon", null));
        assertEquals("7", userInfo.getString("id", null));

        ListView list = listedLots(map);
        JSONArray nearest = TestSupport.get(TestSupport.url(R.string.getNearbyLots, lat, lon)).getJSONArray("list");
        // Standing at the last lot of the unsorted list puts that lot first in the nearest list.
        assertEquals(all.getJSONObject(all.length() - 1).getString("id"), nearest.getJSONObject(0).getString("id"));
        assertEquals(nearest.length(), list.getCount());
        for (int i = 0; i < nearest.length(); i++) {
            // Each row's text only has to start with the lot name; anything after it is not
            // checked.
            assertTrue(list.getItemAtPosition(i).toString().startsWith(nearest.getJSONObject(i).getString("lotName")));
        }

        shadowOf(list).performItemClick(0);
        Intent reserve = shadowOf(map).getNextStartedActivity();
        assertEquals(ReserveActivity.class.getName(), reserve.getComponent().getClassName());
        // The selected lot travels as Gson JSON in the "selectedParking" extra, so it is decoded
        // with ParkingInfo.
        ParkingInfo picked = new Gson().fromJson(reserve.getStringExtra("selectedParking"), ParkingInfo.class);
        assertEquals(nearest.getJSONObject(0).getString("id"), picked.id);
        assertEquals(nearest.getJSONObject(0).getString("lotName"), picked.lotName);
    }

    @Test
    public void withoutLocationStoresNothingAndStillListsLots() throws Exception {
        ListView list = listedLots(Robolectric.buildActivity(MapActivity.class).setup().get());
        // No permission is granted in this test, so USERINFO must stay completely empty.
        assertTrue(app.getSharedPreferences("USERINFO", 0).getAll().isEmpty());
        JSONArray all = TestSupport.get(TestSupport.url(R.string.getNearbyLots, "", "")).getJSONArray("list");
        assertEquals(all.length(), list.getCount());
        // Without a location the rows keep the unsorted order, which is checked on the first row
        // only.
        assertTrue(list.getItemAtPosition(0).toString().startsWith(all.getJSONObject(0).getString("lotName")));
    }

    @Test
    public void paidUnfinishedReservationEntryOpensConfirm() {
        SharedPreferences reserved = app.getSharedPreferences("RESERVEDINFO", 0);
        // With payStatus 2 and status 3, the entry stays hidden.
        reserved.edit().putString("payStatus", "2").putString("status", "3").commit();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        View entry = controller.get().findViewById(R.id.current_reservation);
        assertEquals(View.GONE, entry.getVisibility());

        reserved.edit().putString("status", "2").commit();
        // Pause and resume make the screen re-read RESERVEDINFO, and status 2 then shows the
        // entry.
        controller.pause().resume();
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        Intent confirm = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirm screen opens with no extras, and the map stays open behind it.
        assertNull(confirm.getExtras());
        assertFalse(controller.get().isFinishing());
    }
}
