// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.nplatform.comapi.basestruct;

/** A map position in millionths of a degree. */
public class GeoPoint {
    private final int longitudeE6;
    private final int latitudeE6;

    public GeoPoint(int longitudeE6, int latitudeE6) {
        this.longitudeE6 = longitudeE6;
        this.latitudeE6 = latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }
}
