// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.ui.routeguide.model;

public class RGCacheStatus {
    /** What a picked point becomes: 1 a via point, 2 the end point. */
    public static int sPickPointType;
}
