// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.ui.routeguide.subview.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/** The picked-point marker: holds the point and shows it with its label. */
public class b {
    private final TextView view;
    private BNMapController map;
    private GeoPoint point;
    private boolean shown;

    public b(Activity activity) {
        view = new TextView(activity);
    }

    public void a(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void a(BNMapController map) {
        this.map = map;
    }

    public TextView d() {
        return view;
    }

    /** Holds the point and, if show, shows it with the label (detail, icon and tag unused here). */
    public void a(GeoPoint point, String label, String detail, int icon, boolean show, Object tag) {
        this.point = point;
        view.setText(label + " " + point.getLongitudeE6() / 1e6 + ", " + point.getLatitudeE6() / 1e6);
        a(show);
        shown = show;
    }

    public boolean b() {
        return shown;
    }

    /** Hides the marker; the point stays held. */
    public void c() {
        a(false);
        shown = false;
    }

    public GeoPoint a() {
        return point;
    }
}
