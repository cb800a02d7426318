/*
 * Robolectric tests that drive PickPointView only through the map controller's observer channel
 * and the view's own buttons. Each test builds a fresh activity and container, creates the view in
 * it and calls d() on it, and destroy() runs after each test. The pick mode lives in the static
 * RGCacheStatus.sPickPointType, so each test sets it first; results are read from the marker label
 * and from the singleton that holds the picked points.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's part: the map delivers taps and the confirm event to the view's observer. */
@RunWith(RobolectricTestRunner.class)
public class PickPointViewTest {
    private FrameLayout container;
    private PickPointView view;

    @Before
    public void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        view = new PickPointView(activity, container, null);
        view.d();
    }

    @After
    public void destroy() {
        view.destroy();
    }

    private static void tap(int x, int y) {
        // Delivers an ACTION_UP MotionEvent at (x, y) to the observers of the map controller
        // singleton, as a tap on the map.
        BNMapController.getInstance().notifyObservers(2, 514,
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private TextView marker() {
        // The tests take the newest child of the container to be the marker label.
        return (TextView) container.getChildAt(container.getChildCount() - 1);
    }

    private static void assertPoint(int lonE6, int latE6, GeoPoint p) {
        // E6 values are degrees times a million: 121.401 becomes 121401000.
        assertEquals(lonE6, p.getLongitudeE6());
        assertEquals(latE6, p.getLatitudeE6());
    }

    @Test
    public void viaPointIsConfirmedByTheButtonAndBackRunsTheRouteGuideEvent() {
        RGCacheStatus.sPickPointType = 1;
        tap(100, 200);
        assertEquals("设为途经点 121.401, 31.298", marker().getText().toString());

        container.findViewById(R.id.btn_confirm_pickpoint).performClick();
        assertPoint(121401000, 31298000, com.baidu.navisdk.ui.routeguide.a.b.a().viaPoint);
        assertEquals(View.GONE, marker().getVisibility());

        // Cleared first, so the assertion sees only the event the back button posts.
        RouteGuideFSM.getInstance().lastEvent = null;
        container.findViewById(R.id.btn_pickpoint_back).performClick();
        assertEquals("[返回]按钮点击", RouteGuideFSM.getInstance().lastEvent);
    }

    @Test
    public void endPointIsCommittedByTheMapAndDestroyRemovesViewAndObserver() {
        RGCacheStatus.sPickPointType = 2;
        tap(50, 30);
        assertEquals("设为终点 121.4005, 31.2997", marker().getText().toString());
        BNMapController.getInstance().notifyObservers(1, 263, null);
        // The label's 121.4005 and 31.2997, times a million, give 121400500 and 31299700.
        assertPoint(121400500, 31299700, com.baidu.navisdk.ui.routeguide.a.b.a().endPoint);
        // Hidden, the view takes no taps; shown again, it does.
        view.e();
        tap(10, 10);
        assertEquals("设为终点 121.4005, 31.2997", marker().getText().toString());
        view.d();
        tap(50, 30);
        assertEquals(View.VISIBLE, marker().getVisibility());

        view.destroy();
        // After destroy the title layout is gone, and a tap no longer changes the label, so the
        // view has stopped listening.
        assertNull(container.findViewById(R.id.pickpoint_title_layout));
        tap(10, 10);
        assertEquals("设为终点 121.4005, 31.2997", marker().getText().toString());
    }
}
