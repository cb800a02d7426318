// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.ui.routeguide.a;

import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/** Route-guide controller of the route's points: records a via point or an end point. */
public class b {
    private static final b INSTANCE = new b();
    public GeoPoint viaPoint;
    public GeoPoint endPoint;

    public static b a() {
        return INSTANCE;
    }

    public void a(GeoPoint point) {
        viaPoint = point;
    }

    public void b(GeoPoint point) {
        endPoint = point;
    }
}
