// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.comapi.mapcontrol;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

/**
 * The map: a fixed window whose top-left corner is lon 121.4, lat 31.3, each screen pixel
 * 0.00001 degree (x east, y south). Map events reach the observers through notifyObservers.
 */
public class BNMapController extends BNSubject {
    private static final BNMapController INSTANCE = new BNMapController();

    public static BNMapController getInstance() {
        return INSTANCE;
    }

    public BNMapController getMapController() {
        return this;
    }

    public GeoPoint getGeoPosByScreenPos(int x, int y) {
        return new GeoPoint(121400000 + x * 10, 31300000 - y * 10);
    }
}
