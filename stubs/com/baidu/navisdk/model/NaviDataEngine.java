// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.model;

public class NaviDataEngine {
    private static final NaviDataEngine INSTANCE = new NaviDataEngine();
    private final RoutePlanModel routePlanModel = new RoutePlanModel();

    public static NaviDataEngine getInstance() {
        return INSTANCE;
    }

    /** The model of that name; only "RoutePlanModel" is held. */
    public Object getModel(String name) {
        return "RoutePlanModel".equals(name) ? routePlanModel : null;
    }
}
