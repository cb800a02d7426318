// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk;

/** A route point: longitude, latitude, display name. */
public class BNaviPoint {
    public enum CoordinateType { BD09_MC }

    final double lon;
    final double lat;
    final String name;

    public BNaviPoint(double lon, double lat, String name, CoordinateType type) {
        this.lon = lon;
        this.lat = lat;
        this.name = name;
    }
}
